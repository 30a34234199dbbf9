/*
 * Declares a source-retained marker annotation with no members.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@bw9(ms.SOURCE)
@av9(av9.a.LIBRARY_GROUP)
public @interface LibraryGroupMarker {
}
