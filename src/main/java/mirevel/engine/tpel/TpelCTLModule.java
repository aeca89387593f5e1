/*
 * Loads transaction definitions. The Config phase fills the CTL digest builder and registers the
 * built parser on the prototype for CTLApplication. The AfterConfig phase turns each listed file
 * into a reloadable supplier held by the transaction container.
 */
package mirevel.engine.tpel;

import org.dom4j.Element;

import mirevel.IParser;
import mirevel.annotations.AfterConfig;
import mirevel.annotations.Config;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Log;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ReloadableSupplier;
import mirevel.util.ResourceLocator;

public class TpelCTLModule {
	private final DigestParserBuilder ctlParserBuilder = TpelModule.ctlParserBuilder();

	@Config
	public void configCTLParser() throws ErrorsException {
		// The builder must be in Context before the annotated CTL setup methods run, since they
		// read it from there.
		Context.setInstance(DigestParserBuilder.class, ctlParserBuilder);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigCTLParser.class);
		DynObject p = Context.getPrototype();
		ClassLoader loader = p.getInstance(ClassLoader.class);
		p.putInstance(IParser.class, CTLApplication.class, ctlParserBuilder.build(loader));

	}

	@AfterConfig
	public void loadCTL(Element descRoot, ResourceLocator resLocator, ILog logger, Stage stage) {

		// The cast throws ClassCastException if the registered container is not a
		// TdTransContainer.
		TdTransContainer transContainer = (TdTransContainer) Context.getInstance(ITransContainer.class);

		Element node = descRoot.element("transactions");
		if (node != null) {
			TpelParser p = new TpelParser(resLocator, logger);
			for (Object f : node.elements("file")) {
				String file = ((Element) f).getTextTrim();
				Log.info("装载交易定义文件：" + file);
				// Each file entry's trimmed text is used both as the path given to the parser and
				// as the container key.
				ReloadableSupplier<CTLApplication> s = p.createSupplier(CTLApplication.class, file, stage);
				transContainer.addSupplier(file, s);
			}

		}
	}
}
