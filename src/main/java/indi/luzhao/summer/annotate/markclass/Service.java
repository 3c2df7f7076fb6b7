/*
 * Marks a class as a service, kept at runtime and inherited by subclasses; its single value()
 * string defaults to empty.
 */
package indi.luzhao.summer.annotate.markclass;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Service annotation
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Inherited
public @interface Service {
    String value() default "";
}
