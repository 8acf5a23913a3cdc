package com.brivilio.qwframework.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The place of a field in the serialized form, lowest first. Once one field of a class has it,
 * every serialized field of that class must.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QWSerializerFieldOrder
{
    int value();
}
