/*
 * Static logging facade that forwards each call to one shared LogPrinter, DefaultLogPrinter until
 * setLogger swaps it; the swap affects every later call from any caller.
 */
package unnamed;

public class Log2 {
    public static LogPrinter logger = new DefaultLogPrinter();

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void debugThrowable(String msg, Throwable tr) {
        logger.debug(msg, tr);
    }

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void infoThrowable(String msg, Throwable tr) {
        logger.info(msg, tr);
    }

    public static void error(String msg, Throwable tr) {
        logger.error(msg, tr);
    }

    public static void setLogger(LogPrinter defaultLogger) {
        logger = defaultLogger;
    }
}
