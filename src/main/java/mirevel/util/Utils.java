/*
 * Builds a dom4j visitor that replaces ${name} placeholders in each attribute value it visits,
 * using a lookup function.
 */
package mirevel.util;

import com.google.common.base.Function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;

public class Utils {
    /**
     * Group 1 is the text between ${ and }, e.g. ${HOME}/x yields HOME.
     */
    private static final Pattern PARAM = Pattern.compile("\\$\\{([^}]+)\\}");

    /** 把属性值中的${name}换成params(name), 为null时保持原样 */
    public static Visitor expandParams(final Function<String, String> params) {
        return new VisitorSupport() {
            @Override
            public void visit(Attribute attr) {
                Matcher m = PARAM.matcher(attr.getValue());
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String v = params.apply(m.group(1));
                    // quoteReplacement keeps $ and \ in values literal; a name the lookup returns
                    // null for keeps its placeholder text.
                    m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
                }
                m.appendTail(sb);
                // Each visited attribute is written back, even when it held no placeholder.
                attr.setValue(sb.toString());
            }
        };
    }
}
