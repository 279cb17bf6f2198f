/*
 * Checks that TimeFormat turns milliseconds into m:ss below an hour and h:mm:ss from an hour on,
 * dropping partial seconds, so 999 ms reads 0:00 and 3600000 ms reads 1:00:00.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Playback times as text. */
public class TimeFormatTest {

    @Test
    public void formatsSecondsMinutesAndHours() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:07", TimeFormat.format(7000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 12 h 3 min 9 s is 43389000 ms; after the hour, minutes and seconds are zero-padded to
        // two digits.
        assertEquals("12:03:09", TimeFormat.format((12 * 3600 + 3 * 60 + 9) * 1000));
    }
}
