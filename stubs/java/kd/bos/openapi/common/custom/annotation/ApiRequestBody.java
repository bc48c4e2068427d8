package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the Cosmic platform's OpenAPI annotation ApiRequestBody (not Kingdee code): the parameter bound
 * to the JSON request body.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRequestBody {

    String value() default "";

    boolean required() default false;
}
