/*
 * Adds to the import settings a map of functions keyed by name, where a repeated name replaces the
 * earlier function.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.engine.tags.action.Function;

/**
 * 描述:自定义扩展包. <br>
 */
public class PackageDeclare extends ImportBase {
	private Map<String,Function> funcs = Maps.newHashMap();

	public void addFunction(Function f) {
		funcs.put(f.getName(), f);
	}
	
}
