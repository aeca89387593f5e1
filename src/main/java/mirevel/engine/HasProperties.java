/*
 * Type-keyed instance map: each class holds at most one object, setInstance returns the value it
 * replaced, and the linked map keeps first-insertion order.
 */
package mirevel.engine;

import com.google.common.collect.Maps;

import java.util.Map;

public class HasProperties {
	protected Map<Class, Object> properties = Maps.newLinkedHashMap();

	@SuppressWarnings("unchecked")
	public <T> T setInstance(Class<T> c, T obj) {
		return (T) properties.put(c, obj);
	}

	@SuppressWarnings("unchecked")
	public <T> T getInstance(Class<T> c) {
		return (T) properties.get(c);
	}

	public Map<Class, Object> getProperties() {
		return properties;
	}

}
