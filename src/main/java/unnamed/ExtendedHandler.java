package unnamed;

public interface ExtendedHandler extends a46 {

    /**
     * Concrete default that takes all its behavior from a46.a.
     */
    class DefaultHandler extends a46.a implements ExtendedHandler {
    }
}
