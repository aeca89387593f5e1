/*
 * Prepares channel and ITF parsing without loading any channels. It fills both digest builders
 * through their annotated setup methods and registers the built parsers and a TpelParser on the
 * prototype rather than on an app.
 */
package mirevel.engine.tpel;

import mirevel.IParser;
import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.engine.TpelModule;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

public class TpelChannelModule {
	private DigestParserBuilder channelParserBuilder;
	private DigestParserBuilder itfParserBuilder = TpelModule.itfParserBuilder();

	public TpelChannelModule() {

		channelParserBuilder = TpelModule.channelParserBuilder();
	}

	@Config
	public void configTransContainer(ResourceLocator resLocator, ILog logger) throws ErrorsException {

		// The set-then-call order matters because the annotated setup methods fetch whichever
		// builder is currently in Context.
		Context.setInstance(DigestParserBuilder.class, itfParserBuilder);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigITFParser.class);
		Context.setInstance(DigestParserBuilder.class, channelParserBuilder);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigChannelParser.class);

		DynObject prototype = Context.getPrototype();

		// Both parsers are built with the class loader held by the prototype.
		ClassLoader loader = prototype.getInstance(ClassLoader.class);
		prototype.putInstance(IParser.class, ChannelDeclare.class, channelParserBuilder.build(loader));
		prototype.putInstance(IParser.class, ITFChannel.class, itfParserBuilder.build(loader));

		TpelParser p = new TpelParser(resLocator, logger);
		prototype.setInstance(TpelParser.class, p);

	}

}
