/*
 * Drives the first stage of a login, which asks one server where to connect next. When a
 * connection opens, it sends a command-11 request with the account and password. A command-11
 * reply with result 1 closes that connection, reads a host, port and gateway id, and opens a new
 * connector through the ConnectorMgr. Any other result either schedules a reconnect or reports the
 * denial to native code. setReconnect arms a pending flag and a timestamp; checkReconnect, polled
 * by JniMgr.MainProcess, clears them and calls JniMgr.doReConnect once the delay has passed.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

public class DispatchFace implements IConnectFace {
	private ConnectorMgr connectorMgr;
	/**
	 * Set true while a command-11 reply is handled and cleared by requestDispatch; while true,
	 * onDisconnect skips native OnDisconnect, so closing the connection after a reply is not
	 * reported as a drop.
	 */
	private boolean dispatching = false;
	
	private boolean reconnectPending = false;
	private long reconnectTime = 0L;
	/**
	 * Delay in milliseconds. checkReconnect fires only when strictly more has passed: armed at
	 * 10000 ms, a check at 12000 does nothing and one at 12001 fires.
	 */
	private int reconnectDelay = 2000;
	
	public static void close()
	{}

	@Override
	public final void onConnect(Connector c)
	{
		logger.error("[DispatchFace]OnConnect");
		requestDispatch(c);
	}

	@Override
	public final void onReconnect()
	{
		logger.debug("[DispatchFace]OnReconnect");
		
		try {
			JniMgr.OnReconnect();
		} catch (Exception | LinkageError e) {
			logger.error("not find native");
		}
		
	}
	
	@Override
	public final void onDisconnect(Connector c)
	{
		logger.error("---------[DispatchFace]OnDisconnect-----------");
		
		c.handled = false;
		// Both flags are shared statics set by JniConnectFace, so a reconnect is scheduled only
		// after a gateway login has succeeded and that gateway connection has since dropped.
		if (JniMgr.reconnecting && JniConnectFace.loggedIn)
		{
			logger.error("---------[DispatchFace]OnDisconnect-----重连------");
			setReconnect(c.id);
		}
		else
		{
			logger.error("---------[DispatchFace]OnDisconnect-----不重连------");
			if(!this.dispatching) JniMgr.OnDisconnect();
			
		
		}
	}

	@Override
	public final void onNetworkFail(Connector c, int errorCode)
	{
		logger.error("[DispatchFace]OnNetworkFail");
		
		c.handled = true;
		try {
			JniMgr.OnNetworkFail(0);
		} catch (Exception | LinkageError e) {
			logger.error("not find native");
		}
	
	}

	@Override
	public final void onPacket(Connector c, DataPacket dp)
	{
		int cmd = dp.cmd;
		logger.error("-----------分派服务器通信-------------:"+cmd);
		if (cmd == 11)
		{
			this.dispatching = true;
			
			// Fields must be read in reply order: result byte, message, then on success a skipped
			// int, host string, port int and gateway id int.
			byte result = c.readByte();
			String msg = c.readString();
			c.handled = true;
			Connector info;
			
			if (result == 1)
			{
				c.close(true);
				
				// value not used, only skipped
				c.readInt();
				String host = c.readString();
				int port = c.readInt();
				
				// Stored before the new connector is created because
				// JniConnectFace.requestGateLogin writes gatewayId into the gate login packet.
				JniMgr.gatewayId = c.readInt();
				
				logger.error("--分派成功---");
				// The new connector keeps the old id, credentials and timeout. Unlike Connect0, it
				// passes false and a null face.
				info = this.connectorMgr.createConnector(c.id, c.accountId, c.account, c.password, host, (short)port, false, c.timeout, null);
				info.name = "网关连线";
			}
			else
			{
				logger.error("--分派失败---" + result + "-><" + msg);
				
				c.close(true);
				
				// On failure the same reconnect rule as onDisconnect applies; otherwise the result
				// byte goes to native code.
				if (JniMgr.reconnecting && JniConnectFace.loggedIn)
				{
					setReconnect(c.id);
				}
				else
					try {
					
					JniMgr.OnAccessDenied(result);
					
					logger.debug("[DispatchFace]OnAccessDenied");
					
				} catch (Exception | LinkageError e) {
					logger.error("not find native");
				}
				
			}
		}	
	}
	
	private void setReconnect(int sid) {
		System.out.println("setReconnect");
		this.reconnectPending = true;
		this.reconnectTime = System.currentTimeMillis();
	}

	/**
	 * Clears dispatching so the coming reply is tracked afresh. The buffer is released in finally
	 * on both paths, and the method returns false only if building or sending throws.
	 */
	private boolean requestDispatch(Connector c)
	{
		logger.error("requestDispatch");
		this.dispatching = false;
		NioByteBuffer dp = BufferPool.getInstance().obtain();
		try {
			dp.setCommand(11);
			dp.writeByte((byte) 11);
			dp.writeByte((byte) 0);
			dp.writeString(c.account);
			dp.writeString(c.password);
			dp.finish();
			c.send(dp.toBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			
			dp.release();
		}
		return true;
	}
	
	@Override
	public final void setConnectorMgr(ConnectorMgr mgr)
	{
		this.connectorMgr = mgr;
	}
	
	/**
	 * Called each pass of JniMgr.MainProcess; clearing the flag first makes each armed reconnect
	 * fire at most once.
	 */
	public final void checkReconnect() {
		if (this.reconnectPending && System.currentTimeMillis()-this.reconnectTime > this.reconnectDelay)
		{
			this.reconnectPending = false;
			this.reconnectTime = System.currentTimeMillis();
			System.out.println("重连分派");
			JniMgr.doReConnect();
		}
	}
}
