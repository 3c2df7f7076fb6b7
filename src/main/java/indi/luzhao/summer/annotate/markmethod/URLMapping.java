/*
 * Method annotation retained at runtime whose string value has no default and must be given
 * wherever it is applied.
 */
package indi.luzhao.summer.annotate.markmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * URL mapping
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface URLMapping {
    String value();
}
