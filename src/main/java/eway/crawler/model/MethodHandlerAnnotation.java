/*
 * Marks methods with a key string kept at runtime so reflection can read it, e.g. "message.date".
 */
package eway.crawler.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface MethodHandlerAnnotation {
	String key() ;
}
