/*
 * Runs the GameServer program and the client as child processes. It types command lines into them
 * and waits for the lines they print. A reader thread collects each process's output; await()
 * takes a matching line so later awaits need a new one. Tests cover login, commands both ways,
 * refused logins, kick-outs, a dropped gateway connection, no listener, heartbeats and,
 * in-process, a frame written and read back.
 */
package com.wd.jni;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.wd.nio.*;
import java.io.*;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;

/** Starts stubs/GameServer.java and the program as the README does, types lines into them and waits for what they print. */
class JniMgrTest {
	static class Proc {
		final Process p;
		final List<String> lines = Collections.synchronizedList(new ArrayList<>());

		Proc(String... command) throws IOException
		{
			// Standard error is merged into the output so every printed line reaches lines.
			p = new ProcessBuilder(command).redirectErrorStream(true).start();
			new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8)).lines().forEach(lines::add)).start();
		}

		void type(String line) throws IOException
		{
			p.getOutputStream().write((line + "\n").getBytes(UTF_8));
			p.getOutputStream().flush();
		}

		/** Waits for the line and takes it, so that awaiting it again waits for the next one. */
		void await(String line) throws InterruptedException
		{
			// Polls every 20 ms for up to 15 seconds before failing.
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
			{
				int i = lines.indexOf(line);
				if (i >= 0)
				{
					// Marked null rather than removed, so indexOf skips it and a second await
					// finds only a later equal line.
					lines.set(i, null);
					return;
				}
			}
			fail("no line '" + line + "' in " + lines);
		}
	}

	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	Proc server, client;
	int dispatchPort;

	static int freePort() throws IOException
	{
		// Binding port 0 gives a free port; it is closed again so a child process can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	void start(boolean withServer) throws Exception
	{
		dispatchPort = freePort();
		if (withServer)
		{
			int gatePort = freePort();
			// The arguments are the dispatch port, the gate port, and account u with password p.
			server = new Proc(JAVA, "-cp", "target/classes", "stubs/GameServer.java", "" + dispatchPort, "" + gatePort, "u:p");
			// Waits for the server to listen before the client is started and told to connect.
			server.await("listening dispatch " + dispatchPort + " gate " + gatePort);
		}
		client = new Proc(JAVA, "-cp", "target/classes", "-Djava.library.path=target", "com.wd.jni.JniMgr");
	}

	void login() throws Exception
	{
		// The arguments are id 1, account u, password p, host and the dispatch port. A login is
		// complete once OnConnect and then OnReady are printed.
		client.type("connect 1 u p 127.0.0.1 " + dispatchPort);
		client.await("OnConnect");
		client.await("OnReady");
	}

	@AfterEach
	void stop()
	{
		for (Proc p : new Proc[] { server, client })
			if (p != null) p.p.destroyForcibly();
	}

	@Test
	void loginAndCommandsBothWays() throws Exception
	{
		start(true);
		login();
		// The double space checks that text comes back unchanged.
		client.type("send 7 20 0 hello  world");
		client.await("OnCommand 7 20 hello  world");
		// Over 3000 bytes, longer than the pool's default 1024-byte buffers, so frames must grow.
		String longText = "x".repeat(3000) + " y";
		client.type("send1 8 21 " + longText);
		client.await("OnCommand 8 21 " + longText);
		server.type("push 5 30 from server");
		client.await("OnCommand 5 30 from server");

		// contains() compares whole lines, so this only fails if the login answer was reported as
		// a command.
		assertFalse(client.lines.contains("OnCommand 0 1 "), "the login answer is no game command");
		assertFalse(client.lines.contains("-----Connect-start--"));
		client.type("debug 1");
		client.type("close");
		client.await("--------Close-by C-------");
		client.await("Close true");
		client.type("send 7 20 0 x");
		client.await("SendData false");
		// Closing standard input lets the client end; it must exit within 10 seconds.
		client.p.getOutputStream().close();
		assertTrue(client.p.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void setsUpWithoutTheLibrary() throws Exception
	{
		client = new Proc(JAVA, "-cp", "target/classes", "com.wd.jni.JniMgr");
		// Started without the library path, the client still prints this line.
		client.await("-------loadLibrary-----222-");
	}

	@Test
	void refusals() throws Exception
	{
		start(true);
		client.type("send 1 2 0 x");
		client.await("SendData false");
		client.type("connect 1 nobody p 127.0.0.1 " + dispatchPort);
		// "nobody" is no known account, so the server answers 2; for "u" with "wrong", the
		// password does not match "p", so it answers 5.
		client.await("OnAccessDenied 2");
		client.type("connect 1 u wrong 127.0.0.1 " + dispatchPort);
		client.await("OnAccessDenied 5");
	}

	@Test
	void kickOuts() throws Exception
	{
		start(true);
		login();
		// Commands 3 and 4 from the server each report OnOutPlay with the pushed sid.
		server.type("push 9 3 x");
		client.await("OnOutPlay 9");
		server.type("push 6 4 x");
		client.await("OnOutPlay 6");
	}

	@Test
	void droppedGatewayLogsInAgainThroughDispatch() throws Exception
	{
		start(true);
		login();
		server.type("drop");
		client.await("OnDisconnect");
		client.await("OnConnect");
		client.await("OnReady");
		client.type("send 3 40 0 again");
		client.await("OnCommand 3 40 again");
		Thread.sleep(3000);
		// The awaits above took the one expected OnConnect line, so any OnConnect still in lines
		// means a second login within those 3 seconds.
		assertFalse(client.lines.contains("OnConnect"), "a closed dispatch connection starts no second login");
	}

	@Test
	void nothingListening() throws Exception
	{
		start(false);
		client.type("connect 1 u p 127.0.0.1 " + dispatchPort);
		client.await("Connect false");
		client.await("OnNetworkFail 0");
	}

	@Test
	void heartbeatReachesServer() throws Exception
	{
		start(true);
		login();
		// Heartbeats come about every 3000 ms, well within the 15-second wait.
		server.await("gate recv sid 0 cmd " + ConnectorMgr.HEARTBEAT);
	}

	@Test
	void frameReadsBack()
	{
		NioByteBuffer b = BufferPool.getInstance().obtain();
		b.sid = -5;
		b.setCommand(300);
		b.flag = -1;
		b.writeString("分派成功");
		b.writeInt(-7);
		b.writeShort((short) -3);
		b.writeByte((byte) -2);
		b.finish();
		byte[] frame = b.toBytes();
		b.release();

		assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
		// The 4-byte length is cut off first, since DataPacket takes the frame without it, as
		// Connector.run passes it.
		DataPacket p = new DataPacket(Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals(-5, p.sid);
		assertEquals(300, p.cmd);
		assertEquals(-1, p.clientType);
		assertEquals("分派成功", p.readString());
		assertEquals(-7, p.readInt());
		assertEquals(-3, p.readShort());
		assertEquals(-2, p.readByte());
		assertEquals(0, p.getData().length);
	}
}
