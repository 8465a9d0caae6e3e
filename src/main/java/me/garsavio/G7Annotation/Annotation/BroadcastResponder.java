/*
 * Runtime-kept, inherited method annotation holding one or more broadcast action names;
 * G7Application marks its onUserLaunchApp hook with it.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：添加广播回调响应，需广播Action
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BroadcastResponder
{
    String[] action() default {""};
}
