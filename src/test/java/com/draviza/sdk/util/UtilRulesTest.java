/*
 * Checks small SDK helpers under Robolectric: the MD5 formatter, date formatting and the countdown
 * Duration, relative-time text across a time-zone boundary, RegisterVerify's one-use code and its
 * Parcel round trip, and LogHelper's tagged output. The relative-time test changes the JVM-wide
 * default zone and restores the saved one in finally, so later tests format dates in the original
 * zone. The RegisterVerify tests move ShadowSystemClock forward to reach the points inside and
 * past the code's minute.
 */
package com.draviza.sdk.util;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.log.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void md5IsUppercaseHex() {
        // Both expected digests are 32 uppercase hex digits, so the result is the 128-bit digest
        // written with no lowercase letters or separators.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Util.md5(""));
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", Md5Util.md5("123456"));
    }

    @Test
    public void dateUtilsFormatsTheSignHourAndCountsDown() {
        Calendar at = Calendar.getInstance();
        at.clear();
        // clear() first drops every field, including the current milliseconds, and the month is
        // 0-based through Calendar.MARCH; the hour 07 keeps its leading zero in the yyyyMMddHH
        // pattern.
        at.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        assertEquals("2024030507", DateUtils.formatTimestamp(at.getTimeInMillis(), "yyyyMMddHH"));
        assertEquals("2026/12/17", DateUtils.parseAndFormatDate("2026-12-17", "yyyy-MM-dd", "yyyy/MM/dd"));

        // The verification-code countdown: whole seconds left, one second less per tick.
        DateUtils.Duration left = DateUtils.createDuration(45500);
        // 45500 ms gives 45, so a partial second is cut off, not rounded up.
        assertEquals(45, left.getTotalSeconds());
        left.add(-1000);
        assertEquals(44, left.getTotalSeconds());
        // 26 h 25 min 7 s is 95107 s; the parts split it into 1 day and 2 hours, and the display
        // string stops at minutes, leaving the 7 seconds out.
        DateUtils.Duration day = DateUtils.createDuration(((26 * 60 + 25) * 60 + 7) * 1000L);
        assertEquals("1 2 25 7 1天2小时25分钟", day.getDays() + " " + day.getHours() + " " + day.getMinutes() + " "
                + day.getSeconds() + " " + day.toDisplayString());
    }

    @Test
    public void relativeTimeCountsDaysBetweenLocalMidnights() {
        TimeZone saved = TimeZone.getDefault();
        try {
            long day = 24 * 3600 * 1000L;
            long now = System.currentTimeMillis();
            // A second before the last UTC midnight, in a zone whose local day holds it and now.
            long start = now - now % day - 1000;
            // With r = now % day, the offset is (day - r - 1000) / 2 + 1000, which puts start at
            // local time (day - r - 1000) / 2 and now at (day + r + 1000) / 2, both before local
            // midnight; r = 10 h, for example, gives an offset of about +7 h. The two instants lie
            // on either side of UTC midnight but in one local day, so the text must not count a
            // day.
            TimeZone.setDefault(new SimpleTimeZone((int) ((day - (now - start)) / 2 + 1000), "local"));
            String told = DateUtils.getRelativeTime(new Date(start));
            assertTrue(told, told.endsWith("小时前") || told.endsWith("分钟前"));
        } finally {
            // Runs even when the assertion fails, since the default zone is shared by every later
            // test.
            TimeZone.setDefault(saved);
        }
    }

    /**
     * Writes into a fresh Parcel and rewinds to position 0 so the CREATOR reads from the start;
     * without the rewind the read would begin after the written data.
     */
    private static RegisterVerify throughParcel(RegisterVerify verify) {
        Parcel parcel = Parcel.obtain();
        verify.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return RegisterVerify.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void registerVerifySurvivesAParcelIncludingItsUse() {
        RegisterVerify verify = new RegisterVerify("0912345678");
        verify.setVerify("123456");
        verify.setTokenBeforeVerify("before");
        verify.setTokenAfterVerify("after");
        // 20 s of simulated clock pass before the copy is made, so the copy reports 40000 ms to
        // wait, the minute less those 20 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));

        RegisterVerify copy = throughParcel(verify);
        assertEquals("0912345678 123456 before after 40000", copy.getPhone() + " " + copy.getVerify() + " "
                + copy.getTokenBeforeVerify() + " " + copy.getTokenAfterVerify() + " " + copy.getWaitTime());
        assertTrue(verify.isValid("0912345678", "123456"));
        // The original has just been used, and that used state travels through the parcel, so the
        // copy refuses the same code.
        assertFalse(throughParcel(verify).isValid("0912345678", "123456"));
    }

    @Test
    public void registerVerifyIsValidOnceAndOnlyWithinAMinute() {
        RegisterVerify verify = new RegisterVerify("0912345678");
        verify.setVerify("123456");
        // A code set this instant is still inside its minute, so no new code is offered yet.
        assertFalse(verify.newVerify());
        assertFalse(verify.isValid("0912345678", "654321"));
        assertFalse(verify.isValid("0900000000", "123456"));
        assertTrue(verify.isValid("0912345678", "123456"));
        // A second check with the right pair fails: a code counts only once.
        assertFalse(verify.isValid("0912345678", "123456"));

        RegisterVerify late = new RegisterVerify("0912345678");
        late.setVerify("123456");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // After 61 s the minute is over: a new code may be requested, the wait is 0, and the old
        // code no longer validates.
        assertTrue(late.newVerify());
        assertEquals(0, late.getWaitTime());
        assertFalse(late.isValid("0912345678", "123456"));
    }

    @Test
    public void logHelperWritesUnderItsTagUntilDisabled() {
        LogHelper.logWithCaller("role saved");
        LogHelper.error("failed");
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBGSDK")) {
            log.append(item.msg.trim()).append('|');
        }
        // Each message is trimmed and joined with '|': the Start banner, one caller line of any
        // text, the message, the End banner, then the error, all under the tag BBGSDK.
        assertTrue(log.toString(), log.toString().matches("=+LogHelper Start=+\\|[^|]+\\|role saved\\|=+LogHelper End +=+\\|failed\\|"));

        ShadowLog.clear();
        LogHelper.setEnabled(false);
        LogHelper.logWithCaller("hidden");
        LogHelper.error("hidden");
        LogHelper.setEnabled(true);
        // Logging is switched back on before the check so later tests log again; none of the calls
        // made while it was off wrote anything.
        assertTrue(ShadowLog.getLogsForTag("BBGSDK").isEmpty());
    }
}
