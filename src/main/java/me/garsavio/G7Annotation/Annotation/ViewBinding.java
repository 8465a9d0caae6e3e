package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：view控件绑定注解，通过id或idStr绑定view控件，
 *                     click和longClick为点击、长按响应方法的名称
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
//The annotation can be only used above fields.
public @interface ViewBinding {
    int id() default 0; // id

    String idStr() default ""; // or idStr name

    /**
     * click and longClick are method names given as strings, not references or ids.
     */
    String click() default ""; // click listener'name

    String longClick() default ""; // long-click listener's name
}
