/*
 * Command-line entry that starts a server from its home directory, registers a shutdown hook that
 * stops and destroys it, and then blocks the main thread for good. invokeCreateInstance is a
 * reflective helper that calls a class's static createInstance factory.
 */
package mirevel.start;

import mirevel.core.impl.ServerImpl;
import mirevel.log.ILog;

/**
 * 启动服务器:TdStart 服务器主目录
 */
public class TdStart {

    /** 调用类的静态方法createInstance(String[]) */
    public static Object invokeCreateInstance(ClassLoader loader, String className, String[] args) throws Exception {
        // The cast to Object passes args as one argument rather than spreading it as the varargs
        // array.
        return loader.loadClass(className).getMethod("createInstance", String[].class).invoke(null, (Object) args);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("用法: TdStart 服务器主目录");
            return;
        }
        final ServerImpl server = new ServerImpl(args[0]);
        final ILog logger = server.getLogger();
        server.init();
        server.start();
        logger.info("服务器[%s]启动成功!", args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
                server.destroy();
                logger.info("服务器[%s]已停止!", args[0]);
            }
        });
        // Joining the current thread never returns, so the process lives until the shutdown hook
        // runs.
        Thread.currentThread().join();
    }
}
