/*
 * Behaves as a TdFileHandler fixed to the file at path.
 */
package mirevel.log;

/**
 * 第一条记录到来时才建立文件
 */
public class TdDynFileHandler extends TdFileHandler {
    public TdDynFileHandler(String path) {
        super(path);
    }
}
