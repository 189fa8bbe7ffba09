/*
 * Static bridge between native code and the Java connectors. The native methods declared here are
 * callbacks the faces use to report events and commands. The public static methods are entry
 * points that drive the networking. loadLibrary must run first: it loads the library, builds the
 * two faces and the ConnectorMgr, starts the processing thread and sets up the buffer pool.
 * Connect remembers its arguments for doReConnect, then Connect0 closes every connector and opens
 * connector 0 with DispatchFace. The closing, reconnecting, ready and gatewayId statics are shared
 * with both faces to decide reconnects and whether sends are allowed.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;

import java.util.HashMap;

public class JniMgr {
	
	
	

	/**
	 * Native methods are bound from the loaded library; if loading failed, a call throws
	 * UnsatisfiedLinkError, which the faces catch as LinkageError.
	 */
	public static native void init(int paramInt);

	public static native void OnConnect();

	public static native void OnDisconnect();

	public static native void OnNetworkFail(int errorCode);

	public static native void OnReconnect();

	public static native void OnReady();

	public static native void OnAccessDenied(int result);

	public static native void OnTimeout();

	public static native void OnOutPlay(int sid);

	public static native void OnCommand(int matchId, int cmd, byte[] data);

	public static boolean dispatchEnabled = false;

	public static boolean closing = false;

	private static ConnectorMgr connectorMgr;

	private static DispatchFace dispatchFace;

	private static JniConnectFace connectFace;

	private static Thread mainThread;

	private static int lastAccountId;

	private static String lastAccount;

	private static String lastPassword;

	private static String lastHost;

	private static int lastPort;

	private static boolean lastDispatch;

	/**
	 * Written only by Connect0, always under key 0.
	 */
	private static HashMap<Integer, Connector> connectorMap = new HashMap<>();

	public static boolean reconnecting = false;

	public static boolean ready = false;

	public static int gatewayId = 0;

	public static boolean pending = false;

	/**
	 * Fixed 5000-byte array that MainProcess1 hands to OnCommand; nothing here writes into it.
	 */
	private static byte buffer[] = new byte[5000];

	public static void setDebug(boolean b)
	{
		logger.debugEnabled = b;
	}

	/**
	 * Standalone entry: loads the library, runs native init with 0 and exits the JVM.
	 */
	public static void main(String[] args)
	{
		loadLibrary(true, "JniMgr");
		logger.debug("准备init");
		init(0);
		System.exit(0);
	}

	public static void loadLibrary(boolean loadLib, String libName)
	{
		System.out.println("-------loadLibrary-----111-");
		try
		{
			logger.debug("当前目录:" + System.getProperty("user.dir"));
			
			if(loadLib)
			{
				try
				{	
					// Resolves the name through java.library.path using the platform's file
					// naming.
					System.loadLibrary(libName);
					
					System.err.println("加载dll成功->"+libName);
					
				}
				catch (Exception | LinkageError e)
				{
					e.printStackTrace();
					
					System.err.println("加载dll失败->"+libName);
				}

			}
			
			
			
			dispatchFace = new DispatchFace();
			connectFace = new JniConnectFace();
			connectorMgr = new ConnectorMgr(connectFace, false, "JniMgr");
			connectorMgr.debug = logger.debugEnabled;

			dispatchFace.setConnectorMgr(connectorMgr);
			mainThread = new MainProcessThread("MainProcess-java");
			mainThread.start();

			BufferPool bufferPool = BufferPool.getInstance();
			bufferPool.init(1000, 1024);
			logger.info("[Server] buffer" + bufferPool.getCount() + " size:" + bufferPool.getBufferSize());
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		System.out.println("-------loadLibrary-----222-");
	}
	
	public static void loadLibrary0(boolean loadLib, String libName)
	{
		System.out.println("-------loadLibrary-----111-");
		
		System.out.println("-------loadLibrary-----222-");
	}
	

	public static boolean Close()
	{
		logger.debug("--------Close-by C-------");
		// closing is left true here; only Connect0 resets it.
		closing = true;
		connectorMgr.closeAll();
		connectorMgr.shutdown();
		return true;
	}

	public static boolean Connect(int accountId, String account, String password, String host, int port, boolean dispatch)
	{
		lastAccountId = accountId;
		lastAccount = account;
		lastPassword = password;
		lastHost = host;
		lastPort = port;
		lastDispatch = dispatch;

		System.out.println("-------Connect-----111-");
		boolean res = false;
		try
		{
			res = Connect0(accountId, account, password, host, port, dispatch);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return res;
	}

	public static boolean Connect0(int accountId, String account, String password, String host, int port, boolean dispatch)
	{
		logger.debug("-----Connect-start--");
		// closing is true during closeAll so the drops it causes do not trigger a restart in
		// JniConnectFace, then false so later drops do.
		closing = true;
		connectorMgr.closeAll();
		closing = false;
		connectorMgr.debug = logger.debugEnabled;

		// Connector 0 uses a 3000 timeout and DispatchFace as its face; the port is cast to short.
		Connector connector = connectorMgr.createConnector(0, accountId, account, password, host, (short) port, true, 3000, dispatchFace);
		connector.name = "分派连线";
		dispatchEnabled = dispatch;
		connector.type = 1;
		connectorMap.put(0, connector);

		logger.debug("-----Connect-over--");
		connector.setAttribute("isDispatch", true);
		// Reports the connected flag as it stands right after creation.
		return connector.connected;

	}

	/**
	 * Same checks as SendData but always sends flag 0 and logs refusals at debug level.
	 */
	public static boolean SendData1(int matchId, int cmd, byte[] data)
	{
		String msg;
		if ((!connectorMgr.isConnected(0)) || (!ready))
		{
			msg = "发送失败,没有OnReady";
		}
		else
		{
			if (connectorMgr.getType(0) == 0)
			{
				return connectorMgr.send(0, matchId, cmd, 0, data);
			}

			msg = "禁止向网关发数据";
		}

		logger.debug(msg);
		return false;
	}

	/**
	 * Sends only when connector 0 is connected, OnReady has set ready, and connector 0 reports
	 * type 0; Connect0 gives the dispatch connector type 1.
	 */
	public static boolean SendData(int matchId, int cmd, int flag, byte[] data)
	{
		String msg;
		if ((!connectorMgr.isConnected(0)) || (!ready))
		{
			msg = "发送失败,没有OnReady";
		}
		else
		{
			if (connectorMgr.getType(0) == 0)
			{
				return connectorMgr.send(0, matchId, cmd, flag, data);
			}

			msg = "禁止向非网关发数据";
		}

		logger.error(msg);
		return false;
	}

	/**
	 * Reconnect timing is checked before connector processing on each pass.
	 */
	public static void MainProcess()
	{
		dispatchFace.checkReconnect();
		connectorMgr.process();
	}

	public static void MainProcess1()
	{
		OnCommand(0, 0, buffer);
	}

	public static void MainProcessHeart()
	{
		connectorMgr.heartbeat();
	}

	/**
	 * Repeats the last Connect call; before any Connect the stored values are Java defaults such
	 * as 0 and null.
	 */
	public static boolean doReConnect()
	{
		return Connect(lastAccountId, lastAccount, lastPassword, lastHost, lastPort, lastDispatch);
	}

	/**
	 * Looks up by id in connectorMap, so it returns null for any id Connect0 has not stored.
	 */
	public static Connector getDisCon(int sid)
	{
		return connectorMap.get(sid);
	}

}
