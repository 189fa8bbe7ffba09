/*
 * Keeps connectors by id and collects their events in a queue that their threads add to. process()
 * drains that queue on its caller's thread and calls each connector's face. Outgoing frames are
 * built in a pooled NioByteBuffer and written through the connector. After shutdown(), process()
 * delivers nothing more.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectorMgr {
	public static final int HEARTBEAT = 2;

	/**
	 * These are event kinds in the queue, not wire commands, so DISCONNECT sharing the value 2
	 * with HEARTBEAT causes no clash.
	 */
	static final int CONNECT = 0, PACKET = 1, DISCONNECT = 2, NETWORK_FAIL = 3;

	private record Event(Connector c, int kind, DataPacket dp) {}

	public boolean debug = false;

	private final IConnectFace face;

	private final boolean server;

	private final String name;

	private final Map<Integer, Connector> connectors = new ConcurrentHashMap<>();

	private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();

	private volatile boolean running = true;

	public ConnectorMgr(IConnectFace face, boolean server, String name)
	{
		this.face = face;
		this.server = server;
		this.name = name;
	}

	void post(Connector c, int kind, DataPacket dp)
	{
		events.add(new Event(c, kind, dp));
	}

	/** Connects to host:port, before it returns when block is set, else on the connector's thread. */
	public Connector createConnector(int id, int accountId, String account, String password, String host, short port, boolean block, int timeout, IConnectFace face)
	{
		// The mask turns a port passed as a negative short back into its unsigned value, e.g.
		// (short) -25536 gives 40000.
		Connector c = new Connector(this, face == null ? this.face : face, id, accountId, account, password, host, port & 0xFFFF, timeout);
		Connector old = connectors.put(id, c);
		// A new connector under an id already in use quietly closes the old one, so its late
		// events are skipped.
		if (old != null) old.close(true);
		// When block is set and connect() fails, no thread starts; the NETWORK_FAIL event is
		// already queued.
		if (!block || c.connect()) new Thread(c, name + "-" + id).start();
		return c;
	}

	/** Hands the events that happened since the last call to the faces, in their order. */
	public void process()
	{
		Event e;
		while (running && (e = events.poll()) != null)
		{
			Connector c = e.c();
			if (c.quiet) continue;
			switch (e.kind())
			{
			case CONNECT:
				c.face.onConnect(c);
				break;
			case PACKET:
				// Set before onPacket so the connector's readByte/readInt/readString read this
				// very packet.
				c.packet = e.dp();
				c.face.onPacket(c, e.dp());
				break;
			case DISCONNECT:
				c.face.onDisconnect(c);
				break;
			default:
				// NETWORK_FAIL always reaches the face with error code 0.
				c.face.onNetworkFail(c, 0);
			}
		}
	}

	public void heartbeat()
	{
		for (Connector c : connectors.values())
			if (c.connected) send(c, 0, HEARTBEAT, 0, new byte[0]);
	}

	public boolean send(int id, int sid, int cmd, int flag, byte[] data)
	{
		Connector c = connectors.get(id);
		return c != null && send(c, sid, cmd, flag, data);
	}

	private boolean send(Connector c, int sid, int cmd, int flag, byte[] data)
	{
		NioByteBuffer dp = BufferPool.getInstance().obtain();
		try
		{
			dp.sid = sid;
			dp.setCommand(cmd);
			dp.flag = (byte) flag;
			dp.writeBytes(data);
			dp.finish();
			return c.send(dp.toBytes());
		}
		finally
		{
			// toBytes() copies the frame, so returning the buffer to the pool here cannot change
			// what was sent.
			dp.release();
		}
	}

	public boolean isConnected(int id)
	{
		Connector c = connectors.get(id);
		return c != null && c.connected;
	}

	public int getType(int id)
	{
		return connectors.get(id).type;
	}

	public void closeAll()
	{
		for (Connector c : connectors.values())
			c.close(true);
		connectors.clear();
	}

	public void shutdown()
	{
		// Events still queued are dropped; connectors are left as they are.
		running = false;
		events.clear();
	}
}
