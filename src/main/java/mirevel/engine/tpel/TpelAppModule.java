/*
 * Configures an application's channels in two phases. The Config phase fills the channel and ITF
 * digest builders, builds them with the app's class loader and registers the parsers and a
 * TpelParser. The AfterConfig phase reads each channel entry of the descriptor, creates a standard
 * or remote channel and adds it to the container.
 */
package mirevel.engine.tpel;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

import mirevel.IParser;
import mirevel.annotations.AfterConfig;
import mirevel.annotations.Config;
import mirevel.app.IApp;
import mirevel.app.IChannel;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.engine.AbstractApp;
import mirevel.engine.RemoteChannel;
import mirevel.engine.StandardChannel;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.ErrorsException;
import mirevel.exception.TdParseException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

public class TpelAppModule {
	private DigestParserBuilder channelParserBuilder;
	private DigestParserBuilder itfParserBuilder = TpelModule.itfParserBuilder();

	public TpelAppModule() {

		// The channel builder is created here and the ITF builder comes from its field
		// initializer, so both exist before any Config method runs.
		channelParserBuilder = TpelModule.channelParserBuilder();
		List<Class> interceptorClasses = Lists.newArrayList();
		DynObject dynObj = Context.getPrototype();

		// 在原型中登记一个空的交易拦截器类列表
		dynObj.putInstance("tranHandler", interceptorClasses);
	}

	@Config
	public void configTransContainer(Element descRoot, ResourceLocator resLocator, ILog logger) throws ErrorsException {

		// Each builder is put into Context just before its annotated setup methods run, because
		// those methods, such as TpelITFModule.configITFParser, fetch the builder from Context.
		// The order of each set-then-call pair matters.
		Context.setInstance(DigestParserBuilder.class, itfParserBuilder);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigITFParser.class);
		Context.setInstance(DigestParserBuilder.class, channelParserBuilder);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigChannelParser.class);

		AbstractApp app = (AbstractApp) Context.getInstance(IApp.class);

		ClassLoader loader = app.getInstance(ClassLoader.class);
		app.putInstance(IParser.class, ChannelDeclare.class, channelParserBuilder.build(loader));
		app.putInstance(IParser.class, ITFChannel.class, itfParserBuilder.build(loader));

		TpelParser p = new TpelParser(resLocator, logger);
		Context.getPrototype().setInstance(TpelParser.class, p);

	}

	@AfterConfig
	public void configChannelContainer(TdChannelContainer container, Element descRoot, TpelParser p) {
		AbstractApp app = (AbstractApp) Context.getInstance(IApp.class);
		Element node = descRoot.element("channels");
		// With no channels element, nothing is loaded and the container is left untouched.
		if (node == null) return;
		for (Object f : node.elements("channel")) {
			Element c = (Element) f;
			String name = c.attributeValue("name");
			String file = c.attributeValue("file");
			String sport = c.attributeValue("port");
			String classpaths = c.attributeValue("classpath");

			IChannel channel;
			try {
				// A missing port attribute selects a local StandardChannel. A port such as "9000"
				// is parsed to 9000 and selects a RemoteChannel. A non-numeric port throws
				// NumberFormatException, which is handled below.
				if (sport == null) channel = addChannelConfig(app, name, file);
				else channel = addRemoteChannelConfig(app, name, file, Integer.parseInt(sport), classpaths);
				container.addChannel(channel);
			} catch (TdParseException e) {
				// All three failures are handled the same way: log with the cause, add an error
				// naming the file, and go on to the next entry, so the failed channel is never
				// added.
				Log.error(e, "解析文件%s出错!", file);
				Err.addError("解析文件%s出错!", file);
			} catch (NumberFormatException e) {
				Log.error(e, "解析文件%s出错!", file);
				Err.addError("解析文件%s出错!", file);
			} catch (IOException e) {
				Log.error(e, "解析文件%s出错!", file);
				Err.addError("解析文件%s出错!", file);
			}
		}
	}

	private IChannel addRemoteChannelConfig(DynObject app, String name, String file, int port, String cpaths) throws IOException {
		Log.info("子进程装载渠道定义文件：" + file);
		RemoteChannel channel = new RemoteChannel(app, name, file, port, cpaths);
		channel.config();
		return channel;
	}

	private IChannel addChannelConfig(DynObject prototype, String name, String path) {
		Log.info("装载渠道定义文件：" + path);
		StandardChannel channel = new StandardChannel(prototype, name, path);
		channel.config();
		return channel;
	}
}
