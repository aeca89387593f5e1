/*
 * Declares JMX registration by ObjectName; ServerImpl replaces any bean already registered under
 * the same name.
 */
package mirevel.core;

import javax.management.ObjectName;

public interface IMBeanContainer {
    void registerMBean(Class type, Object obj, ObjectName name) throws Exception;
    void unregisterMBean(ObjectName name) throws Exception;
}
