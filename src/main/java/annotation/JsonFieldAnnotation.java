package annotation;

import com.alibaba.fastjson.annotation.JSONField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or getter of the download model; serialize = false keeps it out of the JSON.
 * fastjson reads the JSONField(serialize = false) this annotation carries.
 */
@JSONField(serialize = false)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JsonFieldAnnotation {
    boolean serialize() default true;
}
