/*
 * Handles the connection that logs in with the gateway id and then carries game commands. On
 * connect it clears JniMgr.reconnecting, notifies native code and sends a command-1 login. A
 * command-1 reply with result 1 sets the shared loggedIn flag and JniMgr.ready and calls OnReady;
 * other results go to OnAccessDenied. Commands 3 and 4 report a player out, and every other
 * command hands its payload to native OnCommand. On a drop it clears ready and, unless JniMgr is
 * closing, restarts from the dispatch stage with the stored first-connection settings.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

public class JniConnectFace implements IConnectFace
{
	/**
	 * Shared with DispatchFace, which schedules reconnects only while this is true;
	 * requestGateLogin clears it, so it is true only after a result-1 reply.
	 */
	public static boolean loggedIn = false;

	@Override
	public final void onConnect(Connector c)
	{
		JniMgr.reconnecting = false;
		logger.error("[网关]OnConnect");
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception | LinkageError e)
		{
			logger.error("not find native");
		}
		requestGateLogin(c);
	}

	@Override
	public final void onReconnect()
	{
		logger.debug("[网关]OnReconnect");
		JniMgr.OnReconnect();
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception e)
		{
			logger.error("not find native");
		}
	}

	@Override
	public final void onDisconnect(Connector c)
	{
		logger.error("[网关]OnDisconnect");
		
		// Set before native notification so DispatchFace sees a reconnect in progress when the
		// dispatch connection later fails.
		JniMgr.reconnecting = true;
		JniMgr.ready = false;
		try
		{
			JniMgr.OnDisconnect();
			logger.error("[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
		}
		catch (Exception | LinkageError e)
		{
			logger.error("not find native");
		}

		// JniMgr.Close and Connect0 set closing around closeAll, so drops they cause skip this
		// restart.
		if (!JniMgr.closing && loggedIn)
		{
			c.handled = false;
			logger.error("网关断开 重连分派");

			// Swaps in the connector JniMgr stored under this id; Connect0 stores the dispatch
			// connection at id 0. The restart therefore reuses its host and port, not the
			// gateway's.
			c = JniMgr.getDisCon(c.id);

			JniMgr.Connect(c.accountId, c.account, c.password, c.host, c.port, JniMgr.dispatchEnabled);
		}
		else
		{
			logger.error("网关断开 不重连分派");
		}			
	}

	@Override
	public final void onNetworkFail(Connector c, int errorCode)
	{
		logger.debug("[网关]OnNetworkFail");
		JniMgr.ready = false;
		
		c.handled = false;
		JniMgr.OnNetworkFail(0);
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception e)
		{
			logger.error("not find native");
		}

	}

	@Override
	public final void onPacket(Connector c, DataPacket dp)
	{
		int sid = dp.sid;
		int cmd = dp.cmd;
		
		if (cmd == 1)
		{
			byte result = c.readByte();
			String msg = null;
			// The switch only picks the log text; the raw result byte is what decides success and
			// what native code receives.
			switch (result)
			{
			case 1:
				msg = "登录成功";
				break;
			case 2:
				msg = "无此账号";
				break;
			case 3:
				msg = "此账号已在线";
				break;
			case 4:
				msg = "不合法用户";
				break;
			case 5:
				msg = "用户或密码错误";
				break;
			case 6:
				msg = "Can not keep conection.";
				break;
			case 7:
				msg = "Credit points not enough";
				break;
			case 8:
				msg = "玩家已满，请稍候再试";
				break;
			case 9:
				msg = "版本号不对";
				break;
			case 10:
				msg = "您的账号已被停用";
				break;
			case 11:
				msg = "您的账号锁定";
				break;
			case 12:
				msg = "您的账号异常";
				break;
			case 13:
				msg = "客户端id错误";
				break;
			case 14:
				msg = "异常:" + result;
				break;
			default:
				msg = "未知错误" + result;
			}
			logger.debug(msg);

			if (result == 1)
			{
				c.loggedIn = true;
				JniConnectFace.loggedIn = true;
				try
				{
					JniMgr.ready = true;
					JniMgr.OnReady();
				}
				catch (Exception | LinkageError e)
				{
					logger.error("not find native");
				}
			}
			else
			{
				try
				{
					JniMgr.OnAccessDenied(result);
					logger.debug("[gate]OnAccessDenied " + result);
				}
				catch (Exception | LinkageError e)
				{
					logger.error("not find native");
				}

			}
		}
		else if (cmd == 3)
		{
			logger.error(" OnOutPlayer (" + sid + ")");
			try
			{
				JniMgr.OnOutPlay(sid);
			}
			catch (Exception | LinkageError e)
			{
				logger.error("not find native");
			}
		}
		else if (cmd == 4)
		{
			// Uses the same native call as command 3 and also logs the packet's client type.
			logger.error("OnOutPlay NotFindServer (连线id" + sid + " 客户端类型:" + dp.clientType + ")");
			JniMgr.OnOutPlay(sid);
		}
		else
		{
			try
			{
				// The packet's payload bytes are passed with the session id and command to native
				// code.
				JniMgr.OnCommand(sid, cmd, c.getData());
			}
			catch (Exception | LinkageError e)
			{
				logger.error("not find native");
			}

		}

	}

	@Override
	public final void setConnectorMgr(ConnectorMgr mgr)
	{}

	/**
	 * Writes the login fields in a fixed order: account id, account, password, then the gateway id
	 * saved by DispatchFace. The buffer is released in finally, and the method returns false if
	 * building or sending throws.
	 */
	private static boolean requestGateLogin(Connector c)
	{
		logger.debug("requestGateLogin");
		loggedIn = false;
		NioByteBuffer dp = BufferPool.getInstance().obtain();
		try
		{
			dp.setCommand(1);
			dp.writeByte((byte) 0);
			dp.writeShort((short) 0);
			dp.writeInt(c.accountId);
			dp.writeString(c.account);
			dp.writeString(c.password);
			dp.writeInt(JniMgr.gatewayId);
			dp.writeInt(0);
			dp.finish();
			c.send(dp.toBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			dp.release();
		}
		return true;
	}
}
