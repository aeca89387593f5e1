/*
 * Callback contract: an implementation registers its parsing rules on the given
 * DigestParserBuilder.
 */
package mirevel.parser;

/** 向DigestParserBuilder登记一组解析规则 */
public interface ParserConfig {
	void config(DigestParserBuilder builder);
}
