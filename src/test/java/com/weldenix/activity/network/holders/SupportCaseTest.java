/*
 * Checks that a SupportCase turned into a CalendarView keeps its due date, priority and status.
 * The expected date comes from DateTimeUtils2.serverToDate on the same string, so the card holds
 * the parsed Date rather than the text.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.util.DateTimeUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A case shown as a card in its view: the card reads the deadline, priority and status it carries. */
@RunWith(RobolectricTestRunner.class)
public class SupportCaseTest {

    @Test
    public void theCaseCardCarriesItsDeadlinePriorityAndStatus() {
        SupportCase supportCase = new SupportCase();
        // The due date is set as a server-form string.
        supportCase.setDateDue("2031-03-14 09:00:00");
        supportCase.setPriority(3);
        supportCase.setStatus(4);
        CalendarView card = supportCase.extractCalendarView();
        assertNotNull(card.getDateDue());
        assertEquals(DateTimeUtils2.serverToDate("2031-03-14 09:00:00"), card.getDateDue());
        assertEquals(3, card.getPriority());
        // The case's status reads back through getpSGStage on the card.
        assertEquals(4, card.getpSGStage());
    }
}
