package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the Cosmic platform's OpenAPI annotation ApiPostMapping (not Kingdee code): a POST endpoint,
 * its path relative to the class's ApiMapping.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {

    String value();

    String desc() default "";
}
