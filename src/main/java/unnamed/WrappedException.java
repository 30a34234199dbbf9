package unnamed;

import org.scilab.forge.jlatexmath.JMathTeXException;

public class WrappedException extends JMathTeXException {

    /**
     * Keep this value fixed so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = -3498558910250213782L;

    /**
     * @param message a detail message
     * @param cause the cause
     */
    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message a detail message
     */
    public WrappedException(String message) {
        super(message);
    }
}
