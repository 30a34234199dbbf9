package unnamed;

import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonValueFormatVisitor;

public interface ExtendedHandler extends JsonValueFormatVisitor {

    /**
     * Concrete default that takes all its behavior from JsonValueFormatVisitor.Base.
     */
    class DefaultHandler extends JsonValueFormatVisitor.Base implements ExtendedHandler {
    }
}
