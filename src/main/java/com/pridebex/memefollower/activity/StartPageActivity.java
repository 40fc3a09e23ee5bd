/*
 * Start screen with three tabs for pages, date and settings in a pager, plus menu buttons that
 * jump to each tab. Five page boxes with ids memePageSite1 to memePageSite5 hold the chosen page
 * names and ids: they are filled from a liked-pages dialog or a selection map, and onStop saves
 * them to "meemPrefs". The START action passes the chosen date and sites to MeemActivity, and the
 * favorites action passes the single site "favorites" instead. The page fetcher gets this
 * activity's result, state-saving and destroy calls forwarded to it.
 */
package com.pridebex.memefollower.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.pridebex.memefollower.R;
import com.pridebex.memefollower.dialog.UserLikedPagesDialog;
import com.pridebex.memefollower.fragment.StartPageDateFragment;
import com.pridebex.memefollower.fragment.StartPageFragmentController;
import com.pridebex.memefollower.fragment.StartPagePagesFragment;
import com.pridebex.memefollower.fragment.StartPageSettingsFragment;
import com.pridebex.memefollower.sql.FollowMemeSQLite;
import com.pridebex.memefollower.util.FacebookUserPagesFetcher;
import com.pridebex.memefollower.view.PageBoxView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartPageActivity extends FragmentActivity {

    /**
     * The order is fixed at pages, date, settings: goToMeemActivity casts entries 0 and 1 by that
     * order.
     */
    List<Fragment> fragments;
    FacebookUserPagesFetcher fbUserPagesFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startpage);

        fbUserPagesFetcher = new FacebookUserPagesFetcher(this);
        fragments = new ArrayList<Fragment>();
        // savedInstanceState becomes each fragment's arguments; on a fresh start it is null.
        fragments.add(Fragment.instantiate(this, StartPagePagesFragment.class.getName(), savedInstanceState));
        fragments.add(Fragment.instantiate(this, StartPageDateFragment.class.getName(), savedInstanceState));
        fragments.add(Fragment.instantiate(this, StartPageSettingsFragment.class.getName(), savedInstanceState));

        final ViewPager startPager = (ViewPager) findViewById(R.id.startpage_pager);
        StartPageFragmentController startController = new StartPageFragmentController(getSupportFragmentManager(), fragments);
        startPager.setAdapter(startController);
        // All three tabs keep their views, so the page boxes can be read and saved from any tab.
        startPager.setOffscreenPageLimit(2);

        findViewById(R.id.menuPages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPager.setCurrentItem(0, true);
            }
        });
        findViewById(R.id.menuDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPager.setCurrentItem(1, true);
            }
        });
        findViewById(R.id.menuSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPager.setCurrentItem(2, true);
            }
        });

    }

    /**
     * Recreates the fetcher if the field is null, so callers always get an instance.
     */
    public FacebookUserPagesFetcher getFacebookUserPagesFetcher() {

        if (fbUserPagesFetcher == null) {
            fbUserPagesFetcher = new FacebookUserPagesFetcher(this);
        }

        return fbUserPagesFetcher;
    }

    /**
     * Requires at least one chosen site; otherwise it only shows a toast and stays on this screen.
     */
    public void goToMeemActivity(View view) {
        StartPagePagesFragment pages = (StartPagePagesFragment) fragments.get(0);
        StartPageDateFragment date = (StartPageDateFragment) fragments.get(1);
        if (pages.getChosenSites().isEmpty()) {
            Toast toast = Toast.makeText(this, "No pages defined! Please add one at least.", Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent intent = new Intent(this, MeemActivity.class);
            // Sent as epoch milliseconds, which MeemActivity turns back into a Date.
            intent.putExtra("initialUntilDate", date.getChosenDate().getTime());
            // The cast is needed because putStringArrayListExtra takes an ArrayList, and it holds
            // only if getChosenSites returns one.
            intent.putStringArrayListExtra("memeSites", (ArrayList<String>) pages.getChosenSites());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends "favorites" as the only site, with the current time as the starting date.
     */
    public void goToMeemActivityFavorites(View view) {
        FollowMemeSQLite.reset();
        if (FollowMemeSQLite.getInstance(this).isFavoriteEmpty()) {
            Toast toast = Toast.makeText(this, "No favorites! Let's press START and collect some.", Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent intent = new Intent(this, MeemActivity.class);
            intent.putExtra("initialUntilDate", System.currentTimeMillis());
            ArrayList<String> favList = new ArrayList<String>();
            favList.add("favorites");
            intent.putStringArrayListExtra("memeSites", favList);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Adds every filled page box to the given bundle: a page name that is missing gets its id
     * added, and each filled box also gets a "___checked___" flag set to true under its name. The
     * bundle is changed in place and then becomes the dialog's arguments.
     */
    public void showUserLikedPagesDialog(Bundle userLikedPages) {
        DialogFragment df = new UserLikedPagesDialog();
        int resourcePage;
        PageBoxView pageBox;
        for (int i = 1; i <= 5; i++) {
            resourcePage = getResources().getIdentifier("memePageSite" + i, "id", "com.pridebex.memefollower");
            pageBox = (PageBoxView) findViewById(resourcePage);
            // A box can be missing when its tab's view is not present, so null boxes are skipped.
            if (pageBox != null && !pageBox.getPageName().isEmpty()) {
                if (!userLikedPages.containsKey(pageBox.getPageName())) {
                    userLikedPages.putString(pageBox.getPageName(), pageBox.getPageId());
                }
                userLikedPages.putBoolean("___checked___" + pageBox.getPageName(), true);
            }
        }
        df.setArguments(userLikedPages);
        df.show(getSupportFragmentManager(), "UserLikedPagesDialogTag");
    }

    /**
     * Puts the page into the first empty box; if all five are filled, nothing changes.
     */
    public void fillPageBox(String pageName, String pageId) {
        int resourcePage;
        PageBoxView pageBox;
        for (int i = 1; i <= 5; i++) {
            resourcePage = getResources().getIdentifier("memePageSite" + i, "id", "com.pridebex.memefollower");
            pageBox = (PageBoxView) findViewById(resourcePage);
            if (pageBox.getPageName().isEmpty()) {
                pageBox.setPageName(pageName);
                pageBox.setPageId(pageId);
                break;
            }
        }
    }

    public void fillPageBoxes(Map<String, String> selectedPages) {
        int resourcePage;
        PageBoxView pageBox;
        // Keys are assigned to boxes in the map's iteration order.
        String[] pageNames = selectedPages.keySet().toArray(new String[selectedPages.size()]);
        for (int i = 1; i <= 5; i++) {
            resourcePage = getResources().getIdentifier("memePageSite" + i, "id", "com.pridebex.memefollower");
            pageBox = (PageBoxView) findViewById(resourcePage);
            try {
                pageBox.setPageName(pageNames[i - 1]);
                pageBox.setPageId(selectedPages.get(pageNames[i - 1]));
            } catch (ArrayIndexOutOfBoundsException ae) {
                pageBox.setPageName("");
                pageBox.setPageId("");
            }
        }
    }

    private void storePersistPagesData() {
        SharedPreferences settings = getSharedPreferences("meemPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        PageBoxView page;
        int resourcePage;
        // Saves only when the first box is present in the current view hierarchy, storing each
        // box's name under memePageSiteN and its id under memePageSiteNId.
        if (findViewById(R.id.memePageSite1) != null) {
            for (int i = 1; i <= 5; i++) {
                resourcePage = getResources().getIdentifier("memePageSite" + i, "id", "com.pridebex.memefollower");
                page = (PageBoxView) findViewById(resourcePage);
                editor.putString("memePageSite" + i, page.getPageName());
                editor.putString("memePageSite" + i + "Id", page.getPageId());
            }
            editor.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the boxes every time the activity stops, including when it finishes after
        // launching MeemActivity.
        storePersistPagesData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on fbUserPagesFetcher, which onCreate always sets.
        fbUserPagesFetcher.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fbUserPagesFetcher.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fbUserPagesFetcher.onSaveInstanceState(outState);
    }
}
