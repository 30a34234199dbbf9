/*
 * Returns null for any input without the prefix or without a second colon.
 */
package unnamed;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

/**
 * Parses text of the form "urlto:title:uri" (prefix written either as "urlto:" or "URLTO:")
 * into a {@link URIParsedResult} holding the uri and, if present, the title.
 */
public final class UrlToSchemeParser extends ResultParser {
    @Override
    public URIParsedResult parse(final Result request) {
        final String input = ResultParser.getMassagedText(request);
        final String cmd;
        if (input.startsWith("urlto:") || input.startsWith("URLTO:")) {
            final int colon = input.indexOf(':', 6);
            if (colon >= 0) {
                cmd = colon > 6 ? input.substring(6, colon) : null;
                return new URIParsedResult(input.substring(colon + 1), cmd);
            }
        }
        return null;
    }
}
