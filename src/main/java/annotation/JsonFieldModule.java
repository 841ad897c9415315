/*
 * Hooks into fastjson's global serialize config so that bean properties marked
 * JsonFieldAnnotation(serialize = false) are left out of the JSON. For each class that fastjson
 * asks about, createSerializer builds the usual bean serializer only when the class has such
 * properties, and attaches this object to it as a pre-filter. apply then drops those names. The
 * names for each class are found once by reflection and cached in a concurrent map that both paths
 * share.
 */
package annotation;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilterable;
import com.alibaba.fastjson.spi.Module;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes fastjson leave out the fields and getters marked JsonFieldAnnotation(serialize = false),
 * as it does for JSONField(serialize = false).
 */
public final class JsonFieldModule implements Module, PropertyPreFilter {
    private static final JsonFieldModule INSTANCE = new JsonFieldModule();
    /**
     * Read and set only inside the synchronized install, so the module is registered at most once.
     */
    private static boolean installed = false;
    private final Map<Class<?>, Set<String>> skipped = new ConcurrentHashMap<>();

    public static synchronized void install() {
        if (!installed) {
            SerializeConfig.getGlobalInstance().register(INSTANCE);
            installed = true;
        }
    }

    @Override
    public ObjectDeserializer createDeserializer(ParserConfig config, Class type) {
        // Returning null leaves deserialization to fastjson's own handling.
        return null;
    }

    @Override
    public ObjectSerializer createSerializer(SerializeConfig config, Class type) {
        if (getSkipped(type).isEmpty()) {
            // Returning null lets fastjson use its default serializer for classes with nothing to
            // skip.
            return null;
        }
        ObjectSerializer serializer = config.createJavaBeanSerializer(type);
        ((SerializeFilterable) serializer).addFilter(this);
        return serializer;
    }

    @Override
    public boolean apply(JSONSerializer serializer, Object source, String name) {
        // Returning false drops the property; a getter isHidden marked serialize = false gives
        // "hidden", so "hidden" is left out.
        return !getSkipped(source.getClass()).contains(name);
    }

    // 被标记为不序列化的属性名
    private Set<String> getSkipped(Class<?> type) {
        Set<String> names = skipped.get(type);
        if (names == null) {
            names = new HashSet<>();
            // getFields and getMethods see public members only, inherited ones included.
            for (Field field : type.getFields()) {
                JsonFieldAnnotation annotation = field.getAnnotation(JsonFieldAnnotation.class);
                if (annotation != null && !annotation.serialize()) names.add(field.getName());
            }
            for (Method method : type.getMethods()) {
                JsonFieldAnnotation annotation = method.getAnnotation(JsonFieldAnnotation.class);
                // The get or is prefix is cut and the first letter lowercased, so getFileSize
                // becomes "fileSize"; a method named just "get" leaves an empty name and is
                // skipped.
                String name = method.getName().replaceFirst("^(get|is)", "");
                if (annotation != null && !annotation.serialize() && !name.isEmpty()) {
                    names.add(Character.toLowerCase(name.charAt(0)) + name.substring(1));
                }
            }
            // Two threads may compute the same set at once; the later put replaces it with an
            // equal set.
            skipped.put(type, names);
        }
        return names;
    }
}
