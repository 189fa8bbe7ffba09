/*
 * Calls JniMgr.MainProcess about every 10 ms, and JniMgr.MainProcessHeart once more than 3000 ms
 * have passed. It prints any exception and keeps looping.
 */
package com.wd.jni;

public class MainProcessThread extends Thread {
	private static final long HEART_INTERVAL = 3000L;

	public MainProcessThread(String name)
	{
		super(name);
	}

	@Override
	public void run()
	{
		long heartTime = System.currentTimeMillis();
		while (true)
		{
			try
			{
				JniMgr.MainProcess();
				if (System.currentTimeMillis() - heartTime > HEART_INTERVAL)
				{
					heartTime = System.currentTimeMillis();
					JniMgr.MainProcessHeart();
				}
				Thread.sleep(10);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
