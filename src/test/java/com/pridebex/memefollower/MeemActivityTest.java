/*
 * Drives MeemActivity under Robolectric against the GraphApiStub rule, which serves three pages of
 * posts and a sample picture for each post and page. Each test opens the activity with an intent
 * carrying the reading start time and the page list. It then waits through GraphApiStub.await,
 * which idles the main looper while background loads finish, for pager fragments, toasts or a
 * pager position. For pageA with pageB, the merged newest-first order is b1, a2, b2, b3, a3. The
 * checks cover text, images, stored seen ranges, skipping, video, saving and favorites.
 */
package com.pridebex.memefollower;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pridebex.memefollower.activity.MeemActivity;
import com.pridebex.memefollower.activity.StartPageActivity;
import com.pridebex.memefollower.fragment.MeemFragment;
import com.pridebex.memefollower.sql.FollowMemeSQLite;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeemActivityTest {

    /**
     * The assertions rebuild shown dates and stored range ends from these constants.
     */
    private static final String B1 = "2026-12-09T10:00:00+0000";
    private static final String A2 = "2026-12-08T10:00:00+0000";
    private static final String B2 = "2026-12-07T10:00:00+0000";

    @Rule
    public GraphApiStub graph = new GraphApiStub();
    private MeemActivity activity;
    private ViewPager pager;

    @Before
    public void startStub() throws Exception {
        // a1 is newer than the initialUntilDate that open passes, so it is never shown. a2 is the
        // only post with a link and a name.
        graph.page("pageA",
                "2026-12-10T10:00:00+0000|a1|,\"message\":\"too new\",\"picture\":\"{base}/a1.png\"",
                A2 + "|a2|,\"message\":\"A two\",\"picture\":\"{base}/safe_image.php?d=1&url=%7Bbase%7D%2Fa2.png&w=130\","
                        + "\"link\":\"{base}/a2.png\",\"name\":\"Title A2\"",
                "2026-12-05T10:00:00+0000|a3|,\"message\":\"A three\",\"picture\":\"{base}/a3.png\"");
        graph.page("pageB",
                B1 + "|b1|,\"message\":\"B one\",\"picture\":\"{base}/b1.png\"",
                B2 + "|b2|,\"message\":\"B two\",\"picture\":\"{base}/b2.png\"",
                "2026-12-06T10:00:00+0000|b3|,\"message\":\"B video\",\"object_id\":\"v3\",\"source\":\"{base}/v3.mp4\"");
        // c1 has no picture, which the last test uses to push the pager on to c2.
        graph.page("pageC",
                "2026-12-09T09:00:00+0000|c1|,\"message\":\"no picture\"",
                "2026-12-08T09:00:00+0000|c2|,\"picture\":\"{base}/c2.png\"");
        // Each post id and each page name gets a copy of the same sample image.
        for (String id : Arrays.asList("a1", "a2", "a3", "b1", "b2", "v3", "c2", "pageA", "pageB")) {
            graph.picture("meme1", id);
        }
        graph.start();
    }

    /**
     * Graph times carry a numeric offset such as +0000, which the Z pattern parses, giving the
     * epoch millis that the intent and the stored ranges use.
     */
    private static long time(String graphTime) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(graphTime).getTime();
    }

    private void open(String... pages) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("initialUntilDate", time("2026-12-09T12:00:00+0000"));
        intent.putStringArrayListExtra("memeSites", new ArrayList<String>(Arrays.asList(pages)));
        // setup takes the activity through create, start and resume, so loading begins before open
        // returns. Calling open again builds a fresh activity.
        activity = Robolectric.buildActivity(MeemActivity.class, intent).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.view_pager);
    }

    private View page(final int position) throws Exception {
        GraphApiStub.await(new Callable<Boolean>() {
            public Boolean call() {
                // The pager is moved again on every poll, because the item may not exist until
                // enough posts have loaded.
                pager.setCurrentItem(position);
                return pager.getCurrentItem() == position && fragment(position) != null && fragment(position).getView() != null;
            }
        });
        return fragment(position).getView();
    }

    private MeemFragment fragment(int position) {
        // This is the tag that FragmentPagerAdapter gives the fragment it adds for a position.
        return (MeemFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private String text(View page) {
        return ((TextView) page.findViewById(R.id.trollText)).getText().toString();
    }

    private void awaitToast(final String start) throws Exception {
        GraphApiStub.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start);
            }
        });
    }

    @Test
    public void showsThePostsNewestFirstAndLoadsMoreWhilePaging() throws Exception {
        // With invalid image data disallowed, the non-null drawables below require real image
        // data.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        open("pageA", "pageB");
        View first = page(0);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // b1 comes first because it is the newest post older than the start time across both
        // pages. The date is formatted in the default time zone.
        assertEquals(shown.format(time(B1)) + "\nB one", text(first));
        assertNotNull(((ImageView) first.findViewById(R.id.trollImage)).getDrawable());
        assertNotNull(((ImageView) first.findViewById(R.id.profilIcon)).getDrawable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageLoadingProgress).getVisibility());

        View second = page(1);
        assertEquals(shown.format(time(A2)) + "\nA two", text(second));
        assertEquals("Title A2", ((TextView) second.findViewById(R.id.linkTitle)).getText().toString());
        assertNotNull(BitmapFactory.decodeFile(new File(activity.getFilesDir(), "pageA.png").getPath()));
        assertNotNull(BitmapFactory.decodeFile(new File(activity.getFilesDir(), "pageB.png").getPath()));
        // a3 is the oldest of the five readable posts, so it is the last item and the pager holds
        // five.
        assertTrue(text(page(4)).endsWith("A three"));
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void anUnknownPageShowsTheErrorAndOpensTheStartPage() throws Exception {
        open("noSuchPage");
        awaitToast("");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("noSuchPage"));
        // The activity is expected to hand over to the start page and finish.
        assertEquals(StartPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void back(int button) {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, so finishing and the stored ranges are visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backToTheStartPageStoresTheSeenRangesMerged() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("meemPrefs", Context.MODE_PRIVATE);
        long dec1 = time("2026-12-01T00:00:00+0000");
        // The stored format is "f0_" with the later time, a bar, then "t0_" with the earlier time,
        // matching FromTo. This range runs from B2 back to dec1.
        prefs.edit().putString("pageBDatesInfo", "f0_" + time(B2) + "|t0_" + dec1).commit();
        open("pageA", "pageB");
        page(0);
        page(1);
        // Pages 0 to 2 show b1, a2 and b2. So pageB's seen range is B1 to B2, and pageA's is the
        // single instant A2.
        page(2);

        // The positive button leaves the activity open; the neutral one, pressed next, finishes
        // it.
        back(Dialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        back(Dialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        // The seen range B1 to B2 shares its end B2 with the stored range B2 to dec1, so the two
        // merge into B1 to dec1.
        assertEquals("f0_" + time(B1) + "|t0_" + dec1, prefs.getString("pageBDatesInfo", null));
        assertEquals("f0_" + time(A2) + "|t0_" + time(A2), prefs.getString("pageADatesInfo", null));
    }

    @Test
    public void skipSeenSkipsThePostsInAStoredRange() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("meemPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("skipSettingOn", true)
                .putString("pageBDatesInfo", "f0_" + time(B1) + "|t0_" + time(B2)).commit();
        open("pageA", "pageB");
        assertTrue(text(page(0)).endsWith("A two"));
        assertTrue(text(page(1)).endsWith("B video"));
    }

    @Test
    public void aVideoPostShowsThePlayButtonAndPlays() throws Exception {
        open("pageB");
        // On its own, pageB gives b1, b2 and then the video post b3 at position 2.
        View video = page(2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playButton).getVisibility());
        video.findViewById(R.id.playButton).performClick();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.trollVideo));
        assertTrue(player.getVideoPath().endsWith("/v3.mp4"));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    /**
     * Robolectric's legacy graphics lack the file decoder that MediaStore.insertImage uses on
     * SDK 35; this one reads the file as a stream, as its other decoders do.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void saveWritesTheShownPictureOrSaysItFailed() throws Exception {
        open("noSuchPage");
        // With no post loaded from the unknown page, saving is expected to fail with a toast.
        activity.onSavePressed(null);
        awaitToast("Failed to save");

        open("pageB");
        page(0);
        activity.onSavePressed(null);
        awaitToast("Image saved to FollowMeme directory");
        // Only the bytes of .png files count, so the sum is above zero only when a non-empty
        // picture was written.
        long written = 0;
        for (File saved : new File(Environment.getExternalStorageDirectory(), "FollowMeme").listFiles()) {
            written += saved.getName().endsWith(".png") ? saved.length() : 0;
        }
        assertTrue(written > 0);
    }

    @Test
    public void theStarShowsWhetherThePostIsAFavorite() throws Exception {
        open("pageA", "pageB");
        ImageView star = (ImageView) activity.findViewById(R.id.favoriteImageView);
        page(0);
        assertEquals(R.drawable.ic_bigstaroff2, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The row is written after page 0 is shown and before page 1, so the star must be read
        // again for each shown post.
        FollowMemeSQLite.getInstance(activity).getWritableDatabase().execSQL("INSERT INTO favorite VALUES (?)", new Object[]{"a2"});
        page(1);
        assertEquals(R.drawable.ic_bigstaron2, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        assertEquals("'Favorite' feature is not available yet but soon!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostWithoutAPictureMovesThePagerToOneWithAPicture() throws Exception {
        open("pageC");
        GraphApiStub.await(new Callable<Boolean>() {
            public Boolean call() {
                // c1 at position 0 has no picture, so the activity is expected to move on to c2 at
                // position 1 without a swipe.
                return pager.getCurrentItem() == 1;
            }
        });
    }
}
