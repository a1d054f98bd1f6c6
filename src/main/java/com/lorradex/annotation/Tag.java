package com.lorradex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Build metadata on a class, the same four numbers as {@link ClassInfo}. Nothing reads it. */
@Target(ElementType.TYPE)
public @interface Tag {
    int[] value();
}
