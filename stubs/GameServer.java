/*
 * Stand-in for the game's dispatch and gateway servers, which cannot be had here.
 * java -cp target/classes stubs/GameServer.java DISPATCH_PORT GATE_PORT ACCOUNT:PASSWORD...
 * Typed lines: "push SID CMD TEXT" to every logged-in gateway client, "drop" to close every gateway connection.
 */
import com.wd.jni.ConnectorMgr;
import com.wd.nio.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
	static final Map<String, String> accounts = new HashMap<>();
	static final Map<Socket, Boolean> gates = new ConcurrentHashMap<>(); // gateway connection -> logged in
	static int gatePort;

	public static void main(String[] args) throws IOException
	{
		for (int i = 2; i < args.length; i++)
			accounts.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
		ServerSocket dispatch = listen(args[0], true), gate = listen(args[1], false);
		gatePort = gate.getLocalPort();
		System.out.println("listening dispatch " + dispatch.getLocalPort() + " gate " + gatePort);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
		{
			String[] w = line.split(" ", 4);
			if (w[0].equals("push") && w.length == 4)
				gates.forEach((s, loggedIn) -> {
					if (loggedIn) send(s, "gate", Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3].getBytes(StandardCharsets.UTF_8));
				});
			else if (line.equals("drop"))
				for (Socket s : gates.keySet()) s.close();
			else
				System.out.println("commands: push SID CMD TEXT | drop");
		}
		System.exit(0);
	}

	static ServerSocket listen(String port, boolean dispatch) throws IOException
	{
		ServerSocket ss = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = ss.accept();
					new Thread(() -> serve(s, dispatch)).start();
				}
			}
			catch (IOException e)
			{}
		}).start();
		return ss;
	}

	static void serve(Socket s, boolean dispatch)
	{
		String side = dispatch ? "dispatch" : "gate";
		if (!dispatch) gates.put(s, false);
		try (s)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true)
			{
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataPacket p = new DataPacket(frame);
				System.out.println(side + " recv sid " + p.sid + " cmd " + p.cmd);
				NioByteBuffer b = BufferPool.getInstance().obtain();
				if (dispatch && p.cmd == 11)
				{
					p.readByte();
					p.readByte();
					boolean known = accounts.containsKey(p.readString());
					b.writeByte((byte) (known ? 1 : 2));
					b.writeString(known ? "分派成功" : "无此账号");
					if (known)
					{
						b.writeInt(0);
						b.writeString("127.0.0.1");
						b.writeInt(gatePort);
						b.writeInt(1);
					}
				}
				else if (!dispatch && p.cmd == 1)
				{
					p.readByte();
					p.readShort();
					p.readInt();
					String password = accounts.get(p.readString());
					byte result = (byte) (password == null ? 2 : password.equals(p.readString()) ? 1 : 5);
					gates.put(s, result == 1);
					b.writeByte(result);
				}
				else if (!dispatch && p.cmd != ConnectorMgr.HEARTBEAT && gates.get(s))
					b.writeBytes(p.getData());
				else
				{
					b.release();
					continue;
				}
				send(s, side, p.sid, p.cmd, b);
			}
		}
		catch (IOException e)
		{}
		gates.remove(s);
	}

	static void send(Socket s, String side, int sid, int cmd, byte[] body)
	{
		NioByteBuffer b = BufferPool.getInstance().obtain();
		b.writeBytes(body);
		send(s, side, sid, cmd, b);
	}

	static void send(Socket s, String side, int sid, int cmd, NioByteBuffer b)
	{
		b.sid = sid;
		b.setCommand(cmd);
		b.finish();
		System.out.println(side + " send sid " + sid + " cmd " + cmd);
		try
		{
			synchronized (s)
			{
				s.getOutputStream().write(b.toBytes());
			}
		}
		catch (IOException e)
		{}
		b.release();
	}
}
