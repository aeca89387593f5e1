/*
 * Adds pack and unpack rules to the ITF digest builder found in Context.
 */
package mirevel.engine.tpel;

import mirevel.context.Context;
import mirevel.engine.TpelModule;
import mirevel.engine.parser.ITFParserConfig;
import mirevel.engine.tags.ItemContainer;
import mirevel.parser.DigestParserBuilder;

public class TpelITFModule {

	@TpelModule.ConfigITFParser
	public void configITFParser() {
		DigestParserBuilder b = Context.getInstance(DigestParserBuilder.class);
		// Under channel/transaction, a pack or unpack element creates a Pack or Unpack object,
		// calls its loadAfter and hands it to the parent through setPack or setUnpack.
		b.pattern("channel/transaction/pack").objectCreate("mirevel.engine.tags.Pack").contextStack(ItemContainer.class)
				.setProperties().callMethod("loadAfter").setNext("setPack").pattern("channel/transaction/unpack")
				.objectCreate("mirevel.engine.tags.Unpack").contextStack(ItemContainer.class).setProperties()
				.callMethod("loadAfter").setNext("setUnpack");

		b.config(new ITFParserConfig());
	}
}
