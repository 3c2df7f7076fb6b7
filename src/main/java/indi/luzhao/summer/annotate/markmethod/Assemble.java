package indi.luzhao.summer.annotate.markmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fill in the class <strong>field</strong> with the value in JSON with the same name as the field name
 * <p>
 * Can specify a key name that corresponds to a field
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface Assemble {

    /**
     * Empty by default, leaving the key to be the field's own name as described above.
     */
    String value() default "";
}
