/*
 * Collects Apache Commons Digester rules per element pattern through a fluent API and turns them
 * into a parser that builds objects from XML. Each rule method files a supplier under the pattern
 * last passed to pattern(), so pattern must be called first. build snapshots what was registered,
 * and each parse asks each supplier for a fresh Rule, since Digester rules hold per-parse state
 * and a reference to their digester. Parameters from withParam and withTextParam pile up until
 * callMethod takes them, and setNext, setTop and setRoot are placed relative to callMethod's rules
 * in the same pattern.
 */
package mirevel.parser;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.CallParamRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.FactoryCreateRule;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RulesBase;
import org.apache.commons.digester.SetNextRule;
import org.apache.commons.digester.SetPropertiesRule;
import org.apache.commons.digester.SetPropertyRule;
import org.apache.commons.digester.SetRootRule;
import org.apache.commons.digester.SetTopRule;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;

import mirevel.IParser;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.dsl.injector.DynObjectInjector;

/**
 * 基于commons-digester的解析器构造器: pattern(p)之后的调用都为该pattern登记规则.
 * 每次解析新建Digester并重新生成规则.
 */
public class DigestParserBuilder {
	/** 每个pattern的规则(按登记顺序) */
	private final ListMultimap<String, Supplier<Rule>> rules = MultimapBuilder.linkedHashKeys().arrayListValues().build();
	/** callMethod登记的规则: setNext/setTop/setRoot排在它们之前, 使对象在挂到父对象前已调用完毕 */
	private final Set<Supplier<Rule>> calls = Sets.newIdentityHashSet();
	/** addRule登记的规则: 与元素匹配的其它规则一同触发, 确切的pattern不会使以*开头的pattern的规则失效 */
	private final ListMultimap<String, Rule> extras = MultimapBuilder.linkedHashKeys().arrayListValues().build();
	/**
	 * Pending parameter rules and their types, gathered for the next callMethod and replaced by
	 * new lists once it takes them.
	 */
	private List<Supplier<Rule>> params = Lists.newArrayList();
	private List<Class<?>> paramTypes = Lists.newArrayList();
	private String pattern;
	private EntityResolver entityResolver;

	public DigestParserBuilder pattern(String p) {
		this.pattern = p;
		return this;
	}

	private DigestParserBuilder add(Supplier<Rule> r) {
		rules.put(pattern, r);
		return this;
	}

	private DigestParserBuilder link(Supplier<Rule> r) {
		// Inserts r just before this pattern's first callMethod rule, or appends it if there is
		// none: [create, call, param0] becomes [create, setNext, call, param0]. Digester fires
		// end() in reverse order, so the earlier setNext runs after the call rule has invoked its
		// method.
		List<Supplier<Rule>> l = rules.get(pattern);
		int i = 0;
		while (i < l.size() && !calls.contains(l.get(i)))
			i++;
		l.add(i, r);
		return this;
	}

	public DigestParserBuilder addRule(final Rule rule) {
		// The same Rule instance is kept and reused by every parse; the parser binds it to each
		// new Digester.
		extras.put(pattern, rule);
		return this;
	}

	public DigestParserBuilder objectCreate(String className) {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new ObjectCreateRule(className);
			}
		});
	}

	public DigestParserBuilder objectCreate(Class<?> c) {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new ObjectCreateRule(c);
			}
		});
	}

	public DigestParserBuilder objectCreateAndSet(String className) {
		return objectCreate(className).setProperties();
	}

	/** 类名取自属性attr, 新对象的@Inject字段从Context.getPrototype()注入 */
	public DigestParserBuilder objectCreateFromAttr(String attr) {
		// The class comes from attribute attr, with no default class.
		add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new ObjectCreateRule((String) null, attr);
			}
		});
		// Registered after the create rule, so its begin runs once the new object is on top of the
		// stack; without a prototype in Context the object is left as created.
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new Rule() {
					@Override
					public void begin(String namespace, String name, Attributes attributes) {
						DynObject p = Context.getPrototype();
						if (p != null)
							new DynObjectInjector(p).inject(digester.peek());
					}
				};
			}
		});
	}

	public DigestParserBuilder factoryCreate(final ObjectCreationFactory factory) {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				// The factory instance is shared by every parse and is pointed at the current
				// digester each time the rule is attached to one.
				return new FactoryCreateRule(factory) {
					@Override
					public void setDigester(Digester d) {
						super.setDigester(d);
						factory.setDigester(d);
					}
				};
			}
		});
	}

	public DigestParserBuilder setProperties() {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new SetPropertiesRule();
			}
		});
	}

	/** 以属性nameAttr的值为属性名, valueAttr的值为属性值设置栈顶对象 */
	public DigestParserBuilder setProperty(String nameAttr, String valueAttr) {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new SetPropertyRule(nameAttr, valueAttr);
			}
		});
	}

	public DigestParserBuilder setNext(String method) {
		return link(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new SetNextRule(method);
			}
		});
	}

	public DigestParserBuilder setTop(String method) {
		return link(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new SetTopRule(method);
			}
		});
	}

	public DigestParserBuilder setRoot(String method) {
		return link(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new SetRootRule(method);
			}
		});
	}

	public DigestParserBuilder withParam(String attr, Class<?> type) {
		// The index is the position among pending parameters, so the first withParam after a
		// callMethod fills slot 0.
		final int i = params.size();
		params.add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new CallParamRule(i, attr);
			}
		});
		paramTypes.add(type);
		return this;
	}

	public DigestParserBuilder withTextParam() {
		final int i = params.size();
		params.add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new CallParamRule(i);
			}
		});
		paramTypes.add(String.class);
		return this;
	}

	/** 在元素结束时以withParam/withTextParam登记的参数调用栈顶对象的方法, 无参数时调用无参方法 */
	public DigestParserBuilder callMethod(String method) {
		// Types are copied now, so later withParam calls do not change this call's signature.
		final Class<?>[] types = paramTypes.toArray(new Class<?>[0]);
		Supplier<Rule> call = new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new CallMethodRule(method, types.length, types);
			}
		};
		// Marked so that link can find it and place setNext, setTop and setRoot rules ahead of it.
		calls.add(call);
		add(call);
		// Parameter rules go after the call rule, because CallMethodRule's begin prepares the
		// parameter array that each CallParamRule then fills.
		for (Supplier<Rule> p : params)
			add(p);
		params = Lists.newArrayList();
		paramTypes = Lists.newArrayList();
		return this;
	}

	/** 本pattern创建的对象同时压入名为c.getName()的栈 */
	public DigestParserBuilder contextStack(final Class<?> c) {
		// Must follow the rule that creates the object, since begin copies whatever is on top of
		// the main stack onto the stack named after c; end pops it, so the named stack follows
		// element nesting.
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new Rule() {
					@Override
					public void begin(String namespace, String name, Attributes attributes) {
						digester.push(c.getName(), digester.peek());
					}

					@Override
					public void end(String namespace, String name) {
						digester.pop(c.getName());
					}
				};
			}
		});
	}

	/** 以c.getName()栈中位于本对象之下的容器(若有)为参数调用本对象的方法 */
	public DigestParserBuilder contextSetTop(final Class<?> c, final String method) {
		return add(new Supplier<Rule>() {
			@Override
			public Rule get() {
				return new Rule() {
					@Override
					public void begin(String namespace, String name, Attributes attributes) throws Exception {
						Object parent;
						try {
							// Index 1 skips the top entry, which is this object when contextStack
							// for the same class has already run; with no enclosing entry the
							// method is not called.
							parent = digester.peek(c.getName(), 1);
						} catch (EmptyStackException e) {
							return;
						}
						// MethodUtils looks for a method of that name that accepts the parent's
						// type.
						MethodUtils.invokeMethod(digester.peek(), method, parent);
					}
				};
			}
		});
	}

	public DigestParserBuilder config(ParserConfig config) {
		config.config(this);
		return this;
	}

	public DigestParserBuilder setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
		return this;
	}

	public <T> IParser<T> build() {
		return build(null);
	}

	public <T> IParser<T> build(final ClassLoader loader) {
		// Copies taken here keep later builder calls from changing a parser that is already built.
		final ImmutableListMultimap<String, Supplier<Rule>> rs = ImmutableListMultimap.copyOf(rules);
		final ImmutableListMultimap<String, Rule> xs = ImmutableListMultimap.copyOf(extras);
		final EntityResolver resolver = entityResolver;
		return new IParser<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T parse(InputStream in) throws Exception {
				Digester d = new Digester();
				// Extra rules are shared across parses, so they are bound to each new Digester
				// before use.
				for (Rule r : xs.values())
					r.setDigester(d);
				d.setRules(new RulesBase() {
					@Override
					public List<Rule> match(String ns, String path) {
						List<Rule> l = Lists.newArrayList(super.match(ns, path));
						for (Map.Entry<String, Rule> e : xs.entries())
							if (e.getKey().equals(path) || e.getKey().startsWith("*/") && ("/" + path).endsWith(e.getKey().substring(1)))
								l.add(e.getValue());
						return l;
					}
				});
				d.setValidating(false);
				if (loader != null)
					d.setClassLoader(loader);
				if (resolver != null)
					d.setEntityResolver(resolver);
				// Each supplier is asked here, once per parse, for a new Rule, which is added
				// under its pattern in registration order.
				for (Map.Entry<String, Supplier<Rule>> e : rs.entries())
					d.addRule(e.getKey(), e.getValue().get());
				// Returns the root object from Digester, cast unchecked to T.
				return (T) d.parse(in);
			}
		};
	}
}
