package unnamed;

import org.commonmark.internal.inline.EmphasisDelimiterProcessor;

public class UnderscoreNamer extends EmphasisDelimiterProcessor {
    public UnderscoreNamer() {
        // Fixes the character handed to EmphasisDelimiterProcessor at underscore; nothing else configurable.
        super('_');
    }
}
