/*
 * Loads the class named by each entry of a named extension point through PluginLoader; the two
 * nested annotations are runtime markers for module methods.
 */
package mirevel.extention;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import mirevel.core.module.PluginLoader;
import mirevel.engine.context.Err;

/**
 * 扩展点:插件描述和app.xml中的条目
 */
public class ExtentionPoints {
    /** 定义扩展点的模块方法,参数可有PluginLoader */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DefineExtentionPoint {
    }

    /** 扩展点定义后调用的模块方法,参数可有ExtentionPoints */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface AfterConfigExtentionPoint {
    }

    /**
     * Entries by point name, each read through toString as a class name.
     */
    private final ListMultimap<String, Object> nodes;

    public ExtentionPoints(ListMultimap<String, Object> nodes) {
        this.nodes = nodes;
    }

    /** 扩展点各条目所指的类 */
    public List<Class> getExtention(String name) {
        List<Class> list = Lists.newArrayList();
        for (Object n : nodes.get(name))
            try {
                list.add(PluginLoader.loadClass(n.toString()));
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded is reported through Err and skipped, so the list
                // can be shorter than the entries; an unknown point name gives an empty list.
                Err.addError("找不到扩展点%s的类%s", name, n);
            }
        return list;
    }
}
