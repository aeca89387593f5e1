/*
 * addPara accepts a parameter but its body stores nothing.
 */
package mirevel.engine.tags.container;

import mirevel.engine.tags.action.Para;

public class ConnectorDeclare {
	public void addPara(Para p) {
		
	}

}
