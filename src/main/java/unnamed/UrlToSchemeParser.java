/*
 * Returns null for any input without the prefix or without a second colon.
 */
package unnamed;

/**
 * Parses text of the form "urlto:title:uri" (prefix written either as "urlto:" or "URLTO:")
 * into a {@link ParseResult} holding the uri and, if present, the title.
 */
public final class UrlToSchemeParser extends UriParser {
    @Override
    public ParseResult parse(final ParseRequest request) {
        final String input = UriParser.c(request);
        final String cmd;
        if (input.startsWith("urlto:") || input.startsWith("URLTO:")) {
            final int colon = input.indexOf(':', 6);
            if (colon >= 0) {
                cmd = colon > 6 ? input.substring(6, colon) : null;
                return new ParseResult(input.substring(colon + 1), cmd);
            }
        }
        return null;
    }
}
