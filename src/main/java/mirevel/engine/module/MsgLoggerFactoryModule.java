/*
 * Registers a stage-dependent IMsgLogFactory in the context prototype. In the TOOL stage loggers
 * write to the console; in other stages each logger gets a dated trace file. File loggers buffer
 * records in memory until their level is first set, then flush them to the trace file plus the
 * caller's error handler.
 */
package mirevel.engine.module;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdDynFileHandler;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;
import mirevel.log.TdMemHandler;
import mirevel.util.ResourceLocator;

public class MsgLoggerFactoryModule {
    /**
     * A year-month directory with a day subdirectory, joined by the platform separator, so trace
     * files land under trc/<yyyyMM>/<dd>/.
     */
    final static String dirPattern = "yyyyMM" + File.separator + "dd";
    final public static FastDateFormat dirFmt = FastDateFormat.getInstance(dirPattern);

    @Config
    public void configLogger() {
        Stage stage = Context.getInstance(Stage.class);
        final ResourceLocator resLoc = Context.getInstance(ResourceLocator.class);
        IMsgLogFactory fac;
        if (stage == Stage.TOOL) {
            fac = new IMsgLogFactory() {
                public ILog createMsgLogger(ILogHandler errLog, String logName, String logLevel) {
                    return Loggers.consoleLogger(logName, logLevel);
                }
            };

        } else {
            fac = new IMsgLogFactory() {

                @Override
                public ILog createMsgLogger(ILogHandler errLog, String logName, String logLevel) {
                    // The date directory is taken when each logger is created, so loggers made on
                    // different days write to different directories.
                    long startTime = System.currentTimeMillis();
                    Date startDate = new Date(startTime);
                    String dateDir = dirFmt.format(startDate);
                    String trcpath = resLoc.getFile("trc/" + dateDir + File.separator + logName + ".trc").getAbsolutePath();
                    return MsgLoggerFactoryModule.createMsgLogger(errLog, logName, logLevel, trcpath);
                }
            };

        }
        Context.getPrototype().setInstance(IMsgLogFactory.class, fac);
    }

    public static ILog createMsgLogger(ILogHandler errLog, String logName, String logLevel, String trcpath) {
        TdLoggerLevel level = Loggers.toLevel(logLevel);
        final TdDynFileHandler trcHandler = new TdDynFileHandler(trcpath);

        final ILogHandler mixedHandler = new MixedLogHandler(trcHandler, errLog);
        final TdMemHandler memHandler = new TdMemHandler();
        // Records go to memHandler until the first setLogLevel call. That call applies the new
        // level, switches output to the mixed trace and error handler, and replays the buffered
        // records filtered by that level. Later calls are ignored, so the level can be set only
        // once.
        return new TdLogger(logName, level, memHandler) {
            private boolean levelChanged = false;

            @Override
            public void setLogLevel(String level) {
                if (levelChanged)
                    return;
                levelChanged = true;
                super.setLogLevel(level);
                this.handler = mixedHandler;
                memHandler.dumpTo(mixedHandler, getLevel());
            }
        };
    }


}
