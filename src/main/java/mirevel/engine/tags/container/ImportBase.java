/*
 * Collects import settings in three maps keyed by name: libraries, packages and string parameters;
 * a repeated name replaces the earlier entry.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 描述:引入包. <br>
 */
public class ImportBase {
	protected Map<String,ImportLib> libs = Maps.newHashMap();
	/**
	 * Declared with Object values, though addPackage stores only the file string.
	 */
	protected Map<String, Object>  packages = Maps.newHashMap();
	protected Map<String, String>  paras = Maps.newHashMap();
	public void addPara(String name, String value) {
		paras.put(name, value);
	}
	public void addImportLib(ImportLib lib) {
		libs.put(lib.getName(), lib);
	}
	public void addPackage(String name, String file) {
		packages.put(name, file);
	}
	public Map<String, ImportLib> getLibs() {
		return libs;
	}
	
	public Map<String, Object> getPackages() {
		return packages;
	}
	/**
	 * @return the paras
	 */
	public Map<String, String> getParas() {
		return paras;
	}

}
