package com.brivilio.qwframework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime because QWTypeManager.addType reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface QWTypeAlias 
{
    /**
     * The type may be in the form: "name;"
     * Multiple names may be separated with a semi colon.
     */
    String type();
    
    String member() default "";
    
}
