/*
 * Defines digester-style XML parsers for package, channel, interface and control descriptors and
 * hooks them into plugin configuration. Each builder maps element patterns to the objects it
 * creates and the methods it calls on them. The channel, interface and control builders resolve
 * every external entity to a fixed DTD loaded from the classpath, whatever the public or system
 * id. The annotated methods register the package parser before configuration, declare the
 * listener, connector and interceptor extension points, and publish the collected classes on the
 * prototype afterwards.
 */
package mirevel.engine;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import mirevel.IParser;
import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.dsl.parser.SimpleTextNode;
import mirevel.engine.parser.CTLParserConfig;
import mirevel.engine.parser.ITFParserConfig;
import mirevel.engine.tags.container.ObjectDeclare;
import mirevel.engine.tags.container.PackageDeclare;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.parser.DigestParserBuilder;

public class TpelModule {
	/**
	 * Built once and shared. Both importfunction/package and paralist/para elements call
	 * addPackage with their name and value attributes.
	 */
	public static final IParser packageParser = new DigestParserBuilder()
			.pattern("package")
			.objectCreateAndSet("mirevel.engine.tags.container.PackageDeclare")
			.pattern("*/importlib")
			.objectCreateAndSet("mirevel.engine.tags.container.ImportLib")
			.setNext("addImportLib")
			.pattern("*/importlib/lib")
			.withParam("name", String.class).callMethod("addLib")
			.pattern("*/importfunction/package")
			.withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPackage")
			.pattern("*/paralist/para").withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPackage")
			.config(new CTLParserConfig())
			.config(new ITFParserConfig())
			.build();
	/**
	 * Returns a fresh, unbuilt builder on each call, so callers can add patterns before calling
	 * build. The result is the ChannelDeclare that StandardChannel.load consumes.
	 */
	public static final DigestParserBuilder channelParserBuilder()
	{
		return new DigestParserBuilder()
			.setEntityResolver(new EntityResolver() {
				// Ignores publicId and systemId and always supplies ATR.dtd.
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {
					return new InputSource(getClass().getClassLoader().getResourceAsStream(
							"ATR.dtd"));
				}
			})
			.pattern("channel")
			.objectCreateAndSet("mirevel.engine.tags.container.ChannelDeclare")
			.pattern("channel/listener")
			.objectCreateAndSet("mirevel.engine.tags.container.ListenerConnectorDeclare")
			.withParam("class", String.class).callMethod("setClassName")
			.setNext("addListenerDeclare")
			.pattern("channel/listener/para")
			.withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPara")
			.pattern("channel/connector")
			.objectCreateAndSet("mirevel.engine.tags.container.ListenerConnectorDeclare")
			.withParam("class", String.class).callMethod("setClassName")
			.setNext("addConnectorDeclare")
			.pattern("channel/connector/para")
			.withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPara")
			.pattern("*/interceptor")
			.objectCreate(ObjectDeclare.class)
			.withParam("class", String.class)
			.callMethod("setClassName")
			.setNext("addInterceptor")
			.pattern("*/interceptor/para")
			.withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPara")
			.pattern("channel/listener/unpack")
			.objectCreateAndSet("mirevel.engine.tags.Unpack")
			.callMethod("loadAfter")
			.setNext("setUnpack")
			.pattern("channel/listener/pack")
			.objectCreateAndSet("mirevel.engine.tags.Pack")
			.callMethod("loadAfter")
			.setNext("setPack")
			.pattern("channel/connector/unpack")
			.objectCreateAndSet("mirevel.engine.tags.Unpack")
			.callMethod("loadAfter")
			.setNext("setUnpack")
			.pattern("channel/connector/pack")
			.objectCreateAndSet("mirevel.engine.tags.Pack")
			.callMethod("loadAfter")
			.setNext("setPack")
			.pattern("*/callconnector")
			.objectCreateAndSet("mirevel.engine.tags.container.CallConnector")
			.setRoot("addCallConnector")
			.setNext("addChild")
			.config(new CTLParserConfig())
			.config(new ITFParserConfig())
			;
	}
	/**
	 * Builds ITFChannel roots whose transaction children are added through addTransaction, with
	 * attributes copied by setProperties.
	 */
	public static final DigestParserBuilder itfParserBuilder(){
		return new DigestParserBuilder()
			.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {
					// Always supplies ITF.dtd regardless of the requested entity.
					return new InputSource(getClass().getClassLoader().getResourceAsStream(
							"ITF.dtd"));
				}
			})
			.pattern("channel")
			.objectCreate("mirevel.engine.tags.container.ITFChannel")
			.setProperties()
			.pattern("channel/transaction")
			.objectCreate("mirevel.engine.tags.container.ITFTransaction")
			.setProperties()
			.setNext("addTransaction")
			.config(new CTLParserConfig())
			;
	}
	/**
	 * Runtime-retained marker for methods, so it can be found by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	public static @interface ConfigChannelParser{};
	/**
	 * Builds CTLApplication roots and calls loadAfter on them. Interceptors here are created from
	 * their class attribute, and each para becomes a property set from its name and value.
	 */
	public static DigestParserBuilder ctlParserBuilder(){
		return new DigestParserBuilder()
			.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {
					// Always supplies CTL.dtd regardless of the requested entity.
					return new InputSource(getClass().getClassLoader().getResourceAsStream(
							"CTL.dtd"));
				}
	})			.pattern("application")
				.objectCreate("mirevel.engine.tags.container.CTLApplication")
				.setProperties()
				.callMethod("loadAfter")
				.pattern("application/transaction")
				.objectCreate("mirevel.engine.tags.container.CTLTransaction")
				.setProperties()
				.setNext("addTransaction")
				.pattern("application/before")
				.objectCreate("mirevel.engine.tags.action.BeforeAfter")
				.setProperties()
				.setNext("setBefore")
				.pattern("application/after")
				.objectCreate("mirevel.engine.tags.action.BeforeAfter")
				.setProperties()
				.setNext("setAfter")
				.pattern("*/interceptor")
				.objectCreateFromAttr("class")
				.setNext("addInterceptor")
				.pattern("*/interceptor/para")
				.setProperty("name", "value")
				.config(new CTLParserConfig())
				;
	}
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	public static @interface ConfigCTLParser{};
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	public static @interface ConfigITFParser{};
	/**
	 * Runs before configuration, so the package parser is already registered on the prototype
	 * under PackageDeclare when configuration needs it.
	 */
	@BeforeConfig
	public void configExtentions(){
		Context.getPrototype().putInstance(IParser.class,PackageDeclare.class,packageParser);
	}
	/**
	 * Declares list extension points named listener, connector and interceptor, each read as
	 * SimpleTextNode.
	 */
	@DefineExtentionPoint
	public void configExprTag(PluginLoader loader){
		loader.defineListExtention("listener",SimpleTextNode.class);
		loader.defineListExtention("connector",SimpleTextNode.class);
		loader.defineListExtention("interceptor",SimpleTextNode.class);
	}
	/**
	 * After configuration, the classes collected for each extension point are stored on the
	 * prototype under the names listeners, connectors and interceptors.
	 */
	@AfterConfigExtentionPoint
	public void loadExpr(ExtentionPoints extentions) throws ErrorsException{
		List<Class> listeners = extentions.getExtention("listener");
		Context.getPrototype().putInstance("listeners",listeners);
		List<Class> connectors = extentions.getExtention("connector");
		Context.getPrototype().putInstance("connectors",connectors);
		List<Class> interceptors = extentions.getExtention("interceptor");
		Context.getPrototype().putInstance("interceptors",interceptors);
	}

}
