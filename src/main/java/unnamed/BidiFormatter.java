/*
 * Wraps text for display inside a surrounding text direction by adding Unicode embedding and mark
 * characters. A formatter holds the context direction, a flag word and an TextDirectionHeuristicCompat heuristic; Builder
 * fills these from a locale, a boolean or defaults, and hands back one of two shared instances
 * when nothing differs from the defaults. unicodeWrap asks the heuristic whether the text reads
 * right-to-left and embeds it between RLE or LRE and PDF when that differs from the context. It
 * then adds leading and trailing marks chosen from the direction of the text's first and last
 * strong characters. DirectionalityEstimator performs those first and last scans, optionally
 * skipping HTML tags and entities.
 */
package unnamed;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;

import android.text.SpannableStringBuilder;

import java.util.Locale;

import static java.lang.Character.DIRECTIONALITY_BOUNDARY_NEUTRAL;
import static java.lang.Character.DIRECTIONALITY_LEFT_TO_RIGHT;
import static java.lang.Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING;
import static java.lang.Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE;
import static java.lang.Character.DIRECTIONALITY_OTHER_NEUTRALS;
import static java.lang.Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT;
import static java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT;
import static java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
import static java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING;
import static java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE;
import static java.lang.Character.DIRECTIONALITY_WHITESPACE;

/**
 * A utility class to re-format a given string for unicode Bidi.
 *
 * <p>
 * The BidiFormatter provides APIs to "wrap" a given string for
 * use in a context with a possibly different directionality.
 *
 * <p>
 * When the directionality of the text differs from the context, the wrapped
 * text is LRE ... PDF or RLE ... PDF embedded. When isolation is requested, an
 * LRM (U+200E) or RLM (U+200F) may be inserted after the text, and also before
 * it when stereo reset is enabled.
 */
public final class BidiFormatter {

	/**
	 * Equal to FLAG_STEREO_REGARDLESS, so default formatters have stereo reset enabled and
	 * unicodeWrap adds a leading mark when isolating.
	 */
	public static final int DEFAULT_FLAGS = 2;

	public static final TextDirectionHeuristicCompat DEFAULT_TEXT_DIRECTION_HEURISTIC = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;

	/**
	 * Shared instances returned by Builder.build whenever flags and heuristic are still the
	 * defaults, so every caller asking for defaults gets the same object; all its fields are
	 * final.
	 */
	public static final BidiFormatter DEFAULT_LTR_INSTANCE =
			new BidiFormatter(false, DEFAULT_FLAGS, DEFAULT_TEXT_DIRECTION_HEURISTIC);

	public static final BidiFormatter DEFAULT_RTL_INSTANCE =
			new BidiFormatter(true, DEFAULT_FLAGS, DEFAULT_TEXT_DIRECTION_HEURISTIC);

	/**
	 * A builder for creating customized instances of {@link BidiFormatter}.
	 *
	 * @see BidiFormatter#create()
	 * @see BidiFormatter#createForLocale(Locale)
	 * @see BidiFormatter#createForRtlContext(boolean)
	 */
	public static final class Builder {

		/**
		 * One of the three settings build passes to the formatter; every constructor sets them
		 * through initialize, and the setters change them afterwards.
		 */
		public boolean isRtlContext;

		public int flags;

		public TextDirectionHeuristicCompat textDirectionHeuristic;


		/**
		 * Reads the default locale once, at construction; a later change of the default locale
		 * does not affect this builder.
		 */
		public Builder() {
			initialize(isRtlLocale(Locale.getDefault()));
		}

		public Builder(boolean isContextRtl) {
			initialize(isContextRtl);
		}

		public Builder(Locale locale) {
			initialize(isRtlLocale(locale));
		}


		public static BidiFormatter getDefaultInstanceFromContext(boolean isContextRtl) {
			return isContextRtl ? DEFAULT_RTL_INSTANCE : DEFAULT_LTR_INSTANCE;
		}


		public BidiFormatter build() {
			// This is a reference comparison, so only the exact default heuristic object counts as
			// default. With default settings no formatter is allocated, e.g. new
			// Builder(true).build() returns DEFAULT_RTL_INSTANCE.
			if (flags == DEFAULT_FLAGS
					&& textDirectionHeuristic == DEFAULT_TEXT_DIRECTION_HEURISTIC) {
				return getDefaultInstanceFromContext(isRtlContext);
			}
			return new BidiFormatter(isRtlContext, flags, textDirectionHeuristic);
		}


		public final void initialize(boolean isContextRtl) {
			isRtlContext = isContextRtl;
			textDirectionHeuristic = DEFAULT_TEXT_DIRECTION_HEURISTIC;
			flags = DEFAULT_FLAGS;
		}


		public Builder setTextDirectionHeuristic(TextDirectionHeuristicCompat heuristic) {
			textDirectionHeuristic = heuristic;
			return this;
		}

		/**
		 * Touches only the FLAG_STEREO_REGARDLESS bit; since it equals DEFAULT_FLAGS,
		 * setStereoReset(false) leaves flags at 0 and makes build create a new instance.
		 */
		public Builder setStereoReset(boolean stereoReset) {
			if (stereoReset) {
				flags |= FLAG_STEREO_REGARDLESS;
			} else {
				flags &= ~FLAG_STEREO_REGARDLESS;
			}
			return this;
		}
	}

	// Unicode formatting characters

	public static final char LRE_CHAR = (char) 0x202A;

	public static final char RLE_CHAR = (char) 0x202B;

	public static final char PDF_CHAR = (char) 0x202C;

	public static final char LRM_CHAR = (char) 0x200E;

	public static final char RLM_CHAR = (char) 0x200F;

	public static final String LRM_STRING = Character.toString(LRM_CHAR);

	public static final String RLM_STRING = Character.toString(RLM_CHAR);

	public static final String EMPTY_STRING = "";

	/**
	 * Bit in flags that makes unicodeWrap also place a leading mark before isolated text.
	 */
	public static final int FLAG_STEREO_REGARDLESS = 2;


	// Directionality
	public static final int DIR_LTR = -1;

	/**
	 * Results of getEntryDirection and getExitDirection; DIR_UNKNOWN means no strong character
	 * decided the direction.
	 */
	public static final int DIR_UNKNOWN = 0;
	public static final int DIR_RTL = 1;

	/**
	 * Estimates directionality of a given string by various methods.
	 */
	public static class DirectionalityEstimator {

		/**
		 * Characters below this value have their directionality precomputed once in DIR_TYPE_CACHE
		 * by the static block; others are looked up through Character on every call.
		 */
		public static final int CACHE_SIZE = 1792;

		public static final byte[] DIR_TYPE_CACHE = new byte[CACHE_SIZE];

		static {
			for (int i = 0; i < CACHE_SIZE; i++) {
				DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
			}
		}

		public final CharSequence text;
		public final boolean isHtml;
		public final int length;
		/**
		 * Scan cursor shared by all scanning methods, with lastChar holding the last character
		 * they read; every scan overwrites both, so one estimator must not run two scans at once.
		 */
		public int pos;

		public char lastChar;

		public DirectionalityEstimator(CharSequence text, boolean isHtml) {
			this.text = text;
			this.isHtml = isHtml;
			length = text.length();
		}


		public static byte getCachedDirectionality(char c) {
			return c < CACHE_SIZE ? DIR_TYPE_CACHE[c] : Character.getDirectionality(c);
		}

		/**
		 * Steps pos back over one code point and returns its directionality. A low surrogate makes
		 * it read the whole pair and move pos by two. In HTML mode a '>' or ';' triggers a
		 * backward skip of a tag or entity, which may move pos further. Requires pos > 0.
		 */
		public byte getPreviousDirectionality() {
			lastChar = text.charAt(pos - 1);
			if (Character.isLowSurrogate(lastChar)) {
				int codePoint = Character.codePointBefore(text, pos);
				pos -= Character.charCount(codePoint);
				return Character.getDirectionality(codePoint);
			}
			pos--;
			byte dir = getCachedDirectionality(lastChar);
			if (isHtml) {
				if (lastChar == '>') {
					dir = skipTagBackward();
				} else if (lastChar == ';') {
					dir = skipEntityBackward();
				}
			}
			return dir;
		}

		/**
		 * Forward counterpart: reads the code point at pos, advances by one or two chars, and in
		 * HTML mode treats '<' and '&' as the start of a tag or entity. Requires pos < length.
		 */
		public byte getNextDirectionality() {
			lastChar = text.charAt(pos);
			if (Character.isHighSurrogate(lastChar)) {
				int codePoint = Character.codePointAt(text, pos);
				pos += Character.charCount(codePoint);
				return Character.getDirectionality(codePoint);
			}
			pos++;
			byte dir = getCachedDirectionality(lastChar);
			if (isHtml) {
				if (lastChar == '<') {
					dir = skipTagForward();
				} else if (lastChar == '&') {
					dir = skipEntityForward();
				}
			}
			return dir;
		}

		/**
		 * Finds the direction of the first strong character, honouring explicit embeddings and
		 * overrides. A strong character at level 0 decides at once. Any other non-formatting
		 * character inside an embedding ends the forward scan. If the innermost embedding is still
		 * open, its direction is the answer; otherwise the scan walks back to the opener at that
		 * level. Example: RLE, LRE, PDF, 'x' leaves level 1 with no open direction, and walking
		 * back skips the popped LRE and returns DIR_RTL from the RLE.
		 */
		public int getEntryDirection() {
			pos = 0;
			int embeddingLevel = 0;
			int embeddingLevelDir = DIR_UNKNOWN;
			int firstNonEmptyEmbeddingLevel = 0;
			while (pos < length && firstNonEmptyEmbeddingLevel == 0) {
				switch (getNextDirectionality()) {
					case DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
					case DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
						embeddingLevel++;
						embeddingLevelDir = DIR_LTR;
						break;
					case DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
					case DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
						embeddingLevel++;
						embeddingLevelDir = DIR_RTL;
						break;
					case DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
						embeddingLevel--;
						embeddingLevelDir = DIR_UNKNOWN;
						break;
					case DIRECTIONALITY_BOUNDARY_NEUTRAL:
						break;
					case DIRECTIONALITY_LEFT_TO_RIGHT:
						if (embeddingLevel == 0) {
							return DIR_LTR;
						}
						firstNonEmptyEmbeddingLevel = embeddingLevel;
						break;
					case DIRECTIONALITY_RIGHT_TO_LEFT:
					case DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
						if (embeddingLevel == 0) {
							return DIR_RTL;
						}
						firstNonEmptyEmbeddingLevel = embeddingLevel;
						break;
					default:
						firstNonEmptyEmbeddingLevel = embeddingLevel;
						break;
				}
			}

			// Empty text, or text holding only neutrals and formatting characters at level 0, ends
			// here.
			if (firstNonEmptyEmbeddingLevel == 0) {
				return DIR_UNKNOWN;
			}

			// The last explicit character seen was a push with no pop after it, so the text it
			// encloses starts in that direction.
			if (embeddingLevelDir != DIR_UNKNOWN) {
				return embeddingLevelDir;
			}

			// Walk back to the embedding that encloses the first non-empty level
			while (pos > 0) {
				switch (getPreviousDirectionality()) {
					case DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
					case DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
						if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
							return DIR_LTR;
						}
						embeddingLevel--;
						break;
					case DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
					case DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
						if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
							return DIR_RTL;
						}
						embeddingLevel--;
						break;
					case DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
						embeddingLevel++;
						break;
					default:
						break;
				}
			}
			return DIR_UNKNOWN;
		}

		/**
		 * Scans backward from the end for the direction of the last strong character. Going back,
		 * a PDF raises the level and an opener lowers it. An opener whose level equals the level
		 * of the last non-empty text gives that text's direction. Example: 'abc', RLE, a
		 * right-to-left letter, PDF: the PDF makes the level 1, the letter records level 1, and
		 * the RLE at level 1 returns DIR_RTL before 'abc' is reached.
		 */
		public int getExitDirection() {
			pos = length;
			int embeddingLevel = 0;
			int lastNonEmptyEmbeddingLevel = 0;
			while (pos > 0) {
				switch (getPreviousDirectionality()) {
					case DIRECTIONALITY_LEFT_TO_RIGHT:
						if (embeddingLevel == 0) {
							return DIR_LTR;
						}
						if (lastNonEmptyEmbeddingLevel == 0) {
							lastNonEmptyEmbeddingLevel = embeddingLevel;
						}
						break;
					case DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
					case DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
						if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
							return DIR_LTR;
						}
						embeddingLevel--;
						break;
					case DIRECTIONALITY_RIGHT_TO_LEFT:
					case DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
						if (embeddingLevel == 0) {
							return DIR_RTL;
						}
						if (lastNonEmptyEmbeddingLevel == 0) {
							lastNonEmptyEmbeddingLevel = embeddingLevel;
						}
						break;
					case DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
					case DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
						if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
							return DIR_RTL;
						}
						embeddingLevel--;
						break;
					case DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
						embeddingLevel++;
						break;
					case DIRECTIONALITY_BOUNDARY_NEUTRAL:
						break;
					default:
						if (lastNonEmptyEmbeddingLevel == 0) {
							lastNonEmptyEmbeddingLevel = embeddingLevel;
						}
						break;
				}
			}

			return DIR_UNKNOWN;
		}


		/**
		 * Called after a ';' was read backward. If an '&' appears before another ';', the whole
		 * entity counts as whitespace and pos stays at the '&'. Otherwise pos and lastChar are
		 * restored and the ';' counts as an ordinary neutral.
		 */
		public final byte skipEntityBackward() {
			int initialPos = pos;
			while (pos > 0) {
				lastChar = text.charAt(--pos);
				if (lastChar == '&') {
					return DIRECTIONALITY_WHITESPACE;
				}
				if (lastChar == ';') {
					break;
				}
			}
			pos = initialPos;
			lastChar = ';';
			return DIRECTIONALITY_OTHER_NEUTRALS;
		}

		/**
		 * Consumes through the next ';' or to the end, so an unterminated entity swallows the rest
		 * of the text as whitespace.
		 */
		public final byte skipEntityForward() {
			while (pos < length && (lastChar = text.charAt(pos++)) != ';') {
			}
			return DIRECTIONALITY_WHITESPACE;
		}


		/**
		 * Called after a '>' was read backward: scans to the matching '<', jumping over quoted
		 * runs so a '>' inside an attribute value is passed over. Meeting another '>', or reaching
		 * the start without a '<', restores pos and reports the '>' as a neutral.
		 */
		public final byte skipTagBackward() {
			int initialPos = pos;
			while (pos > 0) {
				lastChar = text.charAt(--pos);
				if (lastChar == '<') {
					return DIRECTIONALITY_WHITESPACE;
				}
				if (lastChar == '>') {
					break;
				}
				//`>` character inside a quoted attribute value does not end a tag.
				if (lastChar == '"' || lastChar == '\'') {
					char quote = lastChar;
					while (pos > 0 && (lastChar = text.charAt(--pos)) != quote) {
					}
				}
			}
			pos = initialPos;
			lastChar = '>';
			return DIRECTIONALITY_OTHER_NEUTRALS;
		}

		/**
		 * A closing '>' turns the whole tag into whitespace with pos just after it; without one,
		 * pos returns to just after the '<', which then counts as a neutral.
		 */
		public final byte skipTagForward() {
			int initialPos = pos;
			while (pos < length) {
				lastChar = text.charAt(pos++);
				if (lastChar == '>') {
					return DIRECTIONALITY_WHITESPACE;
				}
				// Same as above - skipping the quoted attribute value.
				if (lastChar == '"' || lastChar == '\'') {
					char quote = lastChar;
					while (pos < length && (lastChar = text.charAt(pos++)) != quote) {
					}
				}
			}
			pos = initialPos;
			lastChar = '<';
			return DIRECTIONALITY_OTHER_NEUTRALS;
		}
	}

	public final boolean isRtlContext;

	public final int flags;

	public final TextDirectionHeuristicCompat textDirectionHeuristic;


	public static BidiFormatter create() {
		return new Builder().build();
	}


	public static BidiFormatter createForLocale(Locale locale) {
		return new Builder(locale).build();
	}


	public static BidiFormatter createForRtlContext(boolean isContextRtl) {
		return new Builder(isContextRtl).build();
	}


	/**
	 * True only when TextUtilsCompat.getLayoutDirectionFromLocale returns 1 for the locale.
	 */
	public static boolean isRtlLocale(Locale locale) {
		return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == 1;
	}


	/**
	 * Plain-text scan: HTML markup is read as ordinary characters.
	 */
	public static int getEntryDirection(CharSequence str) {
		return new DirectionalityEstimator(str, false /* isHTML */).getEntryDirection();
	}


	public static int getExitDirection(CharSequence str) {
		return new DirectionalityEstimator(str, false /* isHTML */).getExitDirection();
	}

	public BidiFormatter(boolean isRtlContext, int flags,
						  TextDirectionHeuristicCompat heuristic) {
		this.isRtlContext = isRtlContext;
		this.flags = flags;
		textDirectionHeuristic = heuristic;
	}


	public boolean isStereoResetEnabled() {
		return (flags & FLAG_STEREO_REGARDLESS) != 0;
	}


	public boolean isRtl(String str) {
		return isRtl((CharSequence) str);
	}

	public boolean isRtl(CharSequence str) {
		return textDirectionHeuristic.isRtl(str, 0, str.length());
	}


	public boolean isRtlContext() {
		return isRtlContext;
	}


	/**
	 * Returns a mark that keeps the text's trailing direction from affecting what follows. In an
	 * LTR context an LRM is needed if the heuristic calls the text RTL or its last strong
	 * character is RTL. In an RTL context an RLM is needed if the text is not RTL or ends LTR. The
	 * exit scan runs only when the heuristic result alone does not decide. Example: LTR context,
	 * 'abc' followed by a right-to-left word gives LRM.
	 */
	public final String getTrailingMark(CharSequence str, TextDirectionHeuristicCompat heuristic) {
		boolean isCurrentTextRtl = heuristic.isRtl(str, 0, str.length());
		if (!isRtlContext && (isCurrentTextRtl
				|| getExitDirection(str) == DIR_RTL)) {
			return LRM_STRING;
		} else if (isRtlContext && (!isCurrentTextRtl
				|| getExitDirection(str) == DIR_LTR)) {
			return RLM_STRING;
		} else {
			return EMPTY_STRING;
		}
	}

	/**
	 * Same decision as getTrailingMark but based on the entry direction, guarding the text against
	 * what precedes it.
	 */
	public final String getLeadingMark(CharSequence str, TextDirectionHeuristicCompat heuristic) {
		boolean isCurrentTextRtl = heuristic.isRtl(str, 0, str.length());
		if (!isRtlContext && (isCurrentTextRtl
				|| getEntryDirection(str) == DIR_RTL)) {
			return LRM_STRING;
		} else if (isRtlContext && (!isCurrentTextRtl
				|| getEntryDirection(str) == DIR_LTR)) {
			return RLM_STRING;
		} else {
			return EMPTY_STRING;
		}
	}


	public CharSequence unicodeWrap(CharSequence str) {
		return unicodeWrap(str, textDirectionHeuristic, true /* isolate */);
	}


	public CharSequence unicodeWrap(CharSequence str,
												 TextDirectionHeuristicCompat heuristic) {
		return unicodeWrap(str, heuristic, true /* isolate */);
	}


	/**
	 * Builds the result in this order: the leading mark (only with stereo reset and isolate), then
	 * the text, embedded in RLE or LRE and PDF when its direction differs from the context, then
	 * the trailing mark when isolate is set. Example: LTR context, text judged RTL, default flags
	 * gives leading mark, RLE, text, PDF, trailing mark. Null input gives null.
	 */
	public CharSequence unicodeWrap(CharSequence str,
												 TextDirectionHeuristicCompat heuristic, boolean isolate) {
		if (str == null) {
			return null;
		}
		boolean isRtl = heuristic.isRtl(str, 0, str.length());
		SpannableStringBuilder result = new SpannableStringBuilder();
		if (isStereoResetEnabled() && isolate) {
			// The mark scans use TextDirectionHeuristicsCompat.RTL for text judged RTL and TextDirectionHeuristicsCompat.LTR otherwise; the heuristic
			// passed in only decides isRtl.
			result.append(
					getLeadingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
		}
		if (isRtl != isRtlContext) {
			result.append(isRtl ? RLE_CHAR : LRE_CHAR);
			result.append(str);
			result.append(PDF_CHAR);
		} else {
			result.append(str);
		}
		if (isolate) {
			result.append(
					getTrailingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
		}
		return result;
	}


	public CharSequence unicodeWrap(CharSequence str, boolean isolate) {
		return unicodeWrap(str, textDirectionHeuristic, isolate);
	}

	public String unicodeWrapString(String str) {
		return unicodeWrapString(str, textDirectionHeuristic, true /* isolate */);
	}


	public String unicodeWrapString(String str, TextDirectionHeuristicCompat heuristic) {
		return unicodeWrapString(str, heuristic, true /* isolate */);
	}


	/**
	 * Same as unicodeWrap but flattened to a String, so any spans the input carried are not kept.
	 */
	public String unicodeWrapString(String str, TextDirectionHeuristicCompat heuristic,
									boolean isolate) {
		if (str == null) {
			return null;
		}
		return unicodeWrap(str, heuristic, isolate).toString();
	}


	public String unicodeWrapString(String str, boolean isolate) {
		return unicodeWrapString(str, textDirectionHeuristic, isolate);
	}
}
