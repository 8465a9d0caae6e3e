/*
 * Kept at run time on types, so reflection can read the id while the app runs.
 */
package me.garsavio.G7Annotation.Service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The id under which SV.explorePackage registers a service.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceRegister {
    /**
     * The id is the empty string when none is given.
     */
    String id() default "";
}
