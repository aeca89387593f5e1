/*
 * Holds one switch label: Switch runs this container's children when match finds the evaluated
 * expression equal to the stored value.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

public class Case extends ContainerAction {
	private String value;

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Calls equals on v, so v must be non-null.
	 */
	public boolean match(Object v) {
		return v.equals(value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Case [value=").append(value).append("]");
		return builder.toString();
	}

	public String getValue() {
		return value;
	}

	
}
