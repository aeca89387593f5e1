/*
 * Branch body that attaches itself to the If just before it, which runs it when no condition
 * matched.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

public class Else extends ContainerAction {

	/**
	 * The parent's last child must be an If, otherwise the cast throws ClassCastException.
	 */
	public void setParent(ContainerAction c) {
		If ifnode = (If) c.getLastChild();
		ifnode.setElse(this);
	}

	@Override
	public String toString() {
		return "Else";
	}
}
