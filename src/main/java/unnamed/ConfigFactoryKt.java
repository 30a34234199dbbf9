/*
 * Builds a Config from a resource base path through ConfigFactory.create with 1.
 */
package unnamed;

public final class ConfigFactoryKt {

    @NonNull
    @PublicApi
    @Factory
    public static final Config create(@NonNull String resource_base) {
        return ConfigFactory.create(1, resource_base);
    }
}
