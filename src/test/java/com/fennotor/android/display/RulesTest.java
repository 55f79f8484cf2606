/*
 * Plain JUnit checks, with no Android runtime, of three rules. Canonical dates are eight-digit
 * year-month-day strings whose string order is date order, and offsets cross month, leap-day and
 * year boundaries. An access token with no expiry never expires. Meal codes round-trip and cycle
 * in day order.
 */
package com.fennotor.android.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennotor.android.display.account.AccessToken;
import com.fennotor.android.display.nutrition.MealCode;
import com.fennotor.android.display.nutrition.MealUtils;

import java.util.Calendar;

import org.junit.Test;

/** The date, token and meal-code rules the server layer and the meal screens rest on. */
public class RulesTest {

    @Test
    public void canonicalDatesSortInDateOrder() {
        assertEquals("20130101", DateUtils.getCanonical("20121231", 1));
        // 2012 is a leap year, so the day before 1 March is 29 February.
        assertEquals("20120229", DateUtils.getCanonical("20120301", -1));
        assertTrue(DateUtils.getCanonical("20121231", 1).compareTo("20121231") > 0);
        // With a single argument getCanonical offsets from today, and getDateOffset turns the date
        // back into that offset.
        assertEquals(-40, DateUtils.getDateOffset(DateUtils.getCanonical(-40)));
        assertTrue(DateUtils.isYesterday(DateUtils.getCanonical(DateUtils.getToday(), -1)));

        Calendar late = Calendar.getInstance();
        late.set(2012, Calendar.MARCH, 15, 23, 59);
        // A time of 23:59 still maps to its own calendar day, not the next one.
        assertEquals("20120315", DateUtils.getMealDate(late.getTimeInMillis()));
    }

    @Test
    public void tokenWithoutExpiryNeverExpires() {
        AccessToken token = new AccessToken("t", "s");
        assertFalse(token.isExpired());
        // Once an expiry is set, the token counts as expired only after that time has passed.
        token.setExpires(System.currentTimeMillis() - 1000);
        assertTrue(token.isExpired());
        token.setExpires(System.currentTimeMillis() + 60000);
        assertFalse(token.isExpired());
    }

    @Test
    public void mealCodesMapInDayOrder() {
        String codes = "";
        MealCode[] day = MealCode.values();
        for (int i = 0; i < day.length; i++) {
            codes += day[i].getCode() + " ";
            assertEquals(day[i], MealCode.fromCode(day[i].getCode()));
            // The modulo wraps the last meal, S3, around to the first, B.
            assertEquals(day[(i + 1) % day.length], MealUtils.getNextMeal(day[i]));
            assertEquals(day[i], MealUtils.getPreviousMeal(MealUtils.getNextMeal(day[i])));
        }
        assertEquals("B S1 L S2 D S3 ", codes);
        // Unknown and null codes both give null rather than throwing.
        assertNull(MealCode.fromCode("X"));
        assertNull(MealCode.fromCode(null));
    }
}
