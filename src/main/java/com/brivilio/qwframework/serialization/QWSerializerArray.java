package com.brivilio.qwframework.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The length limit of an array field; a fixed-length array is written without its length.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QWSerializerArray
{
    int maxLength() default Integer.MAX_VALUE;

    boolean fixedLength() default false;
}
