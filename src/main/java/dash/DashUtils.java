package dash;

import org.dom4j.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves DASH XML attributes to and from the public String fields of the mpd model.
 */
public final class DashUtils {
    private static final Pattern DURATION = Pattern.compile(
            "P(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    /**
     * Sets each public String field from the attribute of the same name.
     */
    public static void applyAttributes(Object target, Element element) {
        for (Field field : target.getClass().getFields()) {
            if (isAttributeField(field)) {
                String value = element.attributeValue(field.getName());
                if (value != null) {
                    try {
                        field.set(target, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes each non-null public String field as an attribute; mpdUrl is kept out.
     */
    public static void copyAttributes(Object source, Element element) {
        for (Field field : source.getClass().getFields()) {
            if (isAttributeField(field) && !"mpdUrl".equals(field.getName())) {
                try {
                    Object value = field.get(source);
                    if (value != null) {
                        element.addAttribute(field.getName(), (String) value);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isAttributeField(Field field) {
        return field.getType() == String.class && !Modifier.isStatic(field.getModifiers());
    }

    /**
     * Whole seconds of an ISO 8601 duration such as "PT1M3.5S" (63) or "P1DT2H"; null or
     * unreadable text gives 0.
     */
    public static int parseSeconds(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher matcher = DURATION.matcher(duration.trim());
        if (!matcher.matches()) {
            return 0;
        }
        double[] units = {86400, 3600, 60, 1};
        double seconds = 0;
        for (int i = 0; i < units.length; i++) {
            String part = matcher.group(i + 1);
            if (part != null) {
                seconds += Double.parseDouble(part) * units[i];
            }
        }
        return (int) seconds;
    }
}
