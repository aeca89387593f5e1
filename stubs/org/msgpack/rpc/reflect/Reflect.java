// Stand-in for the unserved `org.msgpack:msgpack-rpc`, written for this project.
package org.msgpack.rpc.reflect;

import java.io.IOException;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

public class Reflect {
	private final MessagePack messagePack;

	public Reflect(MessagePack messagePack) {
		this.messagePack = messagePack;
	}

	/** 把请求参数转为方法的参数类型 */
	public Object[] toArgs(Class<?>[] types, Value[] values) throws IOException {
		Object[] args = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = messagePack.convert(values[i], types[i]);
		return args;
	}

	/** 写一个值: 数组逐个元素写 (0.6的write(Object[])不可用) */
	public static void write(Packer packer, Object obj) throws IOException {
		if (obj == null) {
			packer.writeNil();
		} else if (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			packer.writeArrayBegin(array.length);
			for (Object o : array)
				write(packer, o);
			packer.writeArrayEnd();
		} else {
			packer.write(obj);
		}
	}
}
