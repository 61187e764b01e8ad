/*
 * Robolectric tests of Util. The first checks downloads against the stub server: each URL's ETag
 * is kept in shared preferences, and a download returns null once the content is unchanged. The
 * second checks the age and date helpers against fixed instants in UTC, so the results do not
 * depend on the machine's time zone.
 */
package com.dranovan.android.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void downloadsStoreTheETagAndGetNullWhenUnchanged() throws Exception {
        TestSupport.startStubServer();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("etags", 0);
        String utah = "https://sports.example/logos/utah.png", byu = "https://sports.example/logos/byu.png";

        // In a PNG file, bytes 1 to 3 spell PNG, right after the leading signature byte.
        assertEquals("PNG", new String(Util.downloadContent(utah, prefs), 1, 3, "US-ASCII"));
        // The ETag is stored under "etag-" plus the URL's hashCode.
        assertNotNull(prefs.getString("etag-" + utah.hashCode(), null));
        // A second download of the same unchanged URL returns null and no content.
        assertNull(Util.downloadContent(utah, prefs));

        assertTrue(Util.downloadString(byu, prefs).contains("PNG"));
        assertNotNull(prefs.getString("etag-" + byu.hashCode(), null));
        assertNull(Util.downloadString(byu, prefs));
    }

    @Test
    public void toAgeAndConvertDateFollowTheirComments() throws Exception {
        long now = Instant.parse("2026-12-17T00:00:00Z").toEpochMilli(), minute = 60_000, hour = 60 * minute;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // These cases pin the boundaries. Counts are truncated: 90 seconds reads as 1 minute, and
        // 354 minutes as 5 hours. A full hour still reads as 60 minutes, and 36 hours as 1 day.
        // From eight days on, the given day format is used.
        assertEquals("1 minute ago", Util.toAge(now, now - 90_000, day));
        assertEquals("60 minutes ago", Util.toAge(now, now - hour, day));
        assertEquals("1 hour ago", Util.toAge(now, now - 90 * minute, day));
        assertEquals("5 hours ago", Util.toAge(now, now - 354 * minute, day));
        assertEquals("1 day ago", Util.toAge(now, now - 36 * hour, day));
        assertEquals("7 days ago", Util.toAge(now, now - 7 * 24 * hour, day));
        assertEquals("2026-12-09", Util.toAge(now, now - 8 * 24 * hour, day));
        // A negative time gives an empty string.
        assertEquals("", Util.toAge(now, -1, day));

        SimpleDateFormat out = Util.getOutputDateFormatter(true);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The input format expects a zone name after the seconds; text that does not match throws
        // ParseException.
        assertEquals("Dec 20 at 7:30 PM", Util.convertDate(Util.getInputDateFormatter(), out, "2026-12-20T19:30:00UTC"));
        assertThrows(ParseException.class, () -> Util.convertDate(Util.getInputDateFormatter(), out, "Dec 20"));
    }
}
