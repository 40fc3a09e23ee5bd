/*
 * Robolectric tests that drive the start page activity through its views and public methods. They
 * check the pager tabs, the page boxes saved across a restart, and the add-page and liked-pages
 * dialogs. They also cover the date pickers, the skip preference, and the intents that open the
 * meme screen. Clicks go through a helper that idles the main looper, so work the click posts has
 * run before anything is asserted.
 */
package com.pridebex.memefollower;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.pridebex.memefollower.activity.MeemActivity;
import com.pridebex.memefollower.activity.StartPageActivity;
import com.pridebex.memefollower.sql.FollowMemeSQLite;
import com.pridebex.memefollower.view.PageBoxView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private final ActivityController<StartPageActivity> controller = Robolectric.buildActivity(StartPageActivity.class).setup();
    private final StartPageActivity activity = controller.get();

    /**
     * Resolves the id resource named "memePageSite" plus the index, so box(2) finds memePageSite2;
     * boxes are numbered from 1.
     */
    private PageBoxView box(int i) {
        return (PageBoxView) activity.findViewById(activity.getResources().getIdentifier("memePageSite" + i, "id", activity.getPackageName()));
    }

    /**
     * performClick can post work to the main looper; idling runs it so the pager and dialogs have
     * settled before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuEntriesMoveThePagerAndHighlightTheVisibleTab() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.startpage_pager);
        TextView pages = (TextView) activity.findViewById(R.id.menuPages);
        TextView date = (TextView) activity.findViewById(R.id.menuDate);
        int lightblue = activity.getResources().getColor(R.color.lightblue);
        // The pager starts on item 0, so the Pages tab is the one shown in lightblue.
        assertEquals(lightblue, pages.getCurrentTextColor());

        // Date is pager item 1. The highlighted tab gets lightblue text on a white background, and
        // the other tabs switch to white text.
        click(R.id.menuDate);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(lightblue, date.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.white), ((ColorDrawable) date.getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.white), pages.getCurrentTextColor());

        click(R.id.menuSettings);
        assertEquals(2, pager.getCurrentItem());
        click(R.id.menuPages);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pageBoxesAreSavedOnStopAndShownOnTheNextStart() {
        // fillPageBox takes the name, then the id, and fills the next free box, so these two land
        // in boxes 1 and 2.
        activity.fillPageBox("9gag", "9gag");
        activity.fillPageBox("Cats", "cats");
        // Clearing box 2 frees it, so "Dogs" goes back into box 2 rather than box 3, as asserted
        // after the restart.
        box(2).findViewById(R.id.clear).performClick();
        assertEquals("", box(2).getPageName());
        activity.fillPageBox("Dogs", "dogs");
        click(R.id.menuSettings);
        // Taking the activity all the way down saves the boxes, so the next activity can only see
        // them through storage.
        controller.pause().stop().destroy();

        StartPageActivity next = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        PageBoxView first = (PageBoxView) next.findViewById(R.id.memePageSite1);
        PageBoxView second = (PageBoxView) next.findViewById(R.id.memePageSite2);
        assertEquals("9gag", first.getPageName());
        assertEquals("Dogs", second.getPageName());
        assertEquals("dogs", second.getPageId());
    }

    /**
     * Opens the dialog with the add button and types the id, but does not confirm; the caller
     * picks how to close it.
     */
    private AlertDialog openAddPageDialog(String pageId) {
        click(R.id.addPageButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addPageID)).setText(pageId);
        return dialog;
    }

    @Test
    public void addPageDialogFillsTheFirstEmptyBox() {
        // The positive button and the keyboard's done action both add the page, while the negative
        // button adds nothing. So "9gag" fills box 1, "cats" fills box 2 and box 3 stays empty.
        openAddPageDialog("9gag").getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) openAddPageDialog("cats").findViewById(R.id.addPageID)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        openAddPageDialog("dogs").getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("9gag", box(1).getPageId());
        assertEquals("cats", box(2).getPageName());
        assertEquals("", box(3).getPageName());
    }

    @Test
    public void facebookButtonOpensASessionForUserLikes() throws Exception {
        // The session is left OPENING because the login activity it started never returns in this
        // test.
        click(R.id.facebookButton);
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The permissions are read by reflection from the request object passed in the "request"
        // extra.
        Object request = login.getSerializableExtra("request");
        Field permissions = request.getClass().getDeclaredField("permissions");
        permissions.setAccessible(true);
        assertEquals(Arrays.asList("user_likes"), permissions.get(request));
    }

    @Test
    public void likedPagesDialogPreselectsTheBoxesAndAllowsFive() {
        // Filling "Zoo" first makes the list six liked pages plus the existing box: 7 items, with
        // "Zoo" at index 6 already checked.
        activity.fillPageBox("Zoo", "zoo");
        Bundle liked = new Bundle();
        for (String name : Arrays.asList("A", "B", "C", "D", "E", "F")) {
            liked.putString(name, name.toLowerCase());
        }
        activity.showUserLikedPagesDialog(liked);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(7, list.getCount());
        assertTrue(list.isItemChecked(6));
        // Clicks on indexes 0 to 3 plus the checked "Zoo" make five checked items, so the fifth
        // click, on index 4, is refused.
        for (int i = 0; i < 5; i++) {
            list.performItemClick(null, i, i);
        }
        assertFalse(list.isItemChecked(4));
        // Unchecking "Zoo" frees a slot, and index 4 can then be checked.
        list.performItemClick(null, 6, 6);
        list.performItemClick(null, 4, 4);
        assertTrue(list.isItemChecked(4));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Joins the ids of boxes 1 to 5 as "id," so that each check matches a whole id, and the
        // message shows every box if a check fails.
        String boxes = "";
        for (int i = 1; i <= 5; i++) {
            boxes += box(i).getPageId() + ",";
        }
        for (String id : Arrays.asList("a", "b", "c", "d", "e")) {
            assertTrue(boxes, boxes.contains(id + ","));
        }
    }

    @Test
    public void datePickersStopAtTodayAndAllowAPastYearWhole() throws Exception {
        NumberPicker year = (NumberPicker) activity.findViewById(R.id.yearPicker);
        NumberPicker month = (NumberPicker) activity.findViewById(R.id.monthPicker);
        NumberPicker day = (NumberPicker) activity.findViewById(R.id.dayPicker);
        // The pickers are capped at today's date. Calendar.MONTH counts from 0, hence the +1 for
        // the month picker's maximum.
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), year.getMaxValue());
        assertEquals(today.get(Calendar.MONTH) + 1, month.getMaxValue());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.getMaxValue());

        // setValue does not call the listener, so the test calls the registered listener itself. A
        // past year opens the month range to 12, and February of the leap year 2012 gives 29 days.
        year.setValue(2012);
        shadowOf(year).getOnValueChangeListener().onValueChange(year, today.get(Calendar.YEAR), 2012);
        month.setValue(2);
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 1, 2);
        assertEquals(12, month.getMaxValue());
        assertEquals(29, day.getMaxValue());

        day.setValue(29);
        // With no page box filled, this call starts nothing, so the intent read below comes from
        // the second call.
        activity.goToMeemActivity(null);
        activity.fillPageBox("9gag", "9gag");
        activity.goToMeemActivity(null);
        // The until date travels as epoch milliseconds. The chosen day is taken to 23:59, compared
        // in the default time zone that SimpleDateFormat uses.
        Date chosen = new Date(shadowOf(activity).getNextStartedActivity().getLongExtra("initialUntilDate", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2012-02-29 23:59"), chosen);
    }

    @Test
    public void skipSettingIsStoredAtOnce() {
        // Each click flips "skipSettingOn" in "meemPrefs" at once. Reading it back with the
        // opposite default shows the value was really written.
        click(R.id.skipSetting);
        assertTrue(activity.getSharedPreferences("meemPrefs", Context.MODE_PRIVATE).getBoolean("skipSettingOn", false));
        click(R.id.skipSetting);
        assertFalse(activity.getSharedPreferences("meemPrefs", Context.MODE_PRIVATE).getBoolean("skipSettingOn", true));
    }

    @Test
    public void startNeedsAPageAndOpensThePager() {
        click(R.id.menuSettings);
        // Starting with no page filled only shows a toast.
        activity.goToMeemActivity(null);
        assertEquals("No pages defined! Please add one at least.", ShadowToast.getTextOfLatestToast());

        activity.fillPageBox("Cats", "cats");
        // A rotation re-creates the activity, and the pager shows the fragments the manager restored.
        StartPageActivity recreated = controller.recreate().get();
        // The box filled before the rotation must still be there in the re-created activity for
        // the start to go ahead.
        recreated.goToMeemActivity(null);
        Intent intent = shadowOf(recreated).getNextStartedActivity();
        assertEquals(MeemActivity.class.getName(), intent.getComponent().getClassName());
        // "memeSites" carries the page ids, and the start page finishes itself once the meme
        // screen is launched.
        assertEquals(Arrays.asList("cats"), intent.getStringArrayListExtra("memeSites"));
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void favoritesNeedAFavoriteAndOpenThePagerOnThem() {
        // With no row in the favorite table, only a toast is shown and no activity starts.
        activity.goToMeemActivityFavorites(null);
        assertEquals("No favorites! Let's press START and collect some.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // One row written straight into the table is enough. The intent then carries the single
        // marker "favorites" instead of page ids.
        FollowMemeSQLite.getInstance(activity).getWritableDatabase().execSQL("INSERT INTO favorite VALUES (?)", new Object[]{"b1"});
        activity.goToMeemActivityFavorites(null);
        assertEquals(Arrays.asList("favorites"), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("memeSites"));
    }

    @Test
    public void questionMarkOpensItsDialogOnATouch() {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN is enough to open the dialog that holds the date pickers.
        activity.findViewById(R.id.questionMark).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.yearPicker) != null);
    }
}
