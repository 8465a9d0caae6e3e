/*
 * Runtime-visible, inherited class annotation holding the url AN.explorePackage registers an
 * activity under; an empty url, the default, is skipped.
 */
package me.garsavio.G7Annotation.Navigator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface URLRegister {
	String url() default "";
}
