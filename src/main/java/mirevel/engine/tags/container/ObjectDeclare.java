/*
 * Records a class name and string parameters; the map is created on the first addPara, so getParas
 * returns null before that.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

public class ObjectDeclare {
	private String className;
	private Map<String,String> paras;
	public void addPara(String name, String value) {
		if(paras==null)
			paras = Maps.newHashMap();
		paras.put(name, value);
	}
	public void setClassName(String clazz) {
		this.className = clazz;
	}
	
	public String getClassName() {
		return className;
	}
	public Map<String, String> getParas() {
		return paras;
	}
	

}
