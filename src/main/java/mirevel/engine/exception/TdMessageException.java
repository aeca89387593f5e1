/*
 * Wraps any failure in an unchecked exception that also carries the MsgContext and the Element
 * stack current in Context when it is built, so handlers can see where message processing stood.
 */
package mirevel.engine.exception;

import java.util.Stack;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.MsgContext;

public class TdMessageException extends RuntimeException {

	private final MsgContext msgContext;
	private final Stack<Element> etfs;

	public TdMessageException(MsgContext msgContext, Stack<Element> etfs,
			Throwable t) {
		super(t);
		this.msgContext = msgContext;
		this.etfs = etfs;
	}

	/**
	 * Builds the exception from the current context, so call it on the thread where the failure
	 * happened.
	 */
	public static RuntimeException toException(Throwable t) {
		return new TdMessageException(
				Context.getInstance(MsgContext.class),
				Context.getStack(Element.class), t);
	}

	public MsgContext getMsgContext() {
		return msgContext;
	}

	public Stack<Element> getEtfs() {
		return etfs;
	}
}
