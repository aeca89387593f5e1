/*
 * Invokes a named function from the innermost provider that has it. setFunc resolves the function
 * immediately by searching the IFunctionProvider stack, so resolution depends on the stack at
 * configuration time. run passes the input, output and group arrays made by splitting on '|'. A
 * failed lookup is recorded as a configuration error; run then logs it and throws a
 * RuntimeException.
 */
package mirevel.engine.tags.action;

import java.util.Arrays;
import java.util.Stack;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFunction;
import mirevel.engine.context.Log;
import mirevel.engine.tags.container.IFunctionProvider;

/**
 * 函数调用
 */
public class Call  implements Runnable{

    private String func;
    private String input = null, output = null, inputGroup = null, outputGroup = null;
    /**
     * Each array stays null until its setter runs and is passed to the function as is.
     */
    private String[] in = null, ingrp = null, out = null, outgrp = null;
    public String getFunc() {
        return func;
    }

    private IFunction function ;
    public void setFunc(String func) {
    	Log.info("=========>" + func);
        this.func = func;
        // Lookup happens here, not in run, so providers pushed later are not seen.
        function = getFunction(func);
    }

    /** 根据函数名称获取函数 */
    public static IFunction getFunction(String func) {
    	Stack<IFunctionProvider> stack = Context.getStack(IFunctionProvider.class);
        // Searches from the top of the stack down, so the most recently pushed provider that knows
        // the name wins.
        for(int i=stack.size()-1; i>=0; i--) {
            IFunction iFunction = stack.elementAt(i).getFunction(func);
            if(iFunction != null) {
            	return iFunction;
            }
        }
        // Records the miss and returns null, leaving run to fail.
        Err.addError("没有找到Function: [%s]", func);
    	return null;
    }
    
    @Override
    public void run() {
        if(function != null) {
        	Log.info(String.format("执行 Call func = %s ", func));
        	function.run(in, out, ingrp, outgrp);
        }else {
        	Log.error(String.format("找不到Function [%s]", func));
            throw new RuntimeException("找不到指定的Function");
        }
    }
    public void setInputGroup(String inputGroup) {
        this.inputGroup = inputGroup;
        // Splits on a literal '|' (escaped for regex): "a|b|" gives ["a","b"], because
        // String.split drops trailing empty strings.
        this.ingrp = inputGroup.split("\\|");
    }
    public void setOutputGroup(String outputGroup) {
        this.outputGroup = outputGroup;
        this.outgrp = outputGroup.split("\\|");
    }
    public void setInput(String input) {
        this.input = input;
        this.in = input.split("\\|");
    }
    public void setOutput(String output) {
        this.output = output;
        this.out = output.split("\\|");
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Call [");
        if(func != null) {
            builder.append("func=").append(func);
        }
        if(in != null) {
            builder.append(", ").append("in=").append(Arrays.toString(in));
        }
        if(ingrp != null) {
            builder.append(", ").append("ingrp=").append(Arrays.toString(ingrp));
        }
        if(input != null) {
            builder.append(", ").append("input=").append(input);
        }
        if(inputGroup != null) {
            builder.append(", ").append("inputGroup=").append(inputGroup);
        }
        if(out != null) {
            builder.append(", ").append("out=").append(Arrays.toString(out));
        }
        if(outgrp != null) {
            builder.append(", ").append("outgrp=").append(Arrays.toString(outgrp));
        }
        if(output != null) {
            builder.append(", ").append("output=").append(output);
        }
        if(outputGroup != null) {
            builder.append(", ").append("outputGroup=").append(outputGroup);
        }
        builder.append("]");
        return builder.toString();
    }
}
