// Stand-in for the unserved `org.msgpack:msgpack-rpc`, written for this project.
package org.msgpack.rpc.loop;

import org.msgpack.MessagePack;

public class EventLoop {
	private static EventLoop defaultLoop;
	private final MessagePack messagePack = new MessagePack();
	private int listening;

	public static synchronized EventLoop defaultEventLoop() {
		if (defaultLoop == null)
			defaultLoop = new EventLoop();
		return defaultLoop;
	}

	public MessagePack getMessagePack() {
		return messagePack;
	}

	/** Server开始监听(+1)或关闭(-1) */
	public synchronized void listening(int delta) {
		listening += delta;
		notifyAll();
	}

	/** 等到本循环上的Server全部关闭 */
	public synchronized void join() throws InterruptedException {
		while (listening > 0)
			wait();
	}
}
