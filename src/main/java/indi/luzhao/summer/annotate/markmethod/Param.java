/*
 * Parameter annotation kept at runtime for reflection; its value has no default, so every use must
 * supply one.
 */
package indi.luzhao.summer.annotate.markmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Request parameter
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface Param {
    String value();
}
