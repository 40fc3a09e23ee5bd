/*
 * Shows a swipeable pager of meme fragments for the sites chosen on the start page, starting from
 * the date passed in the launch intent, and records which date span of each site was shown. Its
 * public methods take updates from the pager's fragments: the span for each site, the current post
 * and picture, and when to hide the loading indicator. Pressing back opens a dialog, and leaving
 * through "Start Page" merges each site's span into its "DatesInfo" string in the "meemPrefs"
 * preferences, which getSitesFromToDates reads back. The save button writes the current picture to
 * external storage on a background task.
 */
package com.pridebex.memefollower.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.datehandler.DateHandler;
import com.pridebex.memefollower.datehandler.DateHandlerException;
import com.pridebex.memefollower.datehandler.FromTo;
import com.pridebex.memefollower.fragment.MeemFragment;
import com.pridebex.memefollower.fragment.MeemFragmentController;
import com.pridebex.memefollower.sql.FollowMemeSQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeemActivity extends FragmentActivity {

    public String appDataFilesPath;
    private ArrayList<String> memeSites;
    private MeemFragmentController fragmentController;
    private ViewPager vp;
    private MeemActivity thisActivity;
    /**
     * Set together with fragmentPicture by updateFragmentInfo; until the first call both are null,
     * so saving before then passes a null bitmap to SaveImage.
     */
    private String fragmentPostIdForFavorite = null;
    private Bitmap fragmentPicture = null;
    private FollowMemeSQLite sql;
    @SuppressWarnings("FieldCanBeLocal")
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    Intent intent = new Intent(thisActivity, StartPageActivity.class);
                    SharedPreferences settings = getSharedPreferences("meemPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Only sites that got at least one updateFromTo call are in pagesFromTo, so
                    // any other site's stored string is left untouched.
                    for (String page : pagesFromTo.keySet()) {
                        DateHandler dh = new DateHandler();
                        try {
                            // If the span is rejected, the error is only logged and dh keeps
                            // whatever the add left, which is then merged as usual.
                            dh.add(pagesFromTo.get(page));
                        } catch (DateHandlerException e) {
                            e.printStackTrace();
                        }
                        String storedDI = settings.getString(page + "DatesInfo", "");
                        String newDI = dh.toString();
                        try {
                            Log.d(getClass().getName(), storedDI + "@" + newDI);
                            // An empty stored string means nothing was saved for this site yet;
                            // otherwise the old and new strings are joined with "@" and parsed as
                            // one value.
                            if (!storedDI.equals("")) {
                                dh = DateHandler.parse(storedDI + "@" + newDI);
                            } else {
                                dh = DateHandler.parse(newDI);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure replaces the whole value with an empty handler, so
                            // that site's earlier stored spans are lost too.
                            dh = new DateHandler();
                        }
                        Log.d(getClass().getName(), "site: " + page + ", dh.toString(): " + dh.toString());
                        editor.putString(page + "DatesInfo", dh.toString());
                    }
                    // commit writes synchronously, so the preferences are on disk before the start
                    // page is launched and this activity finishes.
                    editor.commit();
                    thisActivity.startActivity(intent);
                    thisActivity.finish();
                    break;

                default:
                    // stay here
                    break;
            }
        }
    };

    /**
     * Per-site span of dates shown in this session, filled only by updateFromTo; the dialog
     * listener above reads it when the user leaves.
     */
    private Map<String, FromTo> pagesFromTo = new HashMap<String, FromTo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meem);
        appDataFilesPath = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();

        thisActivity = this;
        vp = (ViewPager) findViewById(R.id.view_pager);
        Bundle extras = getIntent().getExtras();
        // The start page sends this as epoch milliseconds; getExtras and both keys must be
        // present, otherwise this line or the controller gets nothing to work from.
        Date initialUntilDate = new Date(extras.getLong("initialUntilDate"));
        memeSites = extras.getStringArrayList("memeSites");

        // reset is called before getInstance, in the same order the start page's favorites check
        // uses.
        FollowMemeSQLite.reset();
        sql = FollowMemeSQLite.getInstance(this);

        fragmentController = new MeemFragmentController(getSupportFragmentManager(), this, initialUntilDate, memeSites);
        fragmentController.createFragments(4);
        vp.setAdapter(fragmentController);
    }

    /**
     * Each chosen site always gets an entry: a missing key parses the empty string, and any parse
     * failure falls back to an empty handler.
     */
    public Map<String, DateHandler> getSitesFromToDates() {
        Map<String, DateHandler> result = new HashMap<String, DateHandler>();
        SharedPreferences settings;
        settings = getSharedPreferences("meemPrefs", MODE_PRIVATE);
        DateHandler dateHandler;
        for (String site : memeSites) {
            try {
                dateHandler = DateHandler.parse(settings.getString(site + "DatesInfo", ""));
            } catch (Exception e) {
                e.printStackTrace();
                dateHandler = new DateHandler();
            }
            result.put(site, dateHandler);
        }

        return result;
    }

    public boolean isSkipSettingOn() {
        SharedPreferences settings = getSharedPreferences("meemPrefs", MODE_PRIVATE);
        boolean b = settings.getBoolean("skipSettingOn", false);
        Log.d("MeemActivity", "" + b);
        return b;
    }

    public String getAppDataFilesPath() {
        return appDataFilesPath;
    }

    public void playVideo(View view) {
        fragmentController.playVideo();
    }

    @Override
    public void onContentChanged() {
        Log.d(getClass().getName(), "onContentChanged invoked");
        super.onContentChanged();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("Start Page", dialogClickListener)
                .setPositiveButton("Stay here", dialogClickListener).show();

    }

    public void onFavoritePressed(View v) {
        Log.d("MeemActivity", "fragmentPostIdForFavorite: " + fragmentPostIdForFavorite);
        Toast.makeText(thisActivity, "'Favorite' feature is not available yet but soon!", Toast.LENGTH_LONG).show();
    }

    public void onSavePressed(View v) {
        new SaveImage().execute(fragmentPicture);
    }

    /**
     * Reveals the pager and hides the loading text and progress bar; the views are looked up again
     * on every call.
     */
    public void hideLoadingTextView() {
        ((ViewPager) findViewById(R.id.view_pager)).setVisibility(View.VISIBLE);
        final TextView ltv = ((TextView) findViewById(R.id.loadingTextView));
        final ProgressBar pb = (ProgressBar) findViewById(R.id.imageLoadingProgress);
        ltv.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * "from" ends up as the latest date seen and "to" as the earliest. Example: with no entry,
     * from starts at the epoch and to at now, so adding date D sets both to D; adding an older
     * date E later leaves from at D and moves to down to E.
     */
    public void updateFromTo(String site, Date addedDate) {
        FromTo fromTo = pagesFromTo.get(site);
        Date from;
        Date to;
        if (fromTo != null) {
            from = fromTo.getFrom();
            to = fromTo.getTo();
        } else {
            from = new Date(0);
            to = new Date();
        }
        if (addedDate.getTime() > from.getTime()) {
            from = addedDate;
        }
        if (addedDate.getTime() < to.getTime()) {
            to = addedDate;
        }
        pagesFromTo.put(site, new FromTo(from, to));
    }

    /**
     * Also sets the star icon from the favorites table, so it shows whether the current post is
     * already a favorite.
     */
    public void updateFragmentInfo(String postId, Bitmap picture) {
        Log.d("MeemActivity", "post id: " + postId + " (fragmentPostIdForFavorite)");
        fragmentPostIdForFavorite = postId;
        fragmentPicture = picture;
        ImageView iv = (ImageView) findViewById(R.id.favoriteImageView);
        if (sql.isItemExistsInFavoriteTable(fragmentPostIdForFavorite)) {
            //noinspection deprecation
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigstaron2));
        } else {
            //noinspection deprecation
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigstaroff2));
        }
    }

    /**
     * Uses each fragment's index in the manager's list as the pager position and jumps to the
     * first fragment holding a bitmap; null entries are skipped, and if no fragment has a bitmap
     * the page stays where it is.
     */
    public void scrollToFirstNotEmptyFragment() {
        List<Fragment> frList = getSupportFragmentManager().getFragments();
        if (frList == null) {
            // The pager's first fragments are not added yet: this runs again once they are.
            vp.post(new Runnable() {
                @Override
                public void run() {
                    scrollToFirstNotEmptyFragment();
                }
            });
            return;
        }
        for (int i = 0 ; i < frList.size(); i++) {
            MeemFragment mf = (MeemFragment)frList.get(i);
            if (mf != null) {
                if (mf.getBitmap() != null) {
                    vp.setCurrentItem(i, true);
                    break;
                }
            }
        }
    }

    /**
     * Writes one bitmap as a PNG file while a progress dialog is shown, then reports the outcome
     * in a toast.
     */
    private class SaveImage extends AsyncTask<Bitmap, Integer, String> {

        DialogInterface dialog;

        @Override
        protected void onPreExecute() {
            //show the ProgressDialog
            this.dialog = ProgressDialog.show(MeemActivity.this, "", "Saving...");
        }

        @Override
        protected String doInBackground(Bitmap... args) {
            String result;
            File filename;
            FileOutputStream out = null;

            try {
                // Files go to a FollowMeme folder under external storage, created on first use,
                // each named with the current milliseconds.
                String path = Environment.getExternalStorageDirectory().toString() + "/FollowMeme";

                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                filename = new File(path + "/followmeme_" + System.currentTimeMillis() + ".png");
                out = new FileOutputStream(filename);
                // PNG is lossless, so the quality value of 100 has no effect here.
                args[0].compress(Bitmap.CompressFormat.PNG, 100, out);
                MediaStore.Images.Media.insertImage(getContentResolver(), filename.getAbsolutePath(), null, null);

                // tell android that a new image has been created
                MediaScannerConnection.scanFile(MeemActivity.this, new String[]{filename.getAbsolutePath()}, null, null);
                result = "Image saved to FollowMeme directory";

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the steps above becomes the message shown to the user instead of
                // being thrown.
                result = "Failed to save:  " + e.getMessage();

            } finally {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ignored) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String resultMessage) {
            //hides the progress dialog
            if (dialog != null) {
                dialog.dismiss();
            }
            Toast.makeText(MeemActivity.this, resultMessage, Toast.LENGTH_LONG).show();
        }
    }

}
