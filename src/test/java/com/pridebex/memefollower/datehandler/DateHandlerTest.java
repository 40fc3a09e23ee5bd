/*
 * Tests of DateHandler, which holds date ranges given from the later date to the earlier one. It
 * merges ranges that overlap, keeps the rest newest first, and writes and parses them as a string.
 */
package com.pridebex.memefollower.datehandler;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DateHandlerTest {

    /**
     * Bounds are epoch milliseconds, and from must not be earlier than to.
     */
    private static FromTo range(long from, long to) {
        return new FromTo(new Date(from), new Date(to));
    }

    @Test
    public void mergesOverlappingRangesAndKeepsSeparateOnes() throws Exception {
        DateHandler dh = new DateHandler();
        dh.add(range(100, 50));
        dh.add(range(40, 10));
        // Each range is written "f<i>_<from>|t<i>_<to>", numbered from 0 newest first and joined
        // by "@".
        assertEquals("f0_100|t0_50@f1_40|t1_10", dh.toString());
        // 80..30 overlaps both 100..50 and 40..10, so all three become 100..10.
        dh.add(range(80, 30));
        assertEquals("f0_100|t0_10", dh.toString());
        dh.add(range(200, 150));
        // The single instant 160 lies inside 200..150 and adds nothing.
        dh.add(range(160, 160));
        assertEquals("f0_200|t0_150@f1_100|t1_10", dh.toString());
    }

    @Test
    public void parseAndToStringGiveEachOtherBack() throws Exception {
        String stored = "f0_300|t0_250@f1_100|t1_10";
        assertEquals(stored, DateHandler.parse(stored).toString());
        // Parsing merges as it adds, so 260..90 joins both stored ranges into 300..10.
        assertEquals("f0_300|t0_10", DateHandler.parse(stored + "@f0_260|t0_90").toString());
        assertEquals("", DateHandler.parse(" ").toString());
    }

    @Test
    public void aFromBeforeItsToIsRejected() {
        try {
            new DateHandler().add(range(10, 20));
            fail();
        } catch (DateHandlerException expected) {
        }
    }

    @Test
    public void findsTheRangeOfADateBoundsIncluded() throws Exception {
        DateHandler dh = DateHandler.parse("f0_300|t0_250@f1_100|t1_10");
        assertTrue(dh.isPartOfAnInterval(new Date(10)));
        assertFalse(dh.isPartOfAnInterval(new Date(200)));
        assertEquals(new Date(250), dh.getToDateIfContains(new Date(300)));
        // 300 lies in 300..250, so 250 comes back. 200 falls in the gap between 250 and 100, so
        // the date itself comes back.
        assertEquals(new Date(200), dh.getToDateIfContains(new Date(200)));
    }
}
