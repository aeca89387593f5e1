/*
 * Resolves relative paths against a root directory and returns the result as a File, a URL or a
 * parsed XML root element, wrapping failures in TdParseException.
 */
package mirevel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.exception.TdParseException;

/**
 * 以root为根目录定位资源
 */
public class ResourceLocator {
    private final String root;

    public ResourceLocator(String root) {
        this.root = root;
    }

    public String getRoot() {
        return root;
    }

    public File getFile(String path) {
        File f = new File(path);
        // Absolute paths are used as given; e.g. root /srv with conf/a.xml gives /srv/conf/a.xml.
        return f.isAbsolute() ? f : new File(root, path);
    }

    public URL getResource(String path) {
        try {
            return getFile(path).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new TdParseException(e);
        }
    }

    public Element getXML(String path) {
        try {
            // A new SAXReader parses the file on each call, and only the document's root element
            // is returned.
            return new SAXReader().read(getFile(path)).getRootElement();
        } catch (DocumentException e) {
            throw new TdParseException(String.format("读取XML文件%s出错!", getFile(path)), e);
        }
    }
}
