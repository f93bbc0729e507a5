/*
 * Checks DateTimeUtils2.serverToDate. The space form, the T form and /Date(ms)/ all give the same
 * UTC instant, and a day-month-year form gives midnight UTC of that day. Empty, unreadable or
 * negative-millisecond input gives null.
 */
package com.weldenix.activity.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtils2Test {

    private static final long MAY_3_2024_10_20_30_UTC = 1714731630000L;

    @Test
    public void serverStringsAreReadAsUtcInEachForm() {
        assertEquals(MAY_3_2024_10_20_30_UTC, DateTimeUtils2.serverToDate("2024-05-03 10:20:30").getTime());
        assertEquals(MAY_3_2024_10_20_30_UTC, DateTimeUtils2.serverToDate("2024-05-03T10:20:30").getTime());
        assertEquals(MAY_3_2024_10_20_30_UTC, DateTimeUtils2.serverToDate("/Date(1714731630000)/").getTime());
        // This is 37230000 ms (10:20:30) less than the constant, that is, midnight UTC of the same
        // day.
        assertEquals(1714694400000L, DateTimeUtils2.serverToDate("3-May-2024").getTime());
    }

    @Test
    public void emptyUnreadableOrNegativeIsNull() {
        assertNull(DateTimeUtils2.serverToDate(""));
        assertNull(DateTimeUtils2.serverToDate("soon"));
        // A negative millisecond count gives null rather than a time before 1970.
        assertNull(DateTimeUtils2.serverToDate("/Date(-5)/"));
    }
}
