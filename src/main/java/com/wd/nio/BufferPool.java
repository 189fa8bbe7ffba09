/*
 * One shared pool hands out NioByteBuffers and takes them back on release. When the pool is empty,
 * a new buffer of the current size is made. The queue has no bound, so buffers made on demand also
 * stay pooled after release.
 */
package com.wd.nio;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {
	private static final BufferPool instance = new BufferPool();

	private final ConcurrentLinkedQueue<NioByteBuffer> buffers = new ConcurrentLinkedQueue<>();

	/**
	 * The count given to init, not the number of buffers currently pooled.
	 */
	private int count = 0;

	private int bufferSize = 1024;

	public static BufferPool getInstance()
	{
		return instance;
	}

	public void init(int count, int size)
	{
		this.count = count;
		this.bufferSize = size;
		buffers.clear();
		for (int i = 0; i < count; i++)
			buffers.add(new NioByteBuffer(this, size));
	}

	public NioByteBuffer obtain()
	{
		NioByteBuffer b = buffers.poll();
		return b != null ? b : new NioByteBuffer(this, bufferSize);
	}

	void release(NioByteBuffer b)
	{
		buffers.add(b);
	}

	public int getCount()
	{
		return count;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}
}
