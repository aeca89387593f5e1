/*
 * Names a library and the jar entries added to it, kept in order with duplicates allowed.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Lists;

import java.util.List;

public class ImportLib {
	private String name;
	private List<String> jars = Lists.newArrayList();
	public void addLib(String lib) {
		jars.add(lib);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
