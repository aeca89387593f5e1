/*
 * Appends each formatted record as UTF-8 to a file that a supplier picks anew for every record.
 */
package mirevel.log;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 每条记录追加一行到文件, 文件可按记录选择
 */
public class TdFileHandler implements ILogHandler {
    /**
     * Asked once per record, so a supplier can switch files between records; the path constructor
     * supplies one fixed file.
     */
    private final Supplier<File> file;

    public TdFileHandler(String path) {
        this(Suppliers.ofInstance(new File(path)));
    }

    public TdFileHandler(Supplier<File> file) {
        this.file = file;
    }

    /**
     * Synchronized so that concurrent records are appended one at a time; the file is opened again
     * for each record.
     */
    public synchronized void publish(long time, String loggerName, TdLoggerLevel level, String message, Throwable t) {
        File f = file.get();
        try {
            // Parent directories are created on every write, so a removed log directory is made
            // again.
            Files.createParentDirs(f);
            Files.asCharSink(f, StandardCharsets.UTF_8, FileWriteMode.APPEND).write(Loggers.format(time, loggerName, level, message, t));
        } catch (IOException e) {
            // A write failure is printed to standard error and the record is dropped rather than
            // thrown.
            System.err.println(String.format("写日志文件%s出错: %s", f, e));
        }
    }
}
