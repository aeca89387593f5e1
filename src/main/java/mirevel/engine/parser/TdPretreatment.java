/*
 * Preprocesses XML configuration before it is parsed into tag objects: include elements are
 * replaced by the children of the file they name, and quote elements by copies of the children of
 * the macro with the same name. loadXML reads the file through the ResourceLocator, which
 * setResLoc must supply first, runs pretreat, and returns the result as XML text. getAllElements,
 * parseInclude and parseMacro do a similar expansion from a map of elements grouped by name. Every
 * splice goes through replaceNodes, which inserts clones so that a macro or an included tree can
 * be reused.
 */
package mirevel.engine.parser;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import mirevel.engine.context.Log;
import mirevel.exception.TdParseException;
import mirevel.util.ResourceLocator;

public class TdPretreatment {
    private final static String INCLUDE_NODE = "include";
    private final static String INCLUDE_FILE = "file";
    private final static String MACRO_NODE = "macro";
    private final static String QUOTE_NODE = "quote";
    private ResourceLocator resLoc;


    @SuppressWarnings("unchecked")
    Map<String, List<Element>> getAllElements(Element element) {
        Map<String, List<Element>> ret = Maps.newHashMap();
        return getAllElements(element, ret);
    }

    /**
     * Collects the outermost include elements, loads each named file, expands the includes inside
     * it recursively, then splices its root's children in place of the include element; with no
     * includes the root is returned untouched.
     */
    Element replaceInclude(Element root) {
        List<Element> includeNodes = Lists.newArrayList();
        getNestNode(root, INCLUDE_NODE, includeNodes);
        if (includeNodes.isEmpty())
            return root;
        root.elements();

        for (Element inode : includeNodes) {
            Element subRoot = loadInclude(inode.attributeValue(INCLUDE_FILE));

            replaceNodes(inode.getParent().elements(), inode, replaceInclude(subRoot).elements());
        }

        return root;
    }

    /**
     * Failures while resolving or reading the file are logged with the file name and rethrown
     * unchecked through Throwables.propagate.
     */
    Element loadInclude(String file) {
        Element rootInNode = null;
        URL fileURL = resLoc.getResource(file);
        try {
            SAXReader saxReader = new SAXReader();
            // 不解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            Document includeDoc = saxReader.read(fileURL);
            return includeDoc.getRootElement();
        } catch (Exception e) {
            Log.error(e, "装载include文件%s失败！", file);
            throw Throwables.propagate(e);
        }

    }

    /**
     * Only macro elements directly under root are taken. Each is detached from root and keyed by
     * its name attribute, so a later macro with the same name replaces an earlier one. Returns
     * null, not an empty map, when there are none.
     */
    Map<String, Element> getMacroNodes(Element root) {
        Map<String, Element> macroNodes = Maps.newHashMap();
        for (Object c : root.elements(MACRO_NODE)) {
            Element mnode = (Element) c;
            macroNodes.put(mnode.attributeValue("name"), mnode);
            root.remove(mnode);
        }
        if (macroNodes.isEmpty())
            return null;
        return macroNodes;
    }

    Element replaceQuote(Element root) {
        Map<String, Element> macros = getMacroNodes(root);
        if (macros == null)
            return root;
        // Each macro is expanded in itself until a pass replaces nothing, which lets macros quote
        // each other in any map order: if A quotes B before B is expanded, A receives copies of
        // B's quotes and the next pass expands them. The root then needs only one pass.
        for (Element macro : macros.values()) {
            boolean replaced = false;
            do {
                replaced = replaceQuote(macro, macros);
            } while (replaced);
        }
        replaceQuote(root, macros);
        return root;
    }

    /**
     * Replaces every outermost quote under root with clones of its macro's children and reports
     * whether any were replaced; an unknown name raises TdParseException.
     */
    boolean replaceQuote(Element root, Map<String, Element> macros) {
        boolean replaced = false;
        List<Element> quoteNodes = Lists.newArrayList();
        getNestNode(root, QUOTE_NODE, quoteNodes);
        for (Element quote : quoteNodes) {
            String key = quote.attributeValue("name");
            if (!macros.containsKey(key))
                throw new TdParseException(String.format("没有找到macro[%s]!", key));
            replaceNodes(quote.getParent().elements(), quote, macros.get(key).elements());
            replaced = true;
        }
        return replaced;
    }

    /**
     * Depth-first search that collects matching elements in document order and does not descend
     * into a match, so only the outermost matches are found.
     */
    void getNestNode(Element element, String name, List<Element> nodes) {
        Iterator iter = element.elementIterator();
        while (iter.hasNext()) {
            Element sub = (Element) iter.next();
            if (sub.getName().equals(name))
                nodes.add(sub);
            else
                getNestNode(sub, name, nodes);
        }
    }

    /**
     * 获取自身以及所有子节点
     *
     * @param element  - 需要解析的节点
     * @param elements - 按节点名称收集节点的Map
     * @return 自身以及所有子节点
     */
    Map<String, List<Element>> getAllElements(Element element,
                                              Map<String, List<Element>> elements) {
        String strNodeName = element.getName();

        // Groups the element and its descendants by name in preorder, for example <a><b/><b/></a>
        // gives a to [a] and b to [b, b]; the cast relies on every list in the map having been
        // created as an ArrayList here.
        if (elements.containsKey(strNodeName)) {
            ArrayList list = (ArrayList) elements.get(strNodeName);
            list.add(element);
        } else {
            ArrayList list = new ArrayList();
            list.add(element);
            elements.put(strNodeName, list);
        }

        Iterator iter = element.elementIterator();
        while (iter.hasNext()) {
            Element sub = (Element) iter.next();
            getAllElements(sub, elements);
        }

        return elements;
    }

    /**
     * 解析文件中的所有包含文件节点
     *
     * @param parentElements - 该文件中的所有节点
     */
    @SuppressWarnings("unchecked")
    void parseInclude(Map<String, List<Element>> parentElements) {
        // Each included file is loaded and its own includes and macros are expanded first; its
        // root's children are then spliced in place of the include node.
        List<Element> includeNodes = parentElements.get("include");
        if (includeNodes == null || includeNodes.size() == 0)
            return; // 解析结束
        for (Element includeNode : includeNodes) {

            String strFileName = includeNode.attributeValue("file");

            Element rootInNode = null;
            URL fileURL = resLoc.getResource(strFileName);

            try {
                SAXReader saxReader = new SAXReader();
                Document includeDoc = saxReader.read(fileURL);

                rootInNode = includeDoc.getRootElement();
                // 获取所有被包含的文件中的节点
                Map<String, List<Element>> allInElements = getAllElements(rootInNode);
                // 解析include节点
                parseInclude(allInElements);
                // 解析Macro 节点
                parseMacro(allInElements);
                //将被包含文件中的宏节点加入到主文件，供引用节点使用。
                if (parentElements.containsKey("macro") && allInElements.containsKey("macro")) {
                    // Included macros are merged into the parent's macro list only when the parent
                    // already has one, so a parent without macros gets none from its includes.
                    ArrayList macroNodes = (ArrayList) (parentElements.get("macro"));
                    macroNodes.addAll((ArrayList) (allInElements.get("macro")));
                }
            } catch (DocumentException e) {
                throw new RuntimeException(strFileName, e);
            }
            if (rootInNode == null)
                break;
            List replaceNode = rootInNode.elements();
            List list = includeNode.getParent().elements();
            replaceNodes(list, includeNode, replaceNode);

        }
    }

    /**
     * Edits the parent's live dom4j element list, so changes write through to the parent. Example:
     * [a, inc, b] with replacements [x, y] finds index 1, removing inc gives [a, b], and inserting
     * at 1 and 2 gives [a, x, y, b]; if inc was last, [a, inc] becomes [a] and x, y are appended.
     * Each replacement is cast to DefaultElement and cloned. Nothing happens when oriNode is not
     * in the list.
     */
    protected void replaceNodes(List list, Element oriNode, List replaceNodes) {


        // 获取该节点在父节点中的位置
        int index = list.indexOf(oriNode);
        if (index < 0)
            return;
        // 删除包含节点
        list.remove(index);

        // 将被包含文件的所有节点添加到父节点
        if (index >= list.size()) {
            for (Iterator iter = replaceNodes.iterator(); iter.hasNext(); ) {
                list.add(((DefaultElement) iter.next()).clone());
            }
        } else {
            for (Iterator iter = replaceNodes.iterator(); iter.hasNext(); ) {
                list.add(index++, ((DefaultElement) iter.next()).clone());
            }
        }
    }

    /**
     * 解析所有的Macro节点
     *
     * @param allInElements - 包含所有节点的Map
     */
    @SuppressWarnings("unchecked")
    void parseMacro(Map<String, List<Element>> allInElements) {

        List<Element> macroNodes = allInElements.get("macro");// 找到所有的Macro
        if (macroNodes == null || macroNodes.size() == 0)
            return;// 解析结束
        HashMap macroMap = new HashMap();// 创建Map缓存Macro节点的名称和子节点

        // Each macro's live list of children is stored before the macro is detached from its
        // parent, so quotes anywhere in the map can still use it.
        for (int i = 0; i < macroNodes.size(); i++) { // 读取Macro节点并从其父节点中移除
            Element macroNode = macroNodes.get(i);
            String strName = macroNode.attributeValue("name");
            List<Element> childNodes = macroNode.elements();
            macroMap.put(strName, childNodes);
            macroNode.getParent().remove(macroNode);
        }
        ArrayList quoteNodes = (ArrayList) (allInElements.get("quote"));

        if (quoteNodes == null || quoteNodes.size() == 0) return;

        // Quotes are replaced in the order they were collected; an unknown macro name raises
        // RuntimeException.
        for (int i = 0; i < quoteNodes.size(); i++) {
            Element quoteNode = (Element) quoteNodes.get(i);

            String strName = quoteNode.attributeValue("name");
            if (!macroMap.containsKey(strName))
                throw new RuntimeException("找不到macro定义:" + strName);
            List macroChilds = (List) macroMap.get(strName);

            List list = quoteNode.getParent().elements();

            replaceNodes(list, quoteNode, macroChilds);
        }
    }

    /**
     * Includes are expanded before quotes so that macros and quotes brought in by included files
     * are resolved along with the main file's; a macro from a file included directly under root
     * becomes a root child and can then be quoted.
     */
    void pretreat(Element rootNode) {
        replaceInclude(rootNode);
        replaceQuote(rootNode);
    } // pretreat()

    /* 从指定的文件中读取XML格式的配置,装载的XML将进行include和macro的预处理 */
    @SuppressWarnings("unchecked")
    public String loadXML(String file) {

        // External general entities are disabled, and DTD references are answered by
        // entityResolver; any read failure becomes a TdParseException carrying the URL and the
        // cause's message.
        URL url = resLoc.getResource(file);
        Element root;
        try {
            SAXReader reader = new SAXReader();
            reader.setEntityResolver(entityResolver);
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            root = reader.read(url).getRootElement();
        } catch (Exception e) {
            throw new TdParseException("装载资源失败" + url.toString() + "\n" + e.getMessage(), e);
        }
        pretreat(root);
        return root.getDocument().asXML();
    }


    /**
     * A system ID ending in ITF.dtd, CTL.dtd or ATR.dtd is served from the class path resource of
     * that name; any other returns null, which leaves resolution to the SAX parser's default. Each
     * call is logged at info level.
     */
    private static EntityResolver entityResolver = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws
                SAXException, IOException {
            String dtdFile = null;
            if (systemId.endsWith("ITF.dtd")) {
                dtdFile = "ITF.dtd";

            } else if (systemId.endsWith("CTL.dtd")) {
                dtdFile = "CTL.dtd";
            } else if (systemId.endsWith("ATR.dtd")) {
                dtdFile = "ATR.dtd";
            }
            Log.info("publicId=%s, systemId=%s, dtdFile=%s", publicId, systemId, dtdFile);
            if (dtdFile == null)
                return null;
            return new InputSource(getClass().getClassLoader().getResourceAsStream(dtdFile));
        }
    };

    public void setResLoc(ResourceLocator resLoc) {
        this.resLoc = resLoc;
    }
}
