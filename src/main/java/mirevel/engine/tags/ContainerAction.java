/*
 * Action holding an ordered list of child Runnables. run executes them in the order they were
 * added, and a child that throws stops the rest. getChilds returns the live list.
 */
package mirevel.engine.tags;

import com.google.common.collect.Lists;

import java.util.List;

import mirevel.engine.HasProperties;

/**
 * 包含子动作的标签, 依次执行子动作
 */
public class ContainerAction extends HasProperties implements Runnable {
	private final List<Runnable> childs = Lists.newArrayList();

	public void addChild(Runnable child) {
		childs.add(child);
	}

	public List<Runnable> getChilds() {
		return childs;
	}

	public Runnable getLastChild() {
		// Null when there are no children.
		return childs.isEmpty() ? null : childs.get(childs.size() - 1);
	}

	public void runChilds() {
		for (Runnable r : childs) {
			r.run();
		}
	}

	@Override
	public void run() {
		runChilds();
	}
}
