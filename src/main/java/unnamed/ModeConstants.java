/*
 * Source-only annotation grouping int mode constants, with UNSET at -1 just below NONE.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ModeConstants {
    int UNSET = -1;
    int NONE = 0;
    int FIRST = 1;
    int SECOND = 2;
}
