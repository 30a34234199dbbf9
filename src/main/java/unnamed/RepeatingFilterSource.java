/*
 * Wraps another FilterSource, parsing a pattern into a kind and two bar counts and optionally
 * blurring the inner source's glyph, which is always retyped to 12.
 */
package unnamed;

public class RepeatingFilterSource extends FilterSource {
    
    public int singleCount;
    public int hasBorder;
    public int offsetX;
    public int offsetY;
    public int repeatCount;
    public float blurRadius = 0f;
    
    public FilterSource innerSource;
    public int filterKind;
    
    public RepeatingFilterSource(int repeatCount, String pattern, FilterSource throughputSource) {
        this.repeatCount = repeatCount;
        // Repeat counts below 1, including zero and negatives, become 1.
        if (this.repeatCount < 1) {
            this.repeatCount = 1;
        }
        this.innerSource = throughputSource;
        this.filterKind = parseFilterKind(pattern);
    }
    
    // 'l' -> 0, 'r' -> 1, 'c' -> 2 (default); counts '|' runs before and after the first letter
    public final int parseFilterKind(String pattern) {
        // The last letter wins and other characters are ignored. Each bar run sets its counter
        // anew, so only the last run on each side counts: for ||l| singleCount is 2, the kind 0
        // and hasBorder 1. A null pattern throws NullPointerException.
        int kind = 2;
        boolean isFirst = true;
        int len = pattern.length();
        for (int idx = 0; idx < len; idx++) {
            char ch = pattern.charAt(idx);
            switch (ch) {
                case 'l':
                    kind = 0;
                    isFirst = false;
                    break;
                case 'r':
                    kind = 1;
                    isFirst = false;
                    break;
                case 'c':
                    kind = 2;
                    isFirst = false;
                    break;
                case '|':
                    if (isFirst) {
                        singleCount = 1;
                    } else {
                        hasBorder = 1;
                    }
                    // Consumes the rest of the run so the outer loop resumes after it.
                    while ((idx + 1 < len) && (pattern.charAt(idx + 1) == '|')) {
                        if (isFirst) {
                            singleCount++;
                        } else {
                            hasBorder++;
                        }
                        idx++;
                    }
                    break;
            }
        }
        return kind;
    }
    
    @Override
    public BaseGlyph createFilter(GlyphFactory factory) {
        // With zero blur the inner source's glyph is returned unwrapped and retyped directly;
        // otherwise BlurredGlyph gets the radius and the parsed kind.
        BaseGlyph retVal = blurRadius == 0f ? innerSource.createFilter(factory) :
                new BlurredGlyph(innerSource.createFilter(factory),
                                                          blurRadius, filterKind);
        retVal.type = 12;
        return retVal;
    }
    
    public int getOffsetY() {
        return offsetY;
    }
    
    public int getOffsetX() {
        return offsetX;
    }
    
    public int getRepeatCount() {
        return repeatCount;
    }
    
    /**
     * Any bar run after the first letter makes this true.
     */
    public boolean hasBorderFlag() {
        return hasBorder != 0;
    }
    
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
    }
}
