/*
 * Marker annotation for fields, declared for both Java and Kotlin targets; with SOURCE retention
 * on both it is dropped at compile time and never reaches class files or runtime.
 */
package unnamed;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;
import kotlin.annotation.MustBeDocumented;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) // Annotation可以用来修饰什么类型
@Documented // 注解的作用就是被描述在用来生成javadoc中
@kotlin.annotation.Target(
		allowedTargets = AnnotationTarget.FIELD // 允许使用注解的target类型
)
@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
public @interface FieldMarker {}
