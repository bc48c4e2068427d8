/*
 * Formats, parses and shifts dates. Each call creates its own SimpleDateFormat or Calendar, which
 * use the default time zone and locale. A null date gives null, and a null pattern falls back to
 * yyyy-MM-dd.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具（电子档案公共库）。所有方法空值安全，不抛受检异常。
 */
public final class DateUtils {

    /** 默认显示格式 */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /** 按默认格式 yyyy-MM-dd 格式化；null → null */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /** 按 SimpleDateFormat 格式化；null 日期 → null */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call is needed because SimpleDateFormat instances are not
        // thread-safe; an invalid pattern throws IllegalArgumentException, which is not caught.
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
    }

    /**
     * Same result as format(date).
     */
    public static String formatDate(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /** 当前日期按格式输出 */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    /** 加若干年；null → null */
    public static Date addYear(Date date, int years) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add clamps the day, so a leap day moved into a non-leap year lands on the last
        // day of February.
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** 当月第一天 00:00:00.000 */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Any moment in a month becomes the first day of that month at local midnight.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 当月最后一天 23:59:59.999（用作包含的上界） */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum yields 28 to 31 depending on the month and leap year.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** 解析日期；空串或格式不符 → null */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern);
            // Non-lenient parsing rejects values such as month 13 instead of rolling them into the
            // next year. parse(String) still accepts trailing text after a matching prefix.
            f.setLenient(false);
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
