/*
 * Removes the message entry with the given name through Msg.delete and logs the deletion at info
 * level.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

/**
 * 删除消息
 */
public class Delete  implements Runnable{

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		Msg.delete(name);
		if(Log.isInfoEnabled()) {
			Log.info(String.format("执行 Delete  删除节点[%s]", name));
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Delete [name=").append(name).append("]");
		return builder.toString();
	}
}
