/*
 * Runtime-visible field annotation with serialize and deserialize flags; both default to true, so
 * a bare annotation disables neither.
 */
package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldSerialization
{
    boolean serialize() default true;
    boolean deserialize() default true;
}
