/*
 * Class annotation naming a layout; G7Fragment.onCreateView reads it, using id when non-zero and
 * otherwise resolving idStr as a layout resource name.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：声明布局的注解，只能用在类上
 * 传入id和idStr两种方法（都传的优先使用id）（大部分项目使用R.layout的常量值，要传的就是这个int值）
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
    int id() default 0; // id

    String idStr() default ""; // or idStr name
}
