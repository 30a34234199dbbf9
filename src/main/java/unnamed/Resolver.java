package unnamed;

public interface Resolver
{
    /**
     * Implementations report failure by throwing ResolveException.
     */
    void resolve(ResolveContext request) throws ResolveException;
}
