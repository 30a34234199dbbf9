/*
 * Declares a runtime-retained method annotation with a required value string and an optional
 * argNames string.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodSignature {
    String argNames() default "";

    String value();
}
