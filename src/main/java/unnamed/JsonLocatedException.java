/*
 * Carries an optional input location along with the message and cause. getMessage builds the text
 * as the base message, then any subclass suffix, then a newline and " at " with the location.
 * Every constructor except the message-only one goes through the three-argument form, and toString
 * reuses getMessage, so the suffix and location show up there as well.
 */
package unnamed;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonLocation;

/**
 * Exception that may carry a location in the input; the location and an
 * optional message suffix are appended to the message.
 */
public class JsonLocatedException extends JacksonException {
	/**
	 * Fixed serial id. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 123L;

	/**
     * Location in the input where the problem was detected.
     *<p>
     * Note that not all exceptions have location information associated
     * with them and this accessor may return {@code null}.
     */
    protected JsonLocation _location;

    /*
    /**********************************************************
    /* Life-cycle: constructors
    /**********************************************************
     */

    public JsonLocatedException(String msg, JsonLocation loc, Throwable rootCause) {
        super(msg, rootCause);
        _location = loc;
    }

    /**
	 * @param msg Exception message to associate with this exception
     */
    public JsonLocatedException(String msg) {
        // _location stays null, so getLocation returns null.
        super(msg);
    }

    /**
     * @param msg Exception message to associate with this exception
     * @param loc Location in input where error occured
     */
    public JsonLocatedException(String msg, JsonLocation loc) {
        this(msg, loc, null);
    }
 
    /**
     * @param msg Exception message to associate with this exception
     * @param rootCause Root exception that caused this exception to be thrown
     */
    public JsonLocatedException(String msg, Throwable rootCause) {
        this(msg, (JsonLocation) null, rootCause);
    }
    
    /**
     * @param rootCause Root exception that caused this exception to be thrown
     */
    public JsonLocatedException(Throwable rootCause) {
        // Passes a null message. If the base message stays null, getMessage reports "N/A" rather
        // than the cause's text.
        this(null, (JsonLocation) null, rootCause);
    }

    /*
    /**********************************************************
    /* Overrides
    /**********************************************************
     */

    @Override
    public JsonLocation getLocation() {
        return _location;
    }

    /**
     * Always null, because this class tracks no processor.
     */
    @Override
    public Object getProcessor() { return null; }

    /**
     * Appends the message suffix and the location, if any, to the message.
     */
    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        // A null message becomes "N/A", so a suffix or location still has text to follow.
        if (msg == null) {
            msg = "N/A";
        }
        JsonLocation loc = getLocation();
        String suffix = getMessageSuffix();
        // mild optimization, if nothing extra is needed:
        if (loc != null || suffix != null) {
            StringBuilder sb = new StringBuilder(100);
            sb.append(msg);
            if (suffix != null) {
                sb.append(suffix);
            }
            if (loc != null) {
                // Example: the message "Unexpected token" with location L gives "Unexpected
                // token", a newline, " at ", and L's toString.
                sb.append('\n');                
                sb.append(" at ");
                sb.append(loc.toString());
            }
            msg = sb.toString();
        }
        return msg;
    }

    /**
     * Accessor that sub-classes can override to append additional
     * information right after the main message, but before
     * source location information
     */
    public String getMessageSuffix() { return null; }

    /** The message without suffix or location (JacksonException asks for it). */
    @Override
    public String getOriginalMessage() { return super.getMessage(); }

    @Override public String toString() { return getClass().getName()+": "+getMessage(); }
}
