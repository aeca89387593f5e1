/*
 * Container that Switch runs after its cases, unless a Break ended the switch.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

public class Default extends ContainerAction {

	@Override
	public String toString() {
		return "Default";
	}

}
