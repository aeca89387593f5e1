/*
 * ContainerAction that only adds a fixed toString; it runs its children in order.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

/**
 * do的错误处理: 原子函数返回非0时执行
 */
public class Error extends ContainerAction {

	@Override
	public String toString() {
		return "Error";
	}
}
