/*
 * Collects directory and jar URLs in the order added and builds a URLClassLoader over them under a
 * parent the caller picks.
 */
package mirevel.loader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mirevel.log.ILog;

/**
 * 由目录和jar包建立类装载器
 */
public class ClassLoaderBuilder {
    private final ILog logger;
    private final List<URL> urls = new ArrayList<>();

    public ClassLoaderBuilder(ILog logger) {
        this.logger = logger;
    }

    /** 加入目录下的所有jar包, 目录不存在时不加 */
    public ClassLoaderBuilder glob(String dir) throws IOException {
        // listFiles returns null when dir is missing or is not a directory, and then nothing is
        // added.
        File[] jars = new File(dir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String n) {
                return n.endsWith(".jar");
            }
        });
        if (jars != null) {
            // Sorting by path makes the jar order, and with it the search order among them,
            // independent of how the file system lists them.
            Arrays.sort(jars);
            for (File jar : jars)
                add(jar);
        }
        return this;
    }

    public ClassLoaderBuilder dir(String path) {
        add(new File(path));
        return this;
    }

    public URLClassLoader build(ClassLoader parent) {
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }

    private void add(File f) {
        try {
            // Only the path is converted; nothing here checks that the file exists.
            urls.add(f.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        // The logger is optional.
        if (logger != null)
            logger.debug("加入类路径:%s", f);
    }
}
