/*
 * Lets a container element define named blocks of actions (macros) and lets quote elements run
 * them. MacroParserConfig gives each matching container element its own MacroContainer on a named
 * Digester stack and sets it on the object at the top. Each macro registers itself in that
 * container through setParent. At its end, each quote looks up its macro by name in the innermost
 * container. Only macros already registered in that container are found. MacroWriter writes
 * containers, macros and quotes back as XML.
 */
package mirevel.engine.tags.action;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

import mirevel.ToXML;
import mirevel.annotations.Tag;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;
import mirevel.engine.tags.control.TdReturnException;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class MacroSupport {

	static public class Macro extends ContainerAction {
		private String name;
		private String desc;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		@Override
		public void run() {
			try {
				runChilds();
			} catch (TdReturnException e) {
				Log.info("执行  [return]");
			} catch (RuntimeException e) {
				Log.error(e, "执行process出错!");
				throw e; // re-throw
			}
		}

		/**
		 * The parent must carry a MacroContainer set by the container rule; otherwise an error is
		 * recorded and the macro is not registered.
		 */
		public void setParent(HasProperties parent) {
			MacroContainer container = parent.getInstance(MacroContainer.class);
			if (container == null) {
				Err.addError("父节点不能包含macro子节点!%s", parent.toString());
			} else {
				container.addMacro(this);
			}
		}

		@Override
		public String toString() {
			return "Macro [" + name + "]";
		}
	}

	static public class Quote implements Runnable {
		String name;
		Macro macro;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Macro getMacro() {
			return macro;
		}

		public void setMacro(Macro macro) {
			this.macro = macro;
		}

		@Override
		public void run() {
			Log.info("开始调用Macro %s", name);
			macro.run();
			Log.info("成功调用Macro %s", name);
		}
	}

	static public class MacroContainer {
		/**
		 * A linked map keeps definition order, which MacroWriter writes out.
		 */
		final Map<String, Macro> macros = Maps.newLinkedHashMap();

		public Macro getMacro(String name) {
			return macros.get(name);
		}

		public void addMacro(Macro macro) {
			// The first definition of a name wins; later ones are reported and dropped.
			if (macros.containsKey(macro.name)) {
				Err.addError("macro[%s]重复定义!忽略", macro.name);
				return;
			}
			macros.put(macro.name, macro);
		}

		public Map<String, Macro> getMacros() {
			return macros;
		}
	}

	public static class MacroParserConfig implements ParserConfig {

		private final String[] containerPatterns;

		public MacroParserConfig(String... containerPatterns) {
			this.containerPatterns = containerPatterns;
		}

		public void config(DigestParserBuilder b) {
			Rule rule = new Rule() {

				@Override
				public void begin(String namespace, String name, Attributes attributes) throws Exception {
					// Each container element gets a new container on the named stack, so nested
					// containers shadow outer ones until end pops them.
					MacroContainer container = new MacroContainer();
					digester.push(MacroContainer.class.getName(), container);
					// set instance
					HasProperties p = (HasProperties) digester.peek(); // peek
																		// container
					p.setInstance(MacroContainer.class, container);
				}

				@Override
				public void end(String namespace, String name) throws Exception {
					digester.pop(MacroContainer.class.getName());
				}
			};
			for (String p : containerPatterns) {
				b.pattern(p).addRule(rule);
			}

			// Attributes are set on the new Macro, then setParent is called with the object
			// beneath it.
			b.pattern("*/macro").objectCreate(Macro.class).
					setProperties().
					setTop("setParent");

			// The lookup rule runs at the quote's end, then addChild attaches the quote to its
			// parent.
			b.pattern("*/quote").objectCreate(Quote.class).
					setProperties().
					addRule(new Rule() {

						@Override
						public void end(String namespace, String name) throws Exception {
							// peek with the name reads the innermost container; a macro defined
							// later in the document is not yet registered.
							MacroContainer container = (MacroContainer) digester.peek(MacroContainer.class.getName());
							Quote quote = (Quote) digester.peek();
							Macro macro = container.getMacro(quote.name);
							if (macro != null) {
								quote.setMacro(macro);
							} else {
								Err.addError("没有找到Macro定义:%s", quote.name);
							}
						}
					}).
					setNext("addChild");
		}
	}

	public static class MacroWriter {
		public void toXml(MacroContainer mc) {
			ToXML.WRITEALL(mc.macros.values());
		}

		@Tag("macro")
		public void toXml(Macro macro) {
			ToXML.ATTR("name", macro.name);
			ToXML.ATTR("desc", macro.desc);
			ToXML.WRITEALL(macro.getChilds());
		}

		@Tag("quote")
		public void toXml(Quote q) {
			ToXML.ATTR("name", q.name);
		}

	}

}
