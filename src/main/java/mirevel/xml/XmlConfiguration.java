/*
 * Applies an XML file's top-level elements to an object in document order. Set elements become
 * setter calls through MethodUtils.setProperty, Call elements invoke a public method with a
 * matching argument count, and any other element is only logged. External entities resolve to
 * empty input, so a DOCTYPE reference is read as empty text instead of being loaded.
 */
package mirevel.xml;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.util.MethodUtils;

/**
 * 把配置文件用于对象: &lt;Set name="x"&gt;v&lt;/Set&gt; 调用setX, &lt;Call name="m"&gt;&lt;Arg&gt;v&lt;/Arg&gt;&lt;/Call&gt; 调用m
 */
public class XmlConfiguration {
    private final URL url;
    /**
     * A console logger at INFO level until setLogger replaces it.
     */
    private ILog logger = Loggers.consoleLogger("XmlConfiguration", "INFO");

    public XmlConfiguration(URL url) {
        this.url = url;
    }

    public void setLogger(ILog logger) {
        this.logger = logger;
    }

    public void configure(Object obj) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        for (Element e : reader.read(url).getRootElement().elements()) {
            // name is null when the attribute is missing; for Set that becomes a search for a
            // setter named setnull.
            String name = e.attributeValue("name");
            if ("Set".equals(e.getName())) {
                logger.debug("设置%s=%s", name, e.getTextTrim());
                // The text is trimmed before conversion, e.g. <Set name="port"> 80 </Set> calls
                // setPort with 80.
                MethodUtils.setProperty(obj, name, e.getTextTrim());
            } else if ("Call".equals(e.getName())) {
                call(obj, name, e.elements("Arg"));
            } else {
                logger.warn("忽略不能识别的配置项%s", e.getName());
            }
        }
    }

    /**
     * Uses the first public method with this name and as many parameters as there are Arg
     * elements, converting each Arg text to the parameter at the same position. Overloads with the
     * same count are not told apart by type.
     */
    private void call(Object obj, String name, List<Element> args) throws Exception {
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = MethodUtils.convert(args.get(i).getTextTrim(), m.getParameterTypes()[i]);
                // The trimmed texts are collected only for the debug line.
                List<String> texts = new ArrayList<String>();
                for (Element a : args)
                    texts.add(a.getTextTrim());
                logger.debug("调用%s%s", name, texts);
                m.invoke(obj, values);
                return;
            }
        }
        // No match by name and count ends configure with NoSuchMethodException, while elements
        // applied earlier stay applied.
        throw new NoSuchMethodException(String.format("类%s没有%d个参数的方法%s!", obj.getClass().getName(), args.size(), name));
    }
}
