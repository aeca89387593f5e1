/*
 * Runs a configured subroutine against its own working ETF tree and copies results back into the
 * caller's tree. The four pipe-separated formal lists come from the setters, and setName registers
 * the function with the provider on top of the Context. run checks each actual list against its
 * formal list, pushes this function on the Context IFunction stack and enforces a depth limit. It
 * builds the working tree from the caller's values, runs process with that tree pushed on the Etf
 * stack, and pops both stacks. The outputs are then written into the caller's tree, which is
 * current again.
 */
package mirevel.engine.tags.action;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IFunction;
import mirevel.engine.context.Log;
import mirevel.engine.tags.container.IFunctionProvider;

public class Function extends HasProperties implements IFunction {

	private String name;
	private String input;
	private String output;
	private String inputGroup;
	private String outputGroup;

	private String[] in;
	private String[] ingrp;
	private String[] out;
	private String[] outgrp;

	private Runnable process;

	public String getName() {
		return name;
	}

	/**
	 * Pushes this as the current IFunction and adds it to the IFunctionProvider that must already
	 * be on the Context stack; the push stays until loadAfter pops it.
	 */
	public void setName(String name) {
		this.name = name;
		Context.pushInstance(IFunction.class, this);
		IFunctionProvider p = Context.peekInstance(IFunctionProvider.class);
		p.addFunction(this);
	}

	public void setProcess(Runnable p) {
		this.process = p;
	}

	public void setInputGroup(String inputGroup) {
		this.inputGroup = inputGroup;
		// split takes a regex, so the bar is escaped; "A|B" gives ["A","B"], and trailing empty
		// parts are dropped, so "A|" gives one name.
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

	/**
	 * Actual arrays hold names in the caller's ETF and pair with the formal names by index.
	 */
	public void run(String[] input, String[] output, String[] inputGroup, String[] outputGroup) {
		checkArgs(input, in);
		checkArgs(output, out);
		checkArgs(inputGroup, ingrp);
		checkArgs(outputGroup, outgrp);

		// The push comes before the depth check, so the count includes this call; a size of 51
		// pops the entry and throws.
		Context.pushInstance(IFunction.class, this);
		Stack<IFunction> stack = Context.getStack(IFunction.class);
		if (Log.isDebugEnabled()) {
			Log.debug("当前FUNCTION stack的深度为:" + stack.size());
		}
		if (stack.size() > 50) {
			Log.error("[Function]调用次数过多,强制退出!");
			Context.popInstance(IFunction.class);
			throw new RuntimeException("[Function]调用次数过多,强制退出!");
		}
		// Built before Etf.push, so input values are still read from the caller's tree.
		Element newETF = copyEtf(input, inputGroup);
		if (Log.isDebugEnabled()) {
			Log.debug("Function 的ETF树结构为:" + newETF.asXML());
		}
		String curEtf = null;
		// finally pops both stacks even when process throws, so the caller's ETF and function stay
		// current.
		try {
			Etf.push(newETF);
			process.run();
			curEtf = Etf.dumpETF();
		} finally {
			Etf.pop();
			Context.popInstance(IFunction.class);
		}
		// Runs after the pops, so output values land in the caller's ETF.
		callBack(curEtf, output, outputGroup);
	}

	/**
	 * null matches only null, and two present arrays must have the same length; formals "A|B" with
	 * one actual name throw.
	 */
	private void checkArgs(String[] actualArgs, String[] formalArgs) {
		if (actualArgs == null && formalArgs != null) {
			throw new IllegalArgumentException("函数形参和实参配置不一致!");
		}
		if (actualArgs != null && formalArgs == null) {
			throw new IllegalArgumentException("函数形参和实参配置不一致!");
		}
		if (actualArgs != null && formalArgs != null) {
			if (formalArgs.length != actualArgs.length) {
				throw new IllegalArgumentException("函数形参和实参配置个数不一致!");
			}
		}
	}

	private void callBack(String etf, String[] outputs, String[] outputGroups) {
		// Only returns early when all three are null.
		if (etf == null && outputs == null && outputGroups == null) {
			return;
		}
		Document doc = null;
		try {
			doc = DocumentHelper.parseText(etf);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		Element root = doc.getRootElement();
		if (outputs != null) {
			for (int i = 0; i < outputs.length; i++) {
				// Reads the element named by the uppercased formal and stores its text under the
				// actual name; missing elements are skipped.
				Element outputElems = root.element(out[i].toUpperCase());
				if (outputElems != null) {
					Etf.setChildValue(outputs[i], outputElems.getText());
				}
			}
		}
		if (outputGroups != null) {
			for (int i = 0; i < outputGroups.length; i++) {
				// Every element with the uppercased formal group name is renamed to the actual
				// name and appended to the caller's tree.
				List<Element> outputElems = root.elements(outgrp[i].toUpperCase());
				for (Element e : outputElems) {
					e.setName(outputGroups[i]);
					addGroupNode2Etf(e);
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void addGroupNode2Etf(Element grpEle) {
		String rootName = grpEle.getName();
		String rootValue = grpEle.getText();
		Element e = Etf.addNode(rootName);
		e.setText(rootValue);
		List<Element> nodes = grpEle.elements();
		for (Element node : nodes) {
			e.add(node.createCopy());
		}
	}

	private Element copyEtf(String[] input, String[] inputGroup) {
		Document doc = null;
		// With no inputs the whole current ETF is dumped and reparsed, so the function works on an
		// independent copy.
		if (input == null && inputGroup == null) {
			if (Log.isDebugEnabled()) {
				Log.debug("使用当前交易ETF树结构做为传入参数执行FUNCTION [%s]", name);
			}
			try {
				String copyEtf = Etf.dumpETF();
				doc = DocumentHelper.parseText(copyEtf);
			} catch (DocumentException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		} else {
			doc = DocumentHelper.createDocument();
			doc.setXMLEncoding("GB2312");
			// Otherwise a fresh tree with a ROOT element holds only the passed values.
			Element rootElem = doc.addElement("ROOT");
			if (input != null) {
				for (int i = 0; i < input.length; i++) {
					String in = input[i];
					// A null actual name is skipped with a warning, leaving no element for that
					// formal.
					if (in == null) {
						Log.warn("function:[%s] [INPUT]参数值为空!", this);
						continue;
					}

					String inVal = Etf.getChildValue(in);
					// Formal "acct" with actual "ACCT_NO" yields an ACCT element holding the
					// caller's ACCT_NO value.
					Element curElem = rootElem.addElement(this.in[i].toUpperCase());
					curElem.setText(inVal);
				}
			}
			if (inputGroup != null) {
				for (int i = 0; i < inputGroup.length; i++) {
					String grp = inputGroup[i];
					if (grp == null) {
						Log.warn("function: [%s] [INPUTGROUP]参数值为空!", this);
						continue;
					}
					// Each child matching the actual group name is copied and renamed to the
					// formal group name.
					List<Element> elements = Etf.childs(grp);
					for (Element e : elements) {
						Element copy = e.createCopy();
						copy.setName(ingrp[i]);
						doc.getRootElement().add(copy);
					}
				}
			}
		}
		return doc.getRootElement();
	}

	/**
	 * Pops the IFunction pushed by setName; the two calls must be paired.
	 */
	public void loadAfter() {
		Context.popInstance(IFunction.class);
	}

	@Override
	public String toString() {
		// Lists only the fields that are non-null.
		StringBuilder builder = new StringBuilder();
		builder.append("Function [");
		if (in != null) {
			builder.append("in=").append(Arrays.toString(in)).append(", ");
		}
		if (ingrp != null) {
			builder.append("ingrp=").append(Arrays.toString(ingrp)).append(", ");
		}
		if (input != null) {
			builder.append("input=").append(input).append(", ");
		}
		if (inputGroup != null) {
			builder.append("inputGroup=").append(inputGroup).append(", ");
		}
		if (name != null) {
			builder.append("name=").append(name).append(", ");
		}
		if (out != null) {
			builder.append("out=").append(Arrays.toString(out)).append(", ");
		}
		if (outgrp != null) {
			builder.append("outgrp=").append(Arrays.toString(outgrp)).append(", ");
		}
		if (output != null) {
			builder.append("output=").append(output).append(", ");
		}
		if (outputGroup != null) {
			builder.append("outputGroup=").append(outputGroup).append(", ");
		}
		if (process != null) {
			builder.append("process=").append(process);
		}
		builder.append("]");
		return builder.toString();
	}

}
