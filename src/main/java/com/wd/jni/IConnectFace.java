/*
 * Callbacks that ConnectorMgr.process() makes on its calling thread; a face given to
 * createConnector replaces the manager's for that connector.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

public interface IConnectFace {
	void onConnect(Connector c);

	void onReconnect();

	void onDisconnect(Connector c);

	void onNetworkFail(Connector c, int errorCode);

	void onPacket(Connector c, DataPacket dp);

	void setConnectorMgr(ConnectorMgr mgr);
}
