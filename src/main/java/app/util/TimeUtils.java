package app.util;

/**
 * DateUtils 的另一个名字
 */
public class TimeUtils extends DateUtils {
}
