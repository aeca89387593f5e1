/*
 * Extends an object declaration (class name and parameters) with a name, an optional process name
 * and a lazily created list of interceptor declarations.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 描述: 监听器和调用器的声明.
 */
public class ListenerConnectorDeclare extends ObjectDeclare {
	private String name;
	private List<ObjectDeclare> interceptors;
	private String process;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void addInterceptor(ObjectDeclare it) {
		if(interceptors==null)
			interceptors = Lists.newArrayList();
		interceptors.add(it);
	}
	
	/**
	 * Returns null, not an empty list, until addInterceptor has run.
	 */
	public List<ObjectDeclare> getInterceptors(){
		return interceptors;
	}

	/**
	 * @return the process
	 */
	public String getProcess() {
		return process;
	}

	/**
	 * @param process the process to set
	 */
	public void setProcess(String process) {
		this.process = process;
	}
	
	

}
