package annotation;

import com.alibaba.fastjson.annotation.JSONField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or getter that fastjson leaves out, as JSONField(serialize = false) does; fastjson
 * reads the JSONField this annotation carries.
 */
@JSONField(serialize = false)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JsonFieldAnnotation {
    boolean serialize() default true;
}
