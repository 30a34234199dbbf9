/*
 * Chains several JsonParser instances into one token stream. nextToken reads from the parser last
 * switched to, and when that runs dry nextParserToken moves on through parsers in order, skipping
 * any that yield nothing. nextParserIndex is the shared cursor that every switch advances.
 * concatenate flattens nested sequences, and close shuts the current parser and every later one.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser that reads the tokens of two or more {@link JsonParser} instances
 * one after another, as a single sequence of tokens.
 */
public class ParserSequence
    extends JsonParserDelegate
{
    /**
     * All parsers of the sequence; the first one is the initial delegate.
     */
    public final JsonParser[] parsers;

    /**
     * When true, a parser switched to is checked with hasCurrentToken() first, and if that is true its getCurrentToken() is
     * returned instead of reading ahead.
     */
    public final boolean checkForExistingToken;
    
    /**
     * In case {@link #checkForExistingToken} is enabled, need to use a flag
     * to know whether given {@link #delegate} has a valid current token for
     * us to use.
     */
    public boolean hasToken;
    
    /**
     * Index of the next parser to use, in {@link #parsers}.
     */
    public int nextParserIndex;

    @Deprecated
    public ParserSequence(JsonParser[] parsers) {
        this(false, parsers);
    }

    /**
     * @param checkForExistingToken If true, the token the first parser already points to
     *    is returned before reading on
     * @param parsers The immediate sub-parsers
     */
    public ParserSequence(boolean checkForExistingToken, JsonParser[] parsers)
    {
        // parsers must hold at least one parser: index 0 becomes the first delegate, which is why
        // nextParserIndex starts at 1; an empty array throws ArrayIndexOutOfBoundsException.
        super(parsers[0]);
        this.checkForExistingToken = checkForExistingToken;
        hasToken = checkForExistingToken && delegate.hasCurrentToken();
        this.parsers = parsers;
        nextParserIndex = 1;
    }

    @Deprecated
    public static ParserSequence concatOf(JsonParser byHeap, JsonParser byLine) {
        return concatenate(false, byHeap, byLine);
    }

    public static ParserSequence concatenate(boolean checkForExistingToken,
            JsonParser first, JsonParser second)
    {
        // Flattening keeps the result one level deep: a fresh sequence of A and B concatenated
        // with C yields parsers A, B, C.
        if ((first instanceof ParserSequence) || (second instanceof ParserSequence)) {
            // one or both are sequences; gather children
            List<JsonParser> p = new ArrayList<JsonParser>();
            if (first instanceof ParserSequence) {
                ((ParserSequence) first).gatherParsers(p);
            } else {
                p.add(first);
            }
            if (second instanceof ParserSequence) {
                ((ParserSequence) second).gatherParsers(p);
            } else {
                p.add(second);
            }
            return new ParserSequence(checkForExistingToken, p.toArray(new JsonParser[p.size()]));
        }
        // simple case, we have 2 parsers
        return new ParserSequence(checkForExistingToken, new JsonParser[] { first, second });
    }

    /**
     * Skips the rest of the current object or array.
     */
    @Override
    public JsonParser skipChildren() throws IOException
    {
        if (delegate.currentToken() != JsonToken.START_OBJECT
                && delegate.currentToken() != JsonToken.START_ARRAY) {
            return this;
        }
        // The start token was already read, so depth starts at 1; for { [ ] } the following tokens
        // move it to 2, 1, then 0 and return. Reading goes through this sequence's nextToken, so skipping
        // may continue into the next parser, and null means every parser is exhausted.
        int open = 1;
        while (true) {
            JsonToken t = nextToken();
            if (t == null) {
                return this;
            }
            if (t.isStructStart()) {
                ++open;
            } else if (t.isStructEnd()) {
                if (--open == 0) {
                    return this;
                }
            }
        }
    }

    public void gatherParsers(List<JsonParser> p) {
        // Starts at nextParserIndex-1, the parser now in use, so parsers already left behind are
        // dropped: with [A, B, C] and nextParserIndex 2 this adds B and C.
        for (int i = nextParserIndex-1, len = parsers.length; i < len; ++i) {
            JsonParser prs = parsers[i];
            if (prs instanceof ParserSequence) {
                ((ParserSequence) prs).gatherParsers(p);
            } else {
                p.add(prs);
            }
        }
    }

    /**
     * Switches to the following parsers until one of them yields a token.
     *
     * @return Token read from the next parser, if any; {@code null} if none
     */
    public JsonToken nextParserToken() throws IOException
    {
        JsonToken t;
        do {
            if (nextParserIndex >= parsers.length) {
                return null;
            }
            delegate = parsers[nextParserIndex++];
            // With checkForExistingToken, a newly switched parser whose hasCurrentToken() is true yields its
            // getCurrentToken() without being advanced.
            if (checkForExistingToken && delegate.hasCurrentToken()) {
                return delegate.getCurrentToken();
            }
            t = delegate.nextToken();
        } while (t == null);
        return t;
    }
    
    public boolean switchToNextParser()
    {
        if (nextParserIndex < parsers.length) {
            delegate = parsers[nextParserIndex++];
            return true;
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // Parsers already switched away from are not closed here; nextParserIndex ends at
        // parsers.length.
        do {
            delegate.close();
        } while (switchToNextParser());
    }

    @Override
    public JsonToken nextToken() throws IOException {
        if (delegate == null) { // already closed, no more content
            return null;
        }
        // The token flagged in the constructor is handed out once, before any reading.
        if (hasToken) {
            hasToken = false;
            return delegate.currentToken();
        }
        JsonToken t = delegate.nextToken();
        if (t == null) {
            t = nextParserToken();
        }
        return t;
    }
}
