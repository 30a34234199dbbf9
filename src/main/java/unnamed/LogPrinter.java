// Printer behind Log2 (library of unidentified origin): the calls Log2 forwards.
package unnamed;

public interface LogPrinter {
    void debug(String msg);

    void debug(String msg, Throwable tr);

    void info(String msg);

    void info(String msg, Throwable tr);

    void error(String msg, Throwable tr);
}
