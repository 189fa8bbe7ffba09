package com.wd.nio;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A received frame, without its length: sid, cmd, flag (clientType), then the body that the read methods take from. */
public class DataPacket {
	public int sid;

	public int cmd;

	public byte clientType;

	private final ByteBuffer body;

	public DataPacket(byte[] frame)
	{
		body = ByteBuffer.wrap(frame);
		sid = body.getInt();
		cmd = body.getInt();
		clientType = body.get();
	}

	public byte readByte()
	{
		return body.get();
	}

	public short readShort()
	{
		return body.getShort();
	}

	public int readInt()
	{
		return body.getInt();
	}

	public String readString()
	{
		byte[] b = new byte[readShort() & 0xFFFF];
		body.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public byte[] getData()
	{
		byte[] b = new byte[body.remaining()];
		body.get(b);
		return b;
	}
}
