/*
 * Keeps the message's XML tree (ETF) in the shared Context under Element.class and offers static
 * helpers that read and write children of whichever element peek currently returns. On push, the
 * element's name and every descendant's name are upper-cased, and each accessor upper-cases its
 * key, so lookups ignore case as long as nodes enter through push or addNode. Callers nest work on
 * a child by pushing it and must pop afterwards to restore the previous current element; with and
 * insert2Etf do this in a finally block so the stack stays balanced when the work throws.
 */
package mirevel.engine.context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.exception.TdETFException;
import mirevel.expr.ElementUtil;
import mirevel.util.ElementUtilX;

public class Etf {
    /**
     * Parses the text and pushes its root element; a parse failure is rethrown as TdETFException
     * carrying the offending text.
     */
    public static void push(String etf) {
        try {
            Element node = DocumentHelper.parseText(etf).getRootElement();
            push(node);
        } catch (DocumentException e) {
            throw new TdETFException(etf, e);
        }
    }

    /**
     * The root is renamed here and the descendants by name2UpperCase; attribute names and text are
     * left as they are.
     */
    public static void push(Element etf) {
        etf.setName(etf.getName().toUpperCase());
        name2UpperCase(etf);
        Context.pushInstance(Element.class, etf);
    }

    /**
     * Depth-first renaming of all descendants; an element with no children is the base case.
     */
    private static void name2UpperCase(Element etf) {
        List es = etf.elements();
        if (es.size() == 0)
            return;
        for (Iterator each = es.iterator(); each.hasNext(); ) {
            Element elem = (Element) each.next();
            elem.setName(elem.getName().toUpperCase());
            name2UpperCase(elem);
        }
    }

    public static Element pop() {
        return Context.popInstance(Element.class);
    }

    public static Element peek() {
        return Context.peekInstance(Element.class);
    }

    /**
     * Makes t the current element only while r runs; pop in finally restores the previous one even
     * if r throws.
     */
    public static void with(Element t, Runnable r) {
        push(t);
        try {
            r.run();
        } finally {
            pop();
        }
    }

    public static void setChildValue(String key, String value) {
        Element node = peek();
        ElementUtil.setChildValue(node, key.toUpperCase(), value);
    }

    public static void setChildValue(String key, String attr, String value) {
        Element node = peek();
        ElementUtilX.setChildAttr(node, key.toUpperCase(), attr, value);
    }

    /**
     * Returns the first child with the upper-cased name, or appends a new empty one when none
     * exists, so repeated calls reuse the same node.
     */
    public static Element createIfNull(String nodNam) {
        Element node = peek().element(nodNam.toUpperCase());
        return node == null ? addNode(nodNam.toUpperCase()) : node;
    }

    @Deprecated
    public static Element getNode(String nodNam) {
        Element node = peek().element(nodNam.toUpperCase());
        return node == null ? addNode(nodNam.toUpperCase()) : node;
    }


    public static String getChildValue(String key) {
        Element node = peek();
        return ElementUtil.getChildValue(node, key.toUpperCase());
    }


    public static String getChildAttr(String key, String attr) {
        Element node = peek();
        return ElementUtilX.getChildAttr(node, key.toUpperCase(), attr);
    }

    public static void deleteChild(String key) {
        Element node = peek();
        ElementUtil.deleteChild(node, key.toUpperCase());
    }

    /**
     * Returns every child with the upper-cased name, in document order.
     */
    public static List childs(String key) {
        Element node = peek();
        return node.elements(key.toUpperCase());
    }

    public static String dumpETF() {
        return peek().asXML();
    }

    public static Element addNode(String name) {
        return ElementUtil.addNode(peek(), name.toUpperCase());
    }

    /**
     * Each entry becomes a child of the current element via String.valueOf, so a null key or value
     * is written as the text "null".
     */
    public static void insert2Etf(Map queryRec) {
        Entry recEntry = null;
        Iterator recIt = queryRec.entrySet().iterator();
        while (recIt.hasNext()) {
            recEntry = (Entry) recIt.next();
            setChildValue(String.valueOf(recEntry.getKey()), String.valueOf(recEntry.getValue()));
        }
    }

    /**
     * For each map, appends a new child tagged class="array", makes it current while the map's
     * entries are written into it, then pops back; an empty list adds nothing.
     */
    public static void insert2Etf(String node, List<Map> ls) {
        for (Map m : ls) {
            Element c = addNode(node.toUpperCase());
            c.addAttribute("class", "array");
            push(c);
            try {

                insert2Etf(m);
            } finally {
                pop();
            }
        }
    }

}
