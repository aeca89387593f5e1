package mirevel.engine.itf;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packs and unpacks messages by packer or unpacker ID; the has methods test whether an ID is
 * known.
 */
public interface ITF {

	boolean hasPacker(String packer);

	boolean hasUnpacker(String unpacker);

	/**
	 * 打包
	 * 
	 * @param packer
	 *            打包类ID
	 * @param out
	 *            上送数据临时存放位置
	 */
	void pack(String packer, OutputStream out);

	/**
	 * 解包
	 * 
	 * @param unpacker
	 *            解包类ID
	 * @param msg
	 *            上送数据存放位置
	 */
	void unpack(String unpacker, InputStream msg);
}
