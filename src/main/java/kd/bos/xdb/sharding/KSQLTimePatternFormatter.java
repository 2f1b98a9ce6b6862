/*
 * Recognises a KSQL time literal string and turns it into a time value once, when the object is
 * built, keeping null for any string that is not such a literal. The cheap checks, regex match and
 * date parsing all happen in the constructor, so the two getters only read the stored result.
 */
package kd.bos.xdb.sharding;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a string written in the KSQL time literal form: {ts'yyyy-MM-dd HH:mm:ss[.fraction]'} or
 * {d'yyyy-MM-dd'}, as parameters carry times in KSQL mode.
 */
public class KSQLTimePatternFormatter {

    private static final Pattern PATTERN = Pattern.compile("^\\{\\s*(ts|d)\\s*'([^']*)'\\s*\\}$",
            Pattern.CASE_INSENSITIVE);

    private static final DateTimeFormatter TS_FORMAT = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    private final Date date;

    public KSQLTimePatternFormatter(String s) {
        this.date = parse(s);
    }

    private static Date parse(String s) {
        // Quick rejection before the regex: the '{' check runs on the untrimmed string, so a
        // literal with leading spaces is refused here.
        if (s == null || s.length() < 6 || s.charAt(0) != '{') {
            return null;
        }
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        String value = m.group(2).trim();
        try {
            if ("d".equalsIgnoreCase(m.group(1))) {
                return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());
            }
            // A ts literal that holds only a 10-character date such as yyyy-MM-dd is read as
            // midnight of that day instead of failing against TS_FORMAT.
            if (value.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());
            }
            // The fraction after the seconds is optional and takes 0 to 9 digits after a '.', so
            // ".5" gives 500,000,000 nanoseconds. Timestamp.valueOf reads the local date-time in
            // the JVM's default time zone.
            return Timestamp.valueOf(LocalDateTime.parse(value, TS_FORMAT));
        } catch (DateTimeParseException e) {
            // An invalid date or time, such as month 13, gives null, so isKSQLTimePattern reports
            // false for it.
            return null;
        }
    }

    public boolean isKSQLTimePattern() {
        return date != null;
    }

    /**
     * @return the time the string gives, or null when it is not in the KSQL time pattern
     */
    public Date getKSQLTimePatternToDate() {
        return date;
    }
}
