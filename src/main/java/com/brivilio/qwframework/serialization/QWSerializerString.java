package com.brivilio.qwframework.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a string field, or each string of an array, is encoded. The maximum length in bytes also
 * decides the size of the length prefix: one byte below 255, two below 65535, else four.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QWSerializerString
{
    String charsetName() default "UTF8";

    int maxBufferLength() default Integer.MAX_VALUE;

    boolean fixedLength() default false;

    boolean autoIntern() default false;
}
