/*
 * Compiles an expression string once into a tree of N nodes by recursive descent, then evaluates
 * that tree against a dom4j Element as often as needed. The constructor drives parsing: bin climbs
 * the precedence rows of OPS, unary and primary build the leaves, and pos is the shared cursor
 * that each parse method moves forward through eat. Evaluation walks the tree, and calc, num, fit,
 * str and truth do the loose typing: numeric text compares as numbers, and integral results come
 * back as Long.
 */
package mirevel.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

import mirevel.engine.context.Var;
import mirevel.expr.functions.TdExprException;

/**
 * 编译后的表达式(递归下降解析),toString()为表达式原文。
 * <p>
 * 文法: 字面量(整数、小数、'text'、"text"、true、false、null), $(key), 函数 childs(name),
 * ( ), ! 与单目-, * / %, + -, &lt; &lt;= &gt; &gt;=, == !=, &amp;&amp; ||
 */
public class TdExpr {
    /**
     * Compiled node for each literal, reference, operator or function call; ev computes its value
     * for the given element, which only references and childs() actually read.
     */
    interface N {
        Object ev(Element e);
    }

    /** $(key): '#name'为临时变量,否则为当前节点的子元素,可以赋值 */
    static final class Ref implements N {
        final String key;

        Ref(String key) {
            this.key = key;
        }

        @Override
        public Object ev(Element e) {
            // A leading # selects a variable named by the rest of the key, so $(#n) reads n; any
            // other key is looked up as a child of e with the key upper-cased, so $(name) and
            // $(NAME) read the same child.
            return key.startsWith("#") ? Var.getVariable(key.substring(1))
                    : ElementUtil.getChildValue(e, key.toUpperCase());
        }

        /**
         * Writes follow the same split as ev; a child value is written as text through str, so a
         * BigDecimal is stored in plain notation.
         */
        void set(Element e, Object v) {
            if (key.startsWith("#"))
                Var.setVariable(key.substring(1), v);
            else
                ElementUtil.setChildValue(e, key.toUpperCase(), str(v));
        }
    }

    /**
     * Binary operators from lowest to highest precedence, one row per level. Within a row the
     * longer token must come first: otherwise eat("<") would take the first character of "<=" and
     * leave "=" to fail as an unrecognised character.
     */
    private static final String[][] OPS = { { "||" }, { "&&" }, { "==", "!=" }, { "<=", ">=", "<", ">" },
            { "+", "-" }, { "*", "/", "%" } };

    /**
     * Original text, returned by toString and quoted in assign's error message.
     */
    private final String src;
    /**
     * Parse cursor into src, advanced only while the constructor runs and read by err for the
     * error position.
     */
    private int pos;
    private final N root;

    private TdExpr(String src) {
        this.src = src;
        // The whole text must be used: after the top-level expression only whitespace may remain,
        // so "1 2" fails at character 3.
        root = bin(0);
        if (!eat(""))
            throw err("有多余的字符");
    }

    /** 解析表达式,出错时抛出TdExprException */
    public static Object parseExp(String exp) {
        // Null or whitespace-only text is rejected before parsing; the value returned is the
        // compiled TdExpr, whose toString gives back exp.
        if (exp == null || exp.trim().isEmpty())
            throw new TdExprException("表达式为空");
        return new TdExpr(exp);
    }

    Object eval(Element e) {
        // Each call evaluates the whole tree again, so references and childs() see e's current
        // content.
        return root.ev(e);
    }

    void assign(Element e, Object v) {
        // Only an expression that is a single reference can be assigned. Parentheses around it
        // keep it assignable, because primary returns the inner node itself; "$(a)+1" is rejected.
        if (!(root instanceof Ref))
            throw new TdExprException(String.format("表达式[%s]不能赋值", src));
        ((Ref) root).set(e, v);
    }

    @Override
    public String toString() {
        return src;
    }

    // ---------- 解析 ----------

    /** 跳过空白后若紧接着是t则吃掉它;eat("")表示已到结尾 */
    private boolean eat(String t) {
        // Whitespace is skipped even when the match fails, so after a false return pos already
        // sits on the next significant character, which primary relies on when it reads
        // src.charAt(pos).
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
            pos++;
        if (t.isEmpty())
            return pos == src.length();
        if (!src.startsWith(t, pos))
            return false;
        pos += t.length();
        return true;
    }

    private void expect(String t) {
        if (!eat(t))
            throw err("缺少" + t);
    }

    private TdExprException err(String msg) {
        // Reports the cursor as a 1-based position, so pos 0 is character 1.
        return new TdExprException(String.format("第%d个字符处%s", pos + 1, msg));
    }

    /**
     * Parses one precedence level: operands come from the next level up and the loop folds
     * operators left to right, so 8-3-2 becomes (8-3)-2 = 3. For 1+2*3 the + level asks the *
     * level for its right side, which takes 2*3 whole.
     */
    private N bin(int level) {
        if (level == OPS.length)
            return unary();
        N l = bin(level + 1);
        next: while (true) {
            for (String op : OPS[level]) {
                if (eat(op)) {
                    l = op(op, l, bin(level + 1));
                    // Restarts the scan over this row's operators, so a chain such as a+b-c keeps
                    // folding into l.
                    continue next;
                }
            }
            return l;
        }
    }

    private static N op(String op, N a, N b) {
        // || and && use Java's short-circuit operators, so the right operand is not evaluated once
        // the left decides, and the result is a Boolean.
        if (op.equals("||"))
            return new N() {
                @Override
                public Object ev(Element e) {
                    return truth(a.ev(e)) || truth(b.ev(e));
                }
            };
        if (op.equals("&&"))
            return new N() {
                @Override
                public Object ev(Element e) {
                    return truth(a.ev(e)) && truth(b.ev(e));
                }
            };
        // Every other operator evaluates both sides first and leaves the typing to calc.
        return new N() {
            @Override
            public Object ev(Element e) {
                return calc(op, a.ev(e), b.ev(e));
            }
        };
    }

    private N unary() {
        // Prefix operators nest by recursion, so !!x and --1 both parse.
        if (eat("!")) {
            N a = unary();
            return new N() {
                @Override
                public Object ev(Element e) {
                    return !truth(a.ev(e));
                }
            };
        }
        if (eat("-")) {
            N a = unary();
            return new N() {
                @Override
                public Object ev(Element e) {
                    // Negation needs a number and goes back through fit, so -(2.5) yields
                    // BigDecimal -2.5 and -3 yields Long -3.
                    return fit(number(a.ev(e)).negate());
                }
            };
        }
        return primary();
    }

    private N primary() {
        // The key is everything up to the next ), trimmed, so a key cannot itself contain ).
        if (eat("$(")) {
            int end = src.indexOf(')', pos);
            if (end < 0)
                throw err("缺少)");
            String key = src.substring(pos, end).trim();
            if (key.isEmpty())
                throw err("变量名为空");
            pos = end + 1;
            return new Ref(key);
        }
        if (eat("(")) {
            N n = bin(0);
            expect(")");
            return n;
        }
        // Reaching the end where an operand is expected, as in "1+", is reported here.
        if (eat(""))
            throw err("表达式不完整");
        char c = src.charAt(pos);
        int start = pos;
        // Quoted text runs to the next matching quote and has no escape sequences; either quote
        // style can hold the other, as in "it's".
        if (c == '\'' || c == '"') {
            int end = src.indexOf(c, pos + 1);
            if (end < 0)
                throw err("字符串缺少结束引号");
            String s = src.substring(pos + 1, end);
            pos = end + 1;
            return new N() {
                @Override
                public Object ev(Element e) {
                    return s;
                }
            };
        }
        // A number is digits with an optional fraction; it has no sign or exponent, because a
        // leading - is taken by unary.
        if (Character.isDigit(c)) {
            skipDigits();
            if (pos < src.length() && src.charAt(pos) == '.') {
                pos++;
                skipDigits();
            }
            // The constant is converted once at parse time: 12 and 12.0 become Long 12, while 1.5
            // stays a BigDecimal.
            Object v = fit(new BigDecimal(src.substring(start, pos)));
            return new N() {
                @Override
                public Object ev(Element e) {
                    return v;
                }
            };
        }
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos)))
                pos++;
            String name = src.substring(start, pos);
            // A name followed by ( is a function call; otherwise only the three keyword literals
            // are accepted.
            if (eat("("))
                return func(name);
            switch (name) {
            case "true":
                return new N() {
                    @Override
                    public Object ev(Element e) {
                        return Boolean.TRUE;
                    }
                };
            case "false":
                return new N() {
                    @Override
                    public Object ev(Element e) {
                        return Boolean.FALSE;
                    }
                };
            case "null":
                return new N() {
                    @Override
                    public Object ev(Element e) {
                        return null;
                    }
                };
            }
            throw err("未知的标识符" + name);
        }
        throw err("不能识别的字符" + c);
    }

    private void skipDigits() {
        while (pos < src.length() && Character.isDigit(src.charAt(pos)))
            pos++;
    }

    private N func(String name) {
        List<N> args = new ArrayList<>();
        // A closing parenthesis right away means no arguments; otherwise the arguments are full
        // expressions separated by commas.
        if (!eat(")")) {
            do
                args.add(bin(0));
            while (eat(","));
            expect(")");
        }
        // childs with exactly one argument is the only function: its argument is read as text and
        // upper-cased, and the result is e's list of child elements with that name.
        if (name.equals("childs") && args.size() == 1) {
            N a = args.get(0);
            return new N() {
                @Override
                public Object ev(Element e) {
                    return e.elements(text(a.ev(e)).toUpperCase());
                }
            };
        }
        throw err(String.format("未知的函数%s(%d个参数)", name, args.size()));
    }

    // ---------- 取值 ----------

    static Object calc(String op, Object x, Object y) {
        // Operands count as numbers only when both parse through num, so "01" == 1 is true, while
        // "a" == "A" compares the text and is false. Non-numeric equality goes through str, under
        // which null equals only null.
        BigDecimal m = num(x), n = num(y);
        boolean numeric = m != null && n != null;
        switch (op) {
        case "==":
            return numeric ? m.compareTo(n) == 0 : Objects.equals(str(x), str(y));
        case "!=":
            return numeric ? m.compareTo(n) != 0 : !Objects.equals(str(x), str(y));
        case "<":
            return cmp(numeric, x, y, m, n) < 0;
        case "<=":
            return cmp(numeric, x, y, m, n) <= 0;
        case ">":
            return cmp(numeric, x, y, m, n) > 0;
        case ">=":
            return cmp(numeric, x, y, m, n) >= 0;
        case "+":
            // For + a non-number on either side means concatenation with null read as empty, so 1
            // + "x" gives "1x".
            if (!numeric)
                return text(x) + text(y);
        }
        // The remaining arithmetic operators need numbers on both sides.
        if (!numeric)
            throw new TdExprException(String.format("[%s] %s [%s] 不是数值运算", x, op, y));
        switch (op) {
        case "+":
            return fit(m.add(n));
        case "-":
            return fit(m.subtract(n));
        case "*":
            return fit(m.multiply(n));
        case "/":
            // Division rounds to the 16 significant digits of DECIMAL64, so 1/3 gives
            // 0.3333333333333333, while 6/3 comes back as Long 2.
            return fit(m.divide(n, MathContext.DECIMAL64));
        default:
            // Of the operators op passes here, only % reaches the default branch.
            return fit(m.remainder(n));
        }
    }

    private static int cmp(boolean numeric, Object x, Object y, BigDecimal m, BigDecimal n) {
        // Text comparison is by char value, so "10" is less than "9" as text but not as numbers; a
        // number set against non-numeric text is compared as text.
        return numeric ? m.compareTo(n) : text(x).compareTo(text(y));
    }

    /** 数值或数字文本转为BigDecimal,否则为null */
    static BigDecimal num(Object v) {
        // Booleans are excluded, so true never counts as a number; any other value is tried
        // through its text form, including an Element's text.
        if (v == null || v instanceof Boolean)
            return null;
        try {
            return new BigDecimal(str(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static BigDecimal number(Object v) {
        BigDecimal n = num(v);
        if (n == null)
            throw new TdExprException(String.format("[%s]不是数值", v));
        return n;
    }

    /** 整数值用Long,否则保留BigDecimal */
    static Object fit(BigDecimal d) {
        try {
            // longValueExact fails on a non-zero fraction or on a value outside the long range,
            // and then the BigDecimal is kept; 2.50 stays 2.50 but 4.00 becomes 4.
            return d.longValueExact();
        } catch (ArithmeticException e) {
            return d;
        }
    }

    /** 节点(如childs()的元素)取其文本 */
    static String str(Object v) {
        // toPlainString keeps BigDecimals out of exponent notation when they are compared as text
        // or written to a child.
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                : v instanceof Element ? ((Element) v).getText() : String.valueOf(v);
    }

    private static String text(Object v) {
        // Reads null as empty text for concatenation, text comparison and truth.
        return v == null ? "" : str(v);
    }

    /**
     * A Boolean counts as itself; blank text or "false" in any case is false; "true" is true;
     * numeric text is true when non-zero; anything else throws. So null and "0" are false, and
     * "yes" is an error.
     */
    static boolean truth(Object v) {
        if (v instanceof Boolean)
            return (Boolean) v;
        String s = text(v).trim();
        if (s.isEmpty() || s.equalsIgnoreCase("false"))
            return false;
        if (s.equalsIgnoreCase("true"))
            return true;
        BigDecimal n = num(s);
        if (n == null)
            throw new TdExprException(String.format("[%s]不能转换为boolean", v));
        return n.signum() != 0;
    }
}
