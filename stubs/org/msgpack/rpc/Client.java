// Stand-in for the unserved `org.msgpack:msgpack-rpc`, written for this project.
package org.msgpack.rpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

/** 一条持久连接, 逐个发送请求并等待应答 */
public class Client implements Closeable {
	private final Socket socket;
	private final OutputStream os;
	private final Packer out;
	private final Unpacker in;
	private int msgid;

	public Client(String host, int port, EventLoop loop) throws IOException {
		Socket s = null;
		IOException last = null;
		for (InetAddress addr : InetAddress.getAllByName(host)) {
			try {
				s = new Socket(addr, port);
				break;
			} catch (IOException e) {
				last = e;
			}
		}
		if (s == null)
			throw last;
		socket = s;
		MessagePack mp = loop.getMessagePack();
		os = new BufferedOutputStream(s.getOutputStream());
		out = mp.createPacker(os);
		in = mp.createUnpacker(new BufferedInputStream(s.getInputStream()));
	}

	/** 调用远程方法, 远程错误抛出RuntimeException */
	public synchronized Value callApply(String method, Object[] args) throws IOException {
		// Calls go out one at a time and each waits for its reply with no timeout, unlike the
		// library's pipelined requests with a request timeout.
		out.writeArrayBegin(4);
		out.write(0);
		out.write(++msgid);
		out.write(method);
		Reflect.write(out, args == null ? new Object[0] : args);
		out.writeArrayEnd();
		os.flush(); // StreamOutput.flush()不刷新流
		Value[] res = in.readValue().asArrayValue().getElementArray();
		if (!res[2].isNilValue())
			throw new RuntimeException(res[2].isRawValue() ? res[2].asRawValue().getString() : res[2].toString());
		return res[3];
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
