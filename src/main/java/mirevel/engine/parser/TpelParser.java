/*
 * Parses configuration files into objects with the IParser registered in the Context for the
 * requested type, after TdPretreatment has expanded includes and macros. Each outcome, either the
 * parsed object or the TdParseException, is cached by file name, and a later non-reload request
 * replays it. getSupplier wraps a file in a ReloadableSupplier, made once per file name, whose
 * create reparses with reload set.
 */
package mirevel.engine.parser;

import Data.Either;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import mirevel.IParser;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.exception.ErrorsException;
import mirevel.exception.StackTraceElements;
import mirevel.exception.TdParseException;
import mirevel.log.ILog;
import mirevel.util.ReloadableSupplier;
import mirevel.util.ResourceLocator;

public class TpelParser {
    TdPretreatment preParser = new TdPretreatment();
    private final Map<String, Either<TdParseException, Object>> cache;
    private final Map<String, Supplier> supplierCache;
    private final ResourceLocator appRes;
    private ILog logger;

    public TpelParser(ResourceLocator resLocator, ILog logger) {
        preParser.setResLoc(resLocator);

        cache = Maps.newHashMap();
        this.supplierCache = Maps.newHashMap();
        this.appRes = resLocator;
        this.logger = logger;
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(String file, IParser<T> parser, boolean reload) {

        Preconditions.checkNotNull(parser, "文件%s没有配置Parser！", file);

        // Cached failures are rethrown rather than retried, and the cache is keyed by file name
        // only.
        if (!reload && cache.containsKey(file)) { //解析时可以用于检验是否有错误
            Either<TdParseException, ?> result = cache.get(file);
            if (result instanceof Either.Left) {
                throw (TdParseException) ((Either.Left) result).getLeft();
            } else if (result instanceof Either.Right) {
                return (T) ((Either.Right) result).getRight();
            }
        }
        // Err collects errors for this file, and the parser's logger is installed as the context
        // ILog; both are undone in finally whatever the outcome.
        Err.enter(file);
        ILog oldLog = Context.setInstance(ILog.class, logger);
        TdParseException exception = null;
        try {
            String xml = preParser.loadXML(file);
            if (Log.isDebugEnabled()) {
                Log.debug("预处理后的xml:%n%s", xml);
            }
            final T parsed = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // Errors recorded through Err during parsing fail the parse even when the parser
            // returned a result.
            if (Err.hasErrors()) {
                throw Err.toException();
            }
            Preconditions.checkNotNull(parsed, "文件%s解析结果为空！", file);
            cache.put(file, Either.Right(parsed));
            Log.info("文件解析成功:" + file);
            return parsed;
        } catch (ErrorsException e) {
            String head = "解析文件" + file + "出错!";
            Log.error(e.formatErrors(head));
            exception = new TdParseException(head);
        } catch (TdParseException e) {
            StackTraceElements.filterStackTrace(e);
            exception = e;
        } catch (Exception e) {
            Log.error(e, "解析%s出错!", file);
            StackTraceElements.filterStackTrace(e);
            exception = new TdParseException(e);
        } finally {
            Err.exit();
            Context.seed(ILog.class, oldLog);
        }
        cache.put(file, Either.Left(exception));
        throw exception;
    }

    public <T> T parseFile(Class<T> type, String file, boolean reload) {
        logger.info("开始解析文件:" + file);
        IParser<T> parser = (IParser<T>) Context.getInstance(IParser.class, type);
        return parse(file, parser, reload);
    }

    /**
     * The first parse happens here, so a failing file throws before any supplier exists; the
     * boolean passed on is true in every stage except PRODUCTION.
     */
    public <T> ReloadableSupplier<T> createSupplier(final Class<T> c, final String file, Stage stage) {
        T initial = parseFile(c, file, false);
        final File resFile = appRes.getFile(file);

        return new ReloadableSupplier<T>(initial, resFile, stage != Stage.PRODUCTION) {

            @Override
            public void create() {
                // If the reparse fails, the error is logged and ref keeps its previous value,
                // while the parse cache now holds the failure for this file.
                try {
                    Log.info("检测到文件已更改，重新装载 : " + file);
                    this.ref = TpelParser.this.parseFile(c, file, true);
                } catch (Throwable t) {
                    Log.error(t, "重新装载失败, 使用原始文件");
                }
            }
        };
    }

    /**
     * Synchronized so that each file name gets one supplier. If creation throws, nothing is
     * stored, and a retry replays the cached parse error because parseFile is called without
     * reload.
     */
    public synchronized <T> Supplier<T> getSupplier(Class<T> c, String file) {
        if (supplierCache.containsKey(file)) {
            return supplierCache.get(file);
        }
        Supplier<T> s = createSupplier(c, file, Context.getInstance(Stage.class));
        supplierCache.put(file, s);
        return s;
    }
}
