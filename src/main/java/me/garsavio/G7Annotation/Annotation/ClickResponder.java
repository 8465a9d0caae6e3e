/*
 * Runtime-kept, inherited method annotation naming the views whose clicks a method handles, by int
 * ids or by resource-name strings; each array defaults to a single 0 or empty entry.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：绑定View点击事件的注解。
 *                     只能用在方法。有id和idStr两种（推荐使用id），表示要绑定点击响应事件的id。id和idStr任意填写一个即可（大部分项目使用R.id的常量值，要传的就是这个int值。）
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ClickResponder {
    int[] id() default {0};

    String[] idStr() default {""};

}
