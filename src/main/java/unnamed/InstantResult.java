/*
 * Holds the outcome of parsing an Instant: either epoch seconds with nanoseconds, or an error
 * message together with the input. toInstant() turns it into an Instant and throws
 * InstantParseException for a parse error or for seconds outside Instant's range.
 * toInstantOrNull() returns null in both of those cases.
 */
package unnamed;

@Sealed
public interface InstantResult {

    @NonNull
    Instant toInstant();

    @Nullable
    Instant toInstantOrNull();

    public static final class EpochSecondsResult implements InstantResult {

        public final long epochSeconds;
        public final int nanos;

        @Override
        @NonNull
        public Instant toInstant() {
            // Accepts seconds from Instant's minimum through its maximum inclusive. Nanos are
            // passed on without any check here.
            if (!(this.epochSeconds < Instant.Companion.getMin().getEpochSeconds() || this.epochSeconds > Instant.Companion.getMax().getEpochSeconds())) {
                return Instant.Companion.fromEpochSeconds(this.epochSeconds, this.nanos);
            }
            throw new InstantParseException("The parsed date is outside the range representable by Instant (Unix epoch second " + this.epochSeconds + ")");
        }

        @Override
        @Nullable
        public Instant toInstantOrNull() {
            if (this.epochSeconds < Instant.Companion.getMin().getEpochSeconds() || this.epochSeconds > Instant.Companion.getMax().getEpochSeconds()) {
                return null;
            }
            return Instant.Companion.fromEpochSeconds(this.epochSeconds, this.nanos);
        }

        /**
         * No validation at construction. The range is checked only when converting.
         */
        public EpochSecondsResult(long j, int i) {
            super();
            this.epochSeconds = j;
            this.nanos = i;
        }

        public final long getEpochSeconds() {
            return this.epochSeconds;
        }

        public final int getNanos() {
            return this.nanos;
        }
    }

    static final class ParseError implements InstantResult {

        @NonNull
        public final String error;
        @NonNull
        public final CharSequence input;

        @Override
        @NonNull
        public Instant toInstant() {
            // The message contains the error and the input as returned by
            // ParseUtils.truncate(input, 64), in quotes.
            throw new InstantParseException(this.error + " when parsing an Instant from \"" + ParseUtils.truncate(this.input, 64) + '\"');
        }

        @Override
        @Nullable
        public Instant toInstantOrNull() {
            return null;
        }

        public ParseError(@NonNull String error, @NonNull CharSequence input) {
            super();
            this.error = error;
            this.input = input;
        }

        @NonNull
        public final String getError() {
            return this.error;
        }

        @NonNull
        public final CharSequence getInput() {
            return this.input;
        }
    }
}
