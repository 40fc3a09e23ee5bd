/*
 * Tests FacebookPostFactory against GraphApiStub, a JUnit rule serving canned posts for named
 * pages. The factory reads several sites and returns their posts merged newest first, only those
 * before an until date, a requested count at a time. It can skip the ranges already stored for a
 * site in a DateHandler.
 */
package com.pridebex.memefollower.util;

import com.pridebex.memefollower.GraphApiStub;
import com.pridebex.memefollower.datehandler.DateHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import facebook4j.FacebookException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostFactoryTest {

    @Rule
    public GraphApiStub graph = new GraphApiStub();

    @Before
    public void startStub() throws Exception {
        // siteA gets one post each hour from 00:00 to 11:00 on one day. The second field is the id
        // the assertions read back.
        List<String> siteA = new ArrayList<String>();
        for (int hour = 0; hour <= 11; hour++) {
            siteA.add(String.format("2026-12-01T%02d:00:00+0000|A%02d|", hour, hour));
        }
        // This post is later than any until date used here, so it must never show up.
        siteA.add("2026-12-02T00:00:00+0000|tooNew|");
        graph.page("siteA", siteA.toArray(new String[0]));
        graph.page("siteB", "2026-12-01T10:30:00+0000|B10|", "2026-12-01T05:30:00+0000|B05|",
                "2026-12-01T00:30:00+0000|B00|");
        graph.picture("meme1", "siteA");
        // The stub starts only after every page has been registered.
        graph.start();
    }

    /**
     * Builds a time in UTC on the test day from "HH:mm".
     */
    private static Date time(String hour) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").parse("2026-12-01T" + hour + "+0000");
    }

    private static String ids(List<ExtendedPost> posts) {
        String ids = "";
        for (ExtendedPost post : posts) {
            ids += post.getPost().getId() + "@" + post.getPage() + " ";
        }
        return ids.trim();
    }

    @Test
    public void readsEverySitePageByPageNewestFirstBeforeTheUntilDate() throws Exception {
        FacebookPostFactory factory = new FacebookPostFactory(time("11:00"), Arrays.asList("siteA", "siteB"),
                new HashMap<String, DateHandler>(), false);
        // The until date excludes A11 at 11:00. Four posts are asked for: B10 at 10:30, then A10,
        // A09 and A08, across both sites.
        assertEquals("B10@siteB A10@siteA A09@siteA A08@siteA", ids(factory.getPost(4)));
        // The next call goes on where the first stopped and interleaves siteB's remaining posts by
        // time.
        assertEquals("A07@siteA A06@siteA B05@siteB A05@siteA A04@siteA A03@siteA A02@siteA A01@siteA B00@siteB A00@siteA",
                ids(factory.getPost(100)));
        // Once every post has been handed out, further calls return an empty list.
        assertEquals(Collections.emptyList(), factory.getPost(1));
    }

    @Test
    public void skipSeenDropsThePostsOfAStoredRangeAndGoesOnFromItsTo() throws Exception {
        Map<String, DateHandler> seen = new HashMap<String, DateHandler>();
        // The stored range runs from 08:00 to 03:00. With skipping on, A08 through A03 are
        // dropped, both bounds included, and reading goes on below 03:00.
        seen.put("siteA", DateHandler.parse("f0_" + time("08:00").getTime() + "|t0_" + time("03:00").getTime()));
        FacebookPostFactory factory = new FacebookPostFactory(time("11:00"), Arrays.asList("siteA"), seen, true);
        assertEquals("A10@siteA A09@siteA A02@siteA A01@siteA A00@siteA", ids(factory.getPost(100)));
    }

    @Test
    public void anUnknownSiteThrowsAndHasNoIcon() throws Exception {
        FacebookPostFactory factory = new FacebookPostFactory(time("11:00"), Arrays.asList("siteA", "noSuchSite"),
                new HashMap<String, DateHandler>(), false);
        try {
            factory.getPost(1);
            fail();
        } catch (FacebookException expected) {
            // The unknown site makes the stub fail, and the factory passes on its error code.
            assertEquals(803, expected.getErrorCode());
        }
        // The icon call returns null for an unknown site instead of throwing.
        assertEquals(64, factory.getProfileIcon("siteA").getWidth());
        assertNull(factory.getProfileIcon("noSuchSite"));
    }
}
