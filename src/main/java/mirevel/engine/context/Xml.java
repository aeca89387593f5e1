/*
 * Stack of XML source elements kept in Context as a stack of Source stacks. begin pushes a new
 * empty Source and end pops the whole Source. push adds to the innermost Source, and peek reads
 * its top element.
 */
package mirevel.engine.context;

import java.util.Stack;

import org.dom4j.Element;

import mirevel.context.Context;

/**
 * unpack的XML来源,保存在自己的栈上(不是ETF栈)
 */
public class Xml {
    static class Source extends Stack<Element> {
    }

    public static void begin() {
        Context.pushInstance(Source.class, new Source());
    }

    public static void push(Element e) {
        // Expects a prior begin, since it pushes onto whatever Source is innermost.
        Context.peekInstance(Source.class).push(e);
    }

    /** 当前的XML来源节点,没有时为null */
    public static Element peek() {
        Source s = Context.peekInstance(Source.class);
        // Null both with no Source and with an empty one.
        return s == null || s.isEmpty() ? null : s.peek();
    }

    public static void end() {
        Context.popInstance(Source.class);
    }
}
