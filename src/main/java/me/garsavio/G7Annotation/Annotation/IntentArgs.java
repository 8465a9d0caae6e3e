/*
 * Runtime-kept field annotation whose key has no default, so every use must name one.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：定义intent参数传递中的key
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
//The annotation can be only used above fields.
public @interface IntentArgs
{
    String key();
}
