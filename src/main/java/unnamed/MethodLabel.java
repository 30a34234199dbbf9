/*
 * Method annotation kept at runtime for reflection, holding a required label value and an optional
 * parameter-names string that defaults to empty.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)//在运行时可以获取
@Target({ElementType.METHOD})
public @interface MethodLabel {
    /* 标签值 */
    String value();

    /* 方法参数名 */
    String argNames() default "";
}
