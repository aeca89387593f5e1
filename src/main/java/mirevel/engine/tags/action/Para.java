/*
 * Bean for a para entry; name and value stay null until set.
 */
package mirevel.engine.tags.action;

/**
 * 参数 &lt;para name="" value=""/&gt;
 */
public class Para {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Para [name=" + name + ", value=" + value + "]";
	}
}
