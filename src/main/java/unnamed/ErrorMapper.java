/*
 * Stateless singleton function that casts its argument to Throwable and passes it to m3a.W.
 */
package unnamed;

public final class ErrorMapper implements m3a.b {
    public static final ErrorMapper INSTANCE = new ErrorMapper();

    public static m3a.b getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object o) {
        return m3a.W((Throwable) o);
    }
}
