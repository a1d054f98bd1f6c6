package com.lorradex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Build metadata on a class: four numbers, the third shared by a package and the fourth per
 * class. Nothing reads it at run time.
 */
@Target(ElementType.TYPE)
public @interface ClassInfo {
    int[] value() default {};

    int[] codes() default {};
}
