package mirevel.engine.tags.container;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import mirevel.engine.context.BS;

/**
 * 描述:声明自定义通道. <br>
 */
public class ChannelDeclare {
	private String name;
	private String desc;
	private String log_level;
	private int minThreads;
	private int maxThreads;
	/**
	 * The declaration lists stay null until their first add, so their getters may return null.
	 */
	private List<ListenerConnectorDeclare> listenerDecls;//监听器
	private List<ListenerConnectorDeclare> connectorDecls;//调用器
	private List<CallConnector> callConnectors;
	private Runnable process;
	
	private final Map<String,Runnable> processes = Maps.newHashMap();
	
	public Map<String,Runnable> getProcesses(){
		return processes;
	}

	public void addListenerDeclare(ListenerConnectorDeclare ld) {
		if(listenerDecls==null)
			listenerDecls = Lists.newArrayList();
		listenerDecls.add(ld);
	}

	public void addConnectorDeclare(ListenerConnectorDeclare ld) {
		if(connectorDecls==null)
			connectorDecls = Lists.newArrayList();
		connectorDecls.add(ld);
	}

	/**
	 * The if covers only the first assignment. A Process without a name becomes the default
	 * process that test() runs. A named one goes into processes, and a later Process with the same
	 * name replaces it.
	 */
	public void setProcess(mirevel.engine.tags.action.Process r) {
		if(r.getName()==null)
		this.process = r;
		else
			processes.put(r.getName(), r);
	}
	
	/**
	 * Runs the default process over an in-memory input built from bs and returns whatever it wrote
	 * to the output.
	 */
	public byte[] test(byte[] bs){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BS.withInputOutput(new ByteArrayInputStream(bs), out, process);
		return out.toByteArray();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param log_level the log_level to set
	 */
	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	/**
	 * @param minThreads the minThreads to set
	 */
	public void setMinThreads(int minThreads) {
		// Stored as given.
		this.minThreads = minThreads;
	}

	/**
	 * @param maxThreads the maxThreads to set
	 */
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void addCallConnector(CallConnector c) {
		if(callConnectors==null)
			callConnectors = Lists.newArrayList();
		callConnectors.add(c);
	}

	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the listenerDecls
	 */
	public List<ListenerConnectorDeclare> getListenerDecls() {
		return listenerDecls;
	}

	/**
	 * @return the connectorDecls
	 */
	public List<ListenerConnectorDeclare> getConnectorDecls() {
		return connectorDecls;
	}

	/**
	 * @return the callConnectors
	 */
	public List<CallConnector> getCallConnectors() {
		return callConnectors;
	}

	/**
	 * @return the process
	 */
	public Runnable getProcess() {
		return process;
	}

	/**
	 * @return the log_level
	 */
	public String getLog_level() {
		return log_level;
	}

	/**
	 * @return the minThreads
	 */
	public int getMinThreads() {
		return minThreads;
	}

	/**
	 * @return the maxThreads
	 */
	public int getMaxThreads() {
		return maxThreads;
	}
	
	
	
}
