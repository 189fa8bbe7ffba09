/*
 * Holds one socket connection and its login details. run() is on the connector's own thread: it
 * connects if needed, then reads frames of a 4-byte big-endian length followed by that many bytes.
 * It posts each frame, and also each connect, disconnect or failure, as an event to the manager.
 * The manager's process() sets packet before it calls the face, so the read methods work on the
 * packet being delivered.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/** One connection; its own thread connects and reads whole frames, which its manager hands to the face in process(). */
public class Connector implements Runnable {
	public int id;
	public int accountId;
	public String account;
	public String password;
	public String host;
	public int port;
	public int timeout;
	public String name;
	public int type = 0;
	/**
	 * Volatile because the reading thread clears it while other threads check it in isConnected()
	 * and heartbeat().
	 */
	public volatile boolean connected = false;
	public boolean loggedIn = false;
	public boolean handled = false;

	final IConnectFace face;
	/**
	 * Once close(true) has set it, it stays set, and process() drops every queued event of this
	 * connector.
	 */
	volatile boolean quiet = false;
	DataPacket packet;
	private final ConnectorMgr mgr;
	private final Socket socket = new Socket();
	private final HashMap<String, Object> attributes = new HashMap<>();

	Connector(ConnectorMgr mgr, IConnectFace face, int id, int accountId, String account, String password, String host, int port, int timeout)
	{
		this.mgr = mgr;
		this.face = face;
		this.id = id;
		this.accountId = accountId;
		this.account = account;
		this.password = password;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	boolean connect()
	{
		try
		{
			socket.connect(new InetSocketAddress(host, port), timeout);
			connected = true;
			mgr.post(this, ConnectorMgr.CONNECT, null);
		}
		catch (IOException e)
		{
			mgr.post(this, ConnectorMgr.NETWORK_FAIL, null);
		}
		return connected;
	}

	@Override
	public void run()
	{
		// With block set, the manager has already connected, so the thread goes straight to
		// reading. If connecting fails here, NETWORK_FAIL has already been posted.
		if (!connected && !connect()) return;
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true)
			{
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				mgr.post(this, ConnectorMgr.PACKET, new DataPacket(frame));
			}
		}
		catch (IOException e)
		{
			// Any read error ends the loop, including end of stream or close() from another
			// thread.
			connected = false;
			mgr.post(this, ConnectorMgr.DISCONNECT, null);
		}
	}

	/**
	 * Synchronized so frames sent from different threads are each written whole, one after
	 * another.
	 */
	public synchronized boolean send(byte[] data)
	{
		try
		{
			socket.getOutputStream().write(data);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Closes the connection; when quiet, no more events of it reach the face. */
	public void close(boolean quiet)
	{
		this.quiet |= quiet;
		connected = false;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{}
	}

	public void setAttribute(String key, Object value)
	{
		attributes.put(key, value);
	}

	public byte readByte()
	{
		return packet.readByte();
	}

	public int readInt()
	{
		return packet.readInt();
	}

	public String readString()
	{
		return packet.readString();
	}

	public byte[] getData()
	{
		return packet.getData();
	}
}
