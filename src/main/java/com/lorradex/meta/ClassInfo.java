package com.lorradex.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Build metadata on a class, under the element name each package uses. Nothing reads it at run
 * time.
 */
@Target(ElementType.TYPE)
public @interface ClassInfo {
    int[] value() default {};

    int[] data() default {};

    int[] tag() default {};
}
