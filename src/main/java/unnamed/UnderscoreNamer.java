package unnamed;

public class UnderscoreNamer extends of3 {
    public UnderscoreNamer() {
        // Fixes the character handed to of3 at underscore; nothing else configurable.
        super('_');
    }
}
