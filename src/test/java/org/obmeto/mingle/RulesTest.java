/*
 * Plain JVM tests, with no Robolectric runner, of two static helpers on BaseApplication: age from
 * a birth time, and clamping a value into a range.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.obmeto.buddyutils.BaseApplication;

public class RulesTest {

    /**
     * Now moved back by the given years, then by the days; a birth 30 years and one day ago has
     * passed its birthday, while one at 30 years minus a day has not.
     */
    private static long yearsAgo(int years, int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.DAY_OF_YEAR, days);
        return date.getTimeInMillis();
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyReached() {
        assertEquals("30", BaseApplication.getAge(yearsAgo(30, -1)));
        assertEquals("29", BaseApplication.getAge(yearsAgo(30, 1)));
    }

    @Test
    public void fitInRangeClampsAndSwapsReversedBounds() {
        assertEquals(100.0, BaseApplication.fitInRange(0, 100, 250), 0);
        assertEquals(0.0, BaseApplication.fitInRange(0, 100, -5), 0);
        assertEquals(50.0, BaseApplication.fitInRange(0, 100, 50), 0);
        // With the bounds given as 10, 0 the range is taken as 0 to 10, so 15 clamps to 10.
        assertEquals(10.0, BaseApplication.fitInRange(10, 0, 15), 0);
    }
}
