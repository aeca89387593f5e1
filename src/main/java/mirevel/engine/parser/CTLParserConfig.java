package mirevel.engine.parser;

import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class CTLParserConfig implements ParserConfig {
    @Override
    public void config(DigestParserBuilder builder) {
        builder.pattern("*/if")
                .objectCreate("mirevel.engine.tags.control.If")
                .setProperties()
                .setNext("addChild");
        // ElseIf and Else use setTop instead, so the new object's setParent receives the enclosing
        // object and the parent adds nothing itself; Else copies no attributes.
        builder.pattern("*/elseif")
                .objectCreate("mirevel.engine.tags.control.ElseIf")
                .setProperties()
                .setTop("setParent");
        builder.pattern("*/else")
                .objectCreate("mirevel.engine.tags.control.Else")
                .setTop("setParent");
        builder.pattern("*/switch")
                .objectCreate("mirevel.engine.tags.control.Switch")
                .setProperties()
                .setNext("addChild");
        // Case and default match only as direct children of switch, and reach it through addCase
        // and setDefault rather than addChild.
        builder.pattern("*/switch/case")
                .objectCreate("mirevel.engine.tags.control.Case")
                .setProperties()
                .setNext("addCase");
        builder.pattern("*/switch/default")
                .objectCreate("mirevel.engine.tags.control.Default")
                .setProperties()
                .setNext("setDefault");
        builder.pattern("*/while")
                .objectCreate("mirevel.engine.tags.control.While")
                .setProperties()
                .setNext("addChild");
        builder.pattern("*/foreach")
                .objectCreate("mirevel.engine.tags.control.Foreach")
                .setProperties()
                .setNext("addChild");
        builder.pattern("*/loop")
                .objectCreate("mirevel.engine.tags.control.Loop")
                .setProperties()
                .setNext("addChild");
        // Break, continue and return take no attributes; they are only created and attached.
        builder.pattern("*/break")
                .objectCreate("mirevel.engine.tags.control.Break")
                .setNext("addChild");
        builder.pattern("*/continue")
                .objectCreate("mirevel.engine.tags.control.Continue")
                .setNext("addChild");
        builder.pattern("*/return")
                .objectCreate("mirevel.engine.tags.control.Return")
                .setNext("addChild");

        // Do objects also have loadAfter called on them.
        builder.pattern("*/do")
                .objectCreate("mirevel.engine.tags.action.Do")
                .setProperties()
                .callMethod("loadAfter")
                .setNext("addChild");
        builder.pattern("*/para")
                .objectCreate("mirevel.engine.tags.action.Para")
                .setProperties()
                .setNext("addPara");

        // Function is created and set up but has no setNext, so no parent method receives it; the
        // bodies of its input and output elements are passed as text to setInput and setOutput on
        // it.
        builder.pattern("*/function")
                .objectCreate("mirevel.engine.tags.action.Function")
                .setProperties()
                .callMethod("loadAfter");
        builder.pattern("*/function/input")
                .withTextParam()
                .callMethod("setInput");
        builder.pattern("*/function/output")
                .withTextParam()
                .callMethod("setOutput");
        // Process is handed to the parent through setProcess rather than added as a child.
        builder.pattern("*/process")
                .objectCreate("mirevel.engine.tags.action.Process")
                .setProperties()
                .setNext("setProcess");
        builder.pattern("*/call")
                .objectCreate("mirevel.engine.tags.action.Call")
                .setProperties()
                .setNext("addChild");
        // The same wiring of body text to setInput and setOutput applies inside call elements,
        // with Call as the receiving object.
        builder.pattern("*/call/input")
                .withTextParam()
                .callMethod("setInput");
        builder.pattern("*/call/output")
                .withTextParam()
                .callMethod("setOutput");
        builder.pattern("*/set")
                .objectCreate("mirevel.engine.tags.action.Set")
                .setProperties()
                .setNext("addChild");
        builder.pattern("*/delete")
                .objectCreate("mirevel.engine.tags.action.Delete")
                .setProperties()
                .setNext("addChild");
        builder.pattern("*/error")
                .objectCreate("mirevel.engine.tags.control.Error")
                .setProperties()
                .setNext("addError");
        builder.pattern("*/block")
                .objectCreate("mirevel.engine.tags.action.Block")
                .setProperties()
                .setNext("addChild");

    }
}
