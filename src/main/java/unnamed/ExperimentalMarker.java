package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source-only marker for functions and property accessors.
 */
@am7
@bw9(ms.SOURCE)
@efb(allowedTargets = {ns.FUNCTION, ns.PROPERTY_GETTER, ns.PROPERTY_SETTER})
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface ExperimentalMarker {}
