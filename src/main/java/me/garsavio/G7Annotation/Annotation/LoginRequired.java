/*
 * Inherited class annotation carrying an entry class, defaulting to NullEntry, and a url string
 * with a fixed default, both readable at runtime.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 凡是带有LoginRequired注解的Activity类将在启动前先启动LoginEntryClass
 * 该类为LoginEntryClass的Annotation
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoginRequired
{
    public Class<?> entry() default NullEntry.class; //若没有配置参数，默认为空实现

    public String url() default "g7://account/login";
}
