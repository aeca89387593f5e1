/*
 * Runs the unpack step of a transaction. It resolves a transaction code and turns the source value
 * into bytes, a Reader or a dom4j Element, based on its type and on dataType. It then takes the
 * transaction from the first channel that knows that code and runs the transaction's unpack task,
 * with the input pushed onto the matching context stack. loadAfter builds the channel suppliers
 * from the names given to setITF, so it has to run before call.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tags.container.ITFTransaction;
import mirevel.exception.TdParseException;
import mirevel.exception.TdTextException;

@Named("unpack")
public class Unpack implements Callable<Integer>, IFileParser {
	
	/**
	 * Interface names from setITF, kept in call order. loadAfter turns them into channel suppliers
	 * at the same positions.
	 */
	private List<String> itfs = Lists.newArrayList();
	private Supplier<String> code;
	/**
	 * Only "asc" and "bin" give a String source a meaning. With any other value a String source is
	 * left unused, and the unpack runs with no pushed input.
	 */
	private String dataType = "bin";
	/**
	 * The supplied value may be a String, byte[] or Element. Any other type makes call throw.
	 */
	private Supplier source;
	/**
	 * Optional. When set, it encodes String sources and is pushed as the context Charset while the
	 * unpack runs.
	 */
	private Charset charset;
	
	/**
	 * 设置交易码
	 * 
	 * @param code
	 */
	public void setCode(Supplier<String> code){
		this.code = code;
	}
	
	private Supplier<ITFChannel>[] channels;
	
	/**
	 * Each call appends, and duplicates are kept. The order set here is the order in which call
	 * searches the channels.
	 */
	public void setITF(String itf){
		itfs.add(itf);
	}
	
	public String getDataType(){
		return this.dataType;
	}
	
	public void setDataType(String dataType){
		this.dataType = dataType;
	}
	
	@Override
	public void loadAfter() {
		TpelParser parser = Context.getInstance(TpelParser.class);
		channels = new Supplier[itfs.size()];
		int i = 0;
		// A name that fails to parse is reported through Err. The loop goes on with the remaining
		// names.
		for (String itf: itfs){
			try {
				channels[i++] = parser.getSupplier(ITFChannel.class, itf);
			} catch (TdParseException e) {
				Err.addError(e.getMessage());
			}
		}
	}

	@Override
	public Integer call() throws Exception {
		// With no code supplier, the message's process id is used as the transaction code.
		String txnCode = (code == null ? Msg.getProcessId() : code.get());
		byte[] bytes = null;
		Reader reader = null;
		Element xmlRoot = null;
		// With no source, bytes, reader and xmlRoot all stay null, and the unpack later runs
		// without any pushed input.
		if (source != null) {
			Object sourceValue = source.get();
			if (sourceValue instanceof String) {
				if ("asc".equalsIgnoreCase(dataType)) {
					reader = new StringReader((String)sourceValue);
				} else if ("bin".equalsIgnoreCase(dataType)) {
					if (charset == null) {
						bytes = ((String)sourceValue).getBytes();
					} else {
						bytes = ((String)sourceValue).getBytes(charset.toString());
					}
				}
			} else if ((sourceValue instanceof byte[])) {
				bytes = (byte[])sourceValue;
			} else if ((sourceValue instanceof Element)) {
				xmlRoot = (Element)sourceValue;
			} else {
				Log.error("不支持的source类型", sourceValue.getClass());
				throw new RuntimeException("unpack 不支持的source类型" + sourceValue.getClass());
			}
		}
		Runnable unpacker = null;
		ITFTransaction tran = null;
	    // The first channel that returns a transaction wins, so channels earlier in setITF order
	    // take precedence.
	    for (Supplier<ITFChannel> channel : channels) {
	      tran = channel.get().getTransaction(txnCode);
	      if (tran != null) {
	        break;
	      }
	    }
	    if (tran == null) {
	      Log.error("没有找到交易码[" + txnCode + "]");
	      throw new TdTextException("[%s]Unpack未找到交易码%s", Msg.getMessageId(), txnCode);
	    }
	    // These run before the unpack task, so their settings are in place while it runs.
	    tran.setMsgLogLevel();
	    tran.setMsgTimeOut();

	    unpacker = tran.getUnpack();
	    // If the transaction has no unpack task, nothing runs and call still returns 0.
	    if (unpacker != null)
	        if (bytes != null) {
	          // The pop sits in finally, so the input stack stays balanced even when the unpack
	          // throws.
	          BS.pushInput(new ByteArrayInputStream(bytes));
	          try {
	            runUnpack(unpacker);
	          } finally {
	            BS.popInput();
	          }
	        } else if (reader != null) {
	          // The Reader path calls run directly rather than runUnpack, so no Charset is pushed
	          // for it. The reader is closed after the pop.
	          Context.pushInstance(Reader.class, reader);
	          try {
	            unpacker.run();
	          } finally {
	            Context.popInstance(Reader.class);
	            reader.close();
	          }
	        } else if (xmlRoot != null) {
	          Xml.begin();
	          Xml.push(xmlRoot);
	          try {
	            runUnpack(unpacker);
	          } finally {
	            Xml.end();
	          }
	        } else {
	          runUnpack(unpacker);
	        }
	    return 0;
	}
	
	/**
	 * The Charset is pushed only when configured and popped under the same condition, which keeps
	 * each push paired with one pop.
	 */
	public void runUnpack(Runnable task)
	  {
	    if (this.charset != null) {
	      Context.pushInstance(Charset.class, this.charset);
	    }
	    try
	    {
	      task.run();
	    } finally {
	      if (this.charset != null)
	        Context.popInstance(Charset.class);
	    }
	  }

	public void setSource(Supplier source)
	  {
	    this.source = source;
	  }

	  /**
	   * Charset.forName throws for an illegal or unsupported name, so a bad name fails here rather
	   * than during unpacking.
	   */
	  public void setCharset(String charset)
	  {
	    this.charset = Charset.forName(charset);
	  }
}
