/*
 * Stand-in for the game's native library "JniMgr": the game itself (the host) cannot be had here.
 * Each callback prints one line; init() reads typed lines from stdin and makes the calls the game would make.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EVENT(name) JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_##name(JNIEnv *env, jclass cls) \
	{ printf(#name "\n"); fflush(stdout); }
#define EVENT_INT(name) JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_##name(JNIEnv *env, jclass cls, jint n) \
	{ printf(#name " %d\n", n); fflush(stdout); }

EVENT(OnConnect)
EVENT(OnDisconnect)
EVENT(OnReconnect)
EVENT(OnReady)
EVENT(OnTimeout)
EVENT_INT(OnNetworkFail)
EVENT_INT(OnAccessDenied)
EVENT_INT(OnOutPlay)

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnCommand(JNIEnv *env, jclass cls, jint matchId, jint cmd, jbyteArray data)
{
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	printf("OnCommand %d %d %.*s\n", matchId, cmd, (int) n, (char *) b);
	fflush(stdout);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
	jsize n = strlen(s);
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	return a;
}

static void result(const char *name, jboolean r)
{
	printf("%s %s\n", name, r ? "true" : "false");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_init(JNIEnv *env, jclass cls, jint unused)
{
	jmethodID connect = (*env)->GetStaticMethodID(env, cls, "Connect", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)Z");
	jmethodID sendData = (*env)->GetStaticMethodID(env, cls, "SendData", "(III[B)Z");
	jmethodID sendData1 = (*env)->GetStaticMethodID(env, cls, "SendData1", "(II[B)Z");
	jmethodID setDebug = (*env)->GetStaticMethodID(env, cls, "setDebug", "(Z)V");
	jmethodID close = (*env)->GetStaticMethodID(env, cls, "Close", "()Z");
	char *line = NULL, account[256], password[256], host[256];
	size_t cap = 0;
	int a, b, c, end;

	while (getline(&line, &cap, stdin) > 0)
	{
		line[strcspn(line, "\r\n")] = 0;
		(*env)->PushLocalFrame(env, 16);
		end = strlen(line);
		if (sscanf(line, "connect %d %255s %255s %255s %d", &a, account, password, host, &b) == 5)
			result("Connect", (*env)->CallStaticBooleanMethod(env, cls, connect, a, (*env)->NewStringUTF(env, account),
				(*env)->NewStringUTF(env, password), (*env)->NewStringUTF(env, host), b, JNI_TRUE));
		else if (sscanf(line, "send1 %d %d%n", &a, &b, &end) == 2)
			result("SendData1", (*env)->CallStaticBooleanMethod(env, cls, sendData1, a, b, bytes(env, line + end + (line[end] == ' '))));
		else if (sscanf(line, "send %d %d %d%n", &a, &b, &c, &end) == 3)
			result("SendData", (*env)->CallStaticBooleanMethod(env, cls, sendData, a, b, c, bytes(env, line + end + (line[end] == ' '))));
		else if (sscanf(line, "debug %d", &a) == 1)
			(*env)->CallStaticVoidMethod(env, cls, setDebug, a != 0);
		else if (sscanf(line, "sleep %d", &a) == 1)
			usleep(a * 1000);
		else if (strcmp(line, "close") == 0)
			result("Close", (*env)->CallStaticBooleanMethod(env, cls, close));
		else
			printf("commands: connect ACCOUNTID ACCOUNT PASSWORD HOST PORT | send MATCHID CMD FLAG TEXT | send1 MATCHID CMD TEXT | debug 1|0 | sleep MS | close\n");
		fflush(stdout);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
		(*env)->PopLocalFrame(env, NULL);
	}
	free(line);
}
