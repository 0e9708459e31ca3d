/*
 * Pins DataResponse's date formatting and content-type check. With the default locale set to
 * Brazilian Portuguese and the zone to UTC, an English Last-Modified value must still parse, show
 * Portuguese weekday names and be shifted to the device zone.
 */
package com.lorvilio.dguard_android.util.ui;

import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataResponseTest {

    @Test
    public void lastModifiedIsReadInEnglishOnAPortugueseDeviceWithItsZone() {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Locale and zone are process-wide defaults, so the finally block restores them even when
        // an assertion fails.
        try {
            Locale.setDefault(new Locale("pt", "BR"));
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            DataResponse frame = new DataResponse();
            frame.setLastModified("Thu, 17 Dec 2026 15:04:05 GMT");
            assertEquals("15:04:05", frame.getHour());
            assertEquals("Quinta-feira, 15:04:05", frame.getWeekDayAndHour());
            assertEquals("quinta-feira, 17/12/2026 15:04:05", frame.getFullDayAndHour());
            frame.setLastModified("Thu, 17 Dec 2026 17:04:05 +0200");
            // 17:04:05 at +0200 is 15:04:05 UTC, so the getter must show the instant in the device
            // zone, not the header's wall time.
            assertEquals("17/12/2026 15:04:05", frame.getDayAndHour());
            // PabloPicasso stores "" when the answer has no Last-Modified.
            frame.setLastModified("");
            assertEquals("", frame.getHour());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void onlyTheServersPlainTextAnswerIsText() {
        DataResponse answer = new DataResponse();
        answer.setContentType("text/plain; charset=ISO-8859-1");
        assertTrue(answer.isText());
        answer.setContentType("image/jpeg");
        assertFalse(answer.isText());
    }
}
