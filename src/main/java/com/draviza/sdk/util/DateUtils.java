package com.draviza.sdk.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static final String FORMAT_YEAR_MONTH = "yyyy-MM";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_MONTH_DAY_CN = "MM月dd日";
    public static final String FORMAT_MONTH_DAY_TIME_CN = "MM月dd日 HH:mm";
    public static final String FORMAT_DAY_TIME_CN = "dd日 HH:mm";
    public static final String FORMAT_TIME = "HH:mm";
    public static final String FORMAT_SECONDS = "ss";
    public static final String FORMAT_DOT_DATE_MINUTE = "yyyy.MM.dd HH:mm";
    public static final String FORMAT_YEAR_MONTH_DAY_HOUR = "yyyyMMddHH";

    /**
     * 格式化时间
     */
    public static String getRelativeTime(Date date) {
        if (date == null) {
            return "";
        }

        long startTime = date.getTime();
        long endTime = Calendar.getInstance().getTime().getTime();

        long time = endTime - startTime;
        // Days are counted between local midnights, so each instant is shifted by its zone offset.
        TimeZone zone = TimeZone.getDefault();
        int days = (int) ((endTime + zone.getOffset(endTime)) / (1000 * 60 * 60 * 24)
                - (startTime + zone.getOffset(startTime)) / (1000 * 60 * 60 * 24));

        if (days == 0) {
            int hours = (int) (time / (60 * 60 * 1000));
            if (hours == 0) {
                long minutes = time / (60 * 1000);
                return Math.max(minutes, 1) + "分钟前";
            }
            return hours + "小时前";
        } else if (days == 1) {
            return "昨天";
        } else if (days == 2) {
            return "前天";
        } else if (days > 2 && days < 7) {
            return days + "天前";
        } else if (days / 7 < 4) {
            return days / 7 + "周前";
        } else if (days / 7 / 4 < 6) {
            return days / 7 / 4 + "个月前";
        } else if (days / 7 / 4 == 6) {
            return "半年前";
        } else {
            return formatDate(date, FORMAT_DATE);
        }
    }

    /**
     * 格式化时间
     */
    public static String getShortRelativeTime(Date date) {
        if (date == null) {
            return "";
        }

        long startTime = date.getTime();
        long endTime = Calendar.getInstance().getTime().getTime();

        long time = endTime - startTime;
        int days = (int) (time / (1000 * 60 * 60 * 24));

        if (days == 0) {
            int hours = (int) (time / (60 * 60 * 1000));
            if (hours == 0) {
                long minutes = time / (60 * 1000);
                return Math.max(minutes, 1) + "分钟前";
            }
            return hours + "小时前";
        } else if (days < 1 || days > 3) {
            return formatDate(date, FORMAT_DATE);
        }
        return days + "天前";
    }

    /**
     * 日期范围格式化
     */
    public static String formatDateRange(@NonNull Date start, @NonNull Date end) {
        StringBuilder builder = new StringBuilder();

        if (isSameDay(start, end)) {
            builder.append(formatDate(start, "MM-dd"));
            builder.append(" ");
            builder.append(formatDate(start, "HH:mm"));
            builder.append("-");
            builder.append(formatDate(end, "HH:mm"));
        } else {
            builder.append(formatDate(start, "MM-dd"));
            builder.append("至");
            builder.append(formatDate(end, "MM-dd"));
            builder.append(" ");
            builder.append(formatDate(start, "HH:mm"));
            builder.append("-");
            builder.append(formatDate(end, "HH:mm"));
        }

        return builder.toString();
    }

    /**
     * 格式化时间区间，并添加一个后缀
     */
    public static String formatDateRangeWithSuffix(@NonNull Date start, @NonNull Date end, @NonNull String suffix) {
        StringBuilder builder = new StringBuilder();

        if (isSameDay(start, end)) {
            builder.append(formatDate(start, FORMAT_MONTH_DAY_CN));
            builder.append(" ");
        } else {
            builder.append(formatDate(start, FORMAT_MONTH_DAY_CN));
            builder.append("至");
            builder.append(formatDate(end, FORMAT_MONTH_DAY_CN));
            builder.append(" ");
        }

        builder.append(suffix);

        return builder.toString();
    }

    public static Date now() {
        return new Date();
    }

    public static Date getMonthStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 根据指定整数变成日期对象
     */
    @Nullable
    public static Date secondsToDate(long seconds) {
        return new Date(seconds * 1000);
    }

    /**
     * 两个日期之间的月份数量
     */
    public static int monthsBetween(Date start, Date end, boolean inclusive) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);

        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);

        calendar = Calendar.getInstance();
        calendar.setTime(end);

        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);

        return (inclusive ? 1 : 0) + (m2 - m1 + (y2 - y1) * 12);
    }

    /**
     * 两个日期之间的年数量
     */
    public static int yearsBetween(Date date1, Date date2, boolean inclusive) {
        if(date2 == null || date1 == null) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int minYear = calendar.get(Calendar.YEAR);
        calendar = Calendar.getInstance();
        calendar.setTime(date2);
        int maxYear = calendar.get(Calendar.YEAR);
        return (inclusive ? 1 : 0) + (maxYear - minYear);

    }

    /**
     * 格式化时间
     */
    public static String formatDate(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format)
                .format(date);
    }

    /**
     * 根据时间戳格式化时间
     */
    public static String formatTimestamp(long dateTimeLong, String format) {
        return formatDate(new Date(dateTimeLong), format);
    }

    /**
     * 解析时间
     */
    public static Date parseDate(String dateString, String format) {
        Date date = null;
        try {
            date = new SimpleDateFormat(format).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 解析并格式化时间
     */
    public static String parseAndFormatDate(String dateString, String oldFormat,
            String newFormat) {
        Date date = parseDate(dateString, oldFormat);
        if (date != null) {
            return formatDate(date, newFormat);
        }
        return null;
    }

    /**
     * 日期范围格式化
     */
    public static String formatDateRangeSmart(Date startDate, Date endDate) {
        StringBuilder builder = new StringBuilder();
        if (startDate == null || endDate == null) {
            return "";
        }

        if (isSameDay(startDate, endDate)) {
            if (isInCurrentYear(startDate)) {
                builder.append(formatDate(startDate, "MM月dd日 "));
            } else {
                builder.append(formatDate(startDate, "yyyy年MM月dd日 "));
            }
        } else if (isSameYear(startDate, endDate)) {
            if (isInCurrentYear(startDate)) {
                builder.append(formatDate(startDate, "MM月dd日-"));
            } else {
                builder.append(formatDate(startDate, "yyyy年MM月dd日-"));
            }

            builder.append(formatDate(endDate, "MM月dd日"));
        } else {
            builder.append(formatDate(startDate, "yyyy年MM月dd日-"));
            builder.append(formatDate(endDate, "yyyy年MM月dd日"));
        }

        return builder.toString();
    }

    /**
     * 指定时间是不是今天
     */
    public static boolean isToday(Date compare) {
        Date today = new Date();
        return isSameDay(today, compare);
    }

    /**
     * 获得该月1号同一时刻的毫秒数
     */
    public static long getMonthStartMillis(Date date) {
        long start = 0;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            start = calendar.getTimeInMillis();
        }
        return start;
    }

    /**
     * 两个Date是否为相同年份
     */
    public static boolean isSameYear(@Nullable Date date1, @Nullable Date date2) {
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        } else {
            return false;
        }
    }

    public static boolean isInCurrentYear(Date compareTime) {
        boolean isRight = false;
        if (compareTime != null) {
            Calendar compareCal = Calendar.getInstance();
            compareCal.setTime(compareTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            isRight = compareCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
        }
        return isRight;
    }

    /**
     * 两个Date是否为相同月份，会先判断是否为相同的年份
     */
    public static boolean isSameMonth(@Nullable Date date1, @Nullable Date date2) {
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        } else {
            return false;
        }
    }

    /**
     * 两个Date是否为相同天数
     */
    public static boolean isSameDay(@Nullable Date date1, @Nullable Date date2) {
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                    && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        } else {
            return false;
        }
    }

    /**
     * 判断日期所在月份是否位于起止月份之间
     */
    public static boolean isInRange(Date date, Date start, Date end) {
        return date != null
                && start != null
                && end != null
                && isMonthBefore(date, end)
                && isMonthAfter(date, start);
    }

    /**
     * 判断日期一是不是月份在另外一个之前
     */
    public static boolean isMonthBefore(Date date1, Date date2) {
        boolean ret = false;
        if (date1 != null && date2 != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date1);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            cal = Calendar.getInstance();
            cal.setTime(date2);
            if (year > cal.get(Calendar.YEAR)) {
                return false;
            } else if (year < cal.get(Calendar.YEAR)) {
                return true;
            } else if (month >= cal.get(Calendar.MONTH)) {
                return false;
            } else {
                return true;
            }
        }
        return ret;
    }

    /**
     * 判断一个日期的月份，是不是在另外一个的月份之后
     */
    public static boolean isMonthAfter(Date date1, Date date2) {
        return date1 != null && date2 != null && !isSameMonth(date1, date2)
                && !isMonthBefore(date1, date2);
    }

    public static Duration createDuration(long millis) {
        return new Duration(millis);
    }

    public static class Duration {
        private long millis;

        private Duration(long millis) {
            this.millis = millis;
        }

        public void add(long duration) {
            this.millis += duration;
        }

        public long getMillis() {
            return millis;
        }

        public long getDays() {
            return millis / (1000 * 60 * 60 * 24);
        }

        public int getHours() {
            return (int) ((millis % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
        }

        public int getMinutes() {
            return (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        }

        public int getSeconds() {
            return (int) ((millis % (1000 * 60)) / (1000));
        }

        public int getTotalSeconds() {
            return (int) (millis / (1000));
        }

        public String toDisplayString() {
            StringBuilder builder = new StringBuilder();
            if (getDays() > 0) {
                builder.append(getDays());
                builder.append("天");
            }

            if (getHours() > 0) {
                builder.append(getHours());
                builder.append("小时");
            }

            if (getMinutes() > 0) {
                builder.append(getMinutes());
                builder.append("分钟");
            }
            return builder.toString();
        }
    }

    /**
     * 获取周几的描述
     */
    public static String getWeekdayName(long second) {
        final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五","周六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(secondsToDate(second));
        int index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if(index < 0) {
            index = 0;
        }
        return WEEK[index];
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
