/*
 * Builds one outgoing frame. Writing starts after a 13-byte header, and finish() fills that header
 * in at fixed offsets. Callers write the body, call finish(), copy the result with toBytes(), then
 * release() the buffer back to its pool.
 */
package com.wd.nio;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** One frame being written: int length of the rest, int sid, int cmd, byte flag, then the body. */
public class NioByteBuffer {
	/**
	 * The 13 bytes are 4 for length, 4 for sid, 4 for cmd and 1 for flag.
	 */
	private static final int HEAD = 13;

	public int sid;

	public byte flag;

	private int cmd;

	private ByteBuffer buf;

	private final BufferPool pool;

	NioByteBuffer(BufferPool pool, int size)
	{
		this.pool = pool;
		this.buf = ByteBuffer.allocate(size);
		buf.position(HEAD);
	}

	public void setCommand(int cmd)
	{
		this.cmd = cmd;
	}

	private ByteBuffer room(int n)
	{
		if (buf.remaining() < n)
		{
			// Example: capacity 1024, position 1020, need 8 gives max(2048, 1028) = 2048. flip()
			// limits the copy to what has been written, so the position carries over.
			ByteBuffer b = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n));
			buf = b.put(buf.flip());
		}
		return buf;
	}

	public void writeByte(byte b)
	{
		room(1).put(b);
	}

	public void writeShort(short s)
	{
		room(2).putShort(s);
	}

	public void writeInt(int i)
	{
		room(4).putInt(i);
	}

	public void writeBytes(byte[] b)
	{
		room(b.length).put(b);
	}

	public void writeString(String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeShort((short) b.length);
		writeBytes(b);
	}

	public void finish()
	{
		// The length counts everything after itself; an empty body gives 13 - 4 = 9.
		buf.putInt(0, buf.position() - 4).putInt(4, sid).putInt(8, cmd).put(12, flag);
	}

	public byte[] toBytes()
	{
		return Arrays.copyOf(buf.array(), buf.position());
	}

	public void release()
	{
		buf.clear().position(HEAD);
		// Clears the header fields so a reused buffer carries nothing from its last frame.
		sid = cmd = flag = 0;
		pool.release(this);
	}
}
