/*
 * Field annotation read by JSONizer and JSONableObject: when writing, only the first key is used;
 * when reading, the keys are tried in order, and defValue fills the field when no key is present.
 */
package me.garsavio.G7Annotation.Annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @describe：可以使用在字段上的注解，注解了此注解的字段，会对此字段进行转换JSON处理，内部属性default value的设置，说明若json传过来为null，则对象设定为default value
 * key参数需要配置一个参数名称
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONDict {
    String[] key() default {""};

    String defValue() default "";
}
