/*
 * Declares a source-retained marker annotation with no members.
 */
package unnamed;

import androidx.annotation.RestrictTo;
import kotlin.annotation.AnnotationRetention;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public @interface LibraryGroupMarker {
}
