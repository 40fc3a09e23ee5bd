package com.pridebex.memefollower.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.activity.MeemActivity;
import com.pridebex.memefollower.activity.StartPageActivity;
import com.pridebex.memefollower.datehandler.DateHandler;
import com.pridebex.memefollower.util.ExtendedPost;
import com.pridebex.memefollower.util.FacebookPostFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import facebook4j.conf.ConfigurationContext;

/**
 * Controller class for the MeemFragment objects, which will be shown on the MeemActivity.
 * Loads the posts into fragments and hands them to the pager.
 **/
public class MeemFragmentController extends FragmentPagerAdapter {

    /**
     * The activity that hosts the pager; also supplies the sites' date filters, the progress bar,
     * the icon directory and the start page fallback.
     */
    private final MeemActivity connectedActivity;
    private List<Fragment> fragments;
    private final FacebookPostFactory facebookPostFactory;
    private final FragmentManager fragmentManager;
    private long storedTx;
    private long storedRx;
    private Point displaySize;

    public MeemFragmentController(FragmentManager fm, MeemActivity connectedActivity,
                                  Date initialUntilDate, List<String> memeSites){
        super(fm);
        fragmentManager = fm;
        fragments = new ArrayList<>();
        this.connectedActivity = connectedActivity;
        this.facebookPostFactory = new FacebookPostFactory(initialUntilDate, memeSites,
                connectedActivity.getSitesFromToDates(),
                connectedActivity.isSkipSettingOn());
        //If there are already fragments, hide the loadingTextView
        if(getCount() != 0){
            connectedActivity.hideLoadingTextView();
        }

        // Baselines for the traffic counters; getItem measures the traffic since this point
        // against them, converting at 1,000,000 bytes per Mb.
        this.storedTx=TrafficStats.getTotalTxBytes();
        this.storedRx=TrafficStats.getTotalRxBytes();
        displaySize = new Point();
        // Display size; it is read only for the image-size log line in the graph picture attempt.
        connectedActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks for position N; this logs N, the last index and N + 3, the index checked
        // to decide whether to load more.
        Log.d(getClass().getName(), "Current position: " + position
                + ", Max position: " + (getCount()-1) + ", Checked position: " +(position + 3));
        try{
            if(position == getCount()-1){
                Toast.makeText(connectedActivity, "Next post still loading...", Toast.LENGTH_SHORT).show();
            }
            // Keeps a lookahead of three fragments: with 8 fragments (indices 0-7), position 5
            // probes index 8, which is out of range, so one more post is loaded in the background.
            fragments.get(position+3);
        } catch (IndexOutOfBoundsException e){
            createFragments(1);
        }

        //debug
        DecimalFormat formatter = new DecimalFormat("##0.00Mb");
        long tx = TrafficStats.getTotalTxBytes();
        long rx = TrafficStats.getTotalRxBytes();
        float mbtx = ((tx-storedTx) / 1000000F);
        float mbrx = ((rx-storedRx) / 1000000F);

        Fragment fragment = fragments.get(position);
        // The slot is nulled instead of removed so getCount and the indices of later posts stay
        // the same; the pager's FragmentManager holds the fragment from here on.
        fragments.set(position, null);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returns the live list, including slots already handed to the pager and set to null.
     */
    public List<Fragment> getFragments() {
        return fragments;
    }

    /**
     * Loads posts in the background, fills MeemFragments with their data
     * (pictures, links, page icons, dates) and adds them to the controller.
     */
    private class CreateFragment extends AsyncTask<Integer, Integer, List<Fragment>>{

        private String exceptionMessage = "no exception";
        private ProgressBar imageLoadingProgress;
        private int isImageLoadingProgressVisible;

        public CreateFragment(){
            super();
            //As the progressbar is on the MeemActivity, we have to get its connection by the activity.
            imageLoadingProgress = (ProgressBar) connectedActivity.findViewById(R.id.imageLoadingProgress);
            // Visibility is read once, on the thread that creates the task; progress is published
            // only if the bar was visible then.
            isImageLoadingProgressVisible = imageLoadingProgress.getVisibility();
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * In background we fill a fragment with the data which we get from the
         * facebookPostFactory (text data), after that we load the image. First the
         * picture url of the post is tried (in bigger size), if that fails the picture
         * of the object id from the graph api, and if that fails too, the original picture url.
         *
         * @param numberOfFragmentWantedToCreate
         * @return a list of the created MeemFragments, or null if an exception was thrown
         */
        @Override
        protected List<Fragment> doInBackground(Integer... numberOfFragmentWantedToCreate) {
            try {
                List<Fragment> list = new ArrayList<>();
                // One failing post anywhere in the batch sends control to the outer catch, so the
                // whole batch is lost and null is returned.
                List<ExtendedPost> postList = facebookPostFactory.getPost(numberOfFragmentWantedToCreate[0]);
                for(int i=0; i < postList.size(); i++){
                    MeemFragment mf = new MeemFragment();
                    //Publish the progress to the progressBar
                    if(isImageLoadingProgressVisible == View.VISIBLE){
                        // Percentage of posts processed so far, for example 4 posts give 25, 50,
                        // 75 and 100.
                        float calculatedNumber = ((i+1)/(float)postList.size())*100;
                        publishProgress((int) calculatedNumber);
                    }

                    //Set the postId
                    ExtendedPost post = postList.get(i);
                    mf.setPostId(post.getPost().getId());

                    //Page of the post
                    mf.setPage(post.getPage());

                    //set bitmap
                    boolean attachLinkData = true;
                    // Three picture sources are tried in order: the query of the post's picture
                    // URL, the graph picture of the object id, then the post's picture URL as is.
                    // A failure in any step, including a null query, moves on to the next source.
                    try{
                        //Trying to get the url of the picture
                        String tempUrl = post.getPost().getPicture().getQuery();
                        //Replace the small size value with a bigger one
                        URL url = null;
                        // Facebook-hosted queries are re-requested through the safe_image endpoint
                        // with the 130x130 size swapped for 640x640.
                        if (tempUrl.contains(".facebook.")){
                            url = new URL("https://external.xx.fbcdn.net/safe_image.php?"
                                    + tempUrl.replaceAll("&w=130&h=130","&w=640&h=640"));
                        } else {
                            tempUrl = URLDecoder.decode(tempUrl, "ISO-8859-1");
                            Log.d("MeemFragmentController","Photo URL before split: " + tempUrl);
                            // Keeps the text between "url=" and the next "&". With no "url=" the
                            // split has a single element, [1] throws, and the graph picture is
                            // tried.
                            tempUrl = tempUrl.split("url=")[1].split("&")[0];
                            Log.d("MeemFragmentController","Photo URL after split: " + tempUrl);
                            url = new URL(tempUrl);
                        }
                        Log.d("MeemFragmentController","Photo URL: " + url.toString());
                        InputStream in = (InputStream) url.getContent();
                        Bitmap bm = BitmapFactory.decodeStream(in);
                        in.close();
                        // decodeStream returns null for data that is not an image; throwing here
                        // makes the fallback run.
                        if (bm == null) throw new NullPointerException("bm is null");
                        mf.setBitmap(bm);
                    } catch (Exception e1){
                        Log.e("exception1", "urlQuery is null or does not contain real url or bitmap is null after the decode", e1);
                        // false means the link data below is not set; it only becomes false when the
                        // graph picture is tried.
                        attachLinkData = false;

                        try{
                            //The picture url did not work, so try the picture of the object from the graph api
                            URL url = null;
                            String postId = post.getPost().getObjectId();
                            mf.setObjectId(postId);
                            url = new URL(ConfigurationContext.getInstance().getRestBaseURL() + postId + "/picture");

                            InputStream in = (InputStream) url.getContent();
                            Bitmap bm = BitmapFactory.decodeStream(in);
                            in.close();
                            // A null bitmap makes getWidth throw, which sends control to the third
                            // attempt.
                            Log.d("MeemFragmentController", "x: " + displaySize.x + ", y: "+ displaySize.y + ", postId: "+ postId + ", w: " + bm.getWidth()+", h: " + bm.getHeight()+ ", byte: " + bm.getByteCount());

                            //If the post has a source, it is a video, so store its url to be able to play it.
                            mf.setBitmap(bm);
                            if(post.getPost().getSource() != null) mf.setVideoURL(post.getPost().getSource().toString());
                        } catch (Exception e2){
                            Log.e("exception2", "", e2);
                            // Back to true: the post's own picture is used, so its link data is
                            // attached as well.
                            attachLinkData = true;

                            try{
                                //If we cannot get it either, then we get the original picture.
                                InputStream in = (InputStream) post.getPost().getPicture().getContent();
                                mf.setBitmap(BitmapFactory.decodeStream(in));
                                in.close();
                            } catch (Exception e3){
                                Log.e("exception3", "", e3);
                                mf.setBitmap(null);
                            }
                        }
                    }

                    //This is for getting the description while we put the picture to the MeemFragment
                    if (attachLinkData){
                        mf.setLink(post.getPost().getLink());
                        mf.setLinkTitle(post.getPost().getName());
                        mf.setLinkShortDesc(post.getPost().getDescription());
                    }

                    //set bitmap end


                    //set profile icon
                    Bitmap icon = null;
                    try {
                        // Icons are cached as "<page>.png"; decodeFile returns null when the file
                        // is missing.
                        icon = BitmapFactory.decodeFile(connectedActivity.getAppDataFilesPath()
                                + "/" + post.getPage() + ".png");
                        Log.d(getClass().getName(), "Icon loaded from stored file: " + icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(icon == null){
                        //if we didn't manage to read the icon from file, then we load it from the network
                        Log.d(getClass().getName(), "Icon not stored yet, downloading... ");
                        icon = facebookPostFactory.getProfileIcon(post.getPage());
                        FileOutputStream out = null;
                        try {
                            // openFileOutput writes into the app's private files directory; the
                            // read above only finds this file if getAppDataFilesPath points to the
                            // same directory.
                            out = connectedActivity.openFileOutput(post.getPage() + ".png", Context.MODE_PRIVATE);
                            // If getProfileIcon returned null, this throws and is caught; nothing
                            // is stored and the fragment gets a null icon. The quality value has
                            // no effect on PNG.
                            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mf.setPageIcon(icon);
                    //profile icon end


                    //get the created time
                    Date date = post.getPost().getCreatedTime();
                    mf.setCreatedTime(date);
                    mf.setMessage(post.getPost().getMessage());

                    //Set the visibility after filtering
                    DateHandler dateHandler = connectedActivity.getSitesFromToDates().get(mf.getPage());
                    // Pages with no DateHandler are always visible; otherwise a post outside every
                    // interval of its page is made invisible.
                    int visibilityInfo = View.VISIBLE;
                    if(dateHandler != null){
                        if(dateHandler.isPartOfAnInterval(date)){
                            visibilityInfo = View.VISIBLE;
                        } else {
                            visibilityInfo = View.INVISIBLE;
                        }
                    }
                    mf.setAlreadySeen(visibilityInfo);

                    list.add(mf);
                }

                return list;
            } catch (Exception e) {
                //If any exception is thrown, save its message and return null
                e.printStackTrace();
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            imageLoadingProgress.setProgress(progress[0]);
        }

        /**
         * Adds the created fragments to the controller and hides the loading text.
         * If the loading failed, the exception message is shown, and if there are no
         * fragments at all, the start page is opened again.
         *
         * @param fragmentList Fragment objects which were created from AsyncTask
         */
        @Override
        protected void onPostExecute(List<Fragment> fragmentList){
            // Runs on the UI thread. A null list from doInBackground makes the loop throw
            // NullPointerException, which leads to the error branch.
            try {
                //Finally if nothing ever happen during the loading time, we fill in the fragments to the fragmentController
                for(Fragment mf : fragmentList){
                    addFragment(mf);
                }

                //Finally set the loading text to invisible and update the pages to see the new items
                notifyDataSetChanged();
                connectedActivity.hideLoadingTextView();


            } catch (NullPointerException e) {
                e.printStackTrace();
                //debug, if any exception occured we show the exception message
                Toast toast = Toast.makeText(connectedActivity, exceptionMessage, Toast.LENGTH_LONG);
                toast.show();
                // When nothing was ever loaded there is nothing to show, so the start page is
                // opened again and this activity finishes.
                if(getCount() == 0){
                    Intent intent = new Intent(connectedActivity,StartPageActivity.class);
                    connectedActivity.startActivity(intent);
                    connectedActivity.finish();
                }
            }
        }
    }

    public void createFragments(int numberOfFragments){
        // Each call starts a separate task for the given number of posts.
        new CreateFragment().execute(numberOfFragments);
    }

    public void playVideo() {
        ViewPager viewPager = (ViewPager) connectedActivity.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", and the
        // item id is the position; the result is null if that page's fragment is not in the
        // manager.
        Fragment fr = fragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        if(fr != null) {
            ((MeemFragment)fr).playVideo();
        }
    }

    private void addFragment(Fragment f){
        // The allocated heap less its free part is the memory in use.
        long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();
        // With a 256 MB maxMemory the limit is 140.8 MB; at most one picture is released per added
        // fragment.
        if(usedMem >= maxMem*0.55F){
            Log.d("MeemFragmentController", "Used memory (" + usedMem
                    + ") is more than the 55% of max memory (" + maxMem
                    + "), release oldest picture to free up some memory.");
            releasePictureToFreeUpMemory();
        }
        fragments.add(f);
    }

    private void releasePictureToFreeUpMemory(){
        List<Fragment> frList = fragmentManager.getFragments();
        if(frList != null){
            Log.d("MeemFragmentController", "size: " + frList.size()
                    + ", numberOfNulls: " + numberOfNulls(frList)
                    + " (" + printList(frList) + ")");
            // -1 when every entry is null or already has no post id or bitmap.
            int posOfFirstNotClearedMeemFragment = getPosOfFirstNotClearedMeemFragment(frList);
            Log.d("MeemFragmentController", "Size of fragment list: " + frList.size()
                    + ", Position of first not cleared MeemFragment: " + posOfFirstNotClearedMeemFragment);
            //Nothing left to clear
            if(posOfFirstNotClearedMeemFragment < 0){
                return;
            }
            MeemFragment mf = (MeemFragment)frList.get(posOfFirstNotClearedMeemFragment);
            mf.clear();
            if((posOfFirstNotClearedMeemFragment-2) >= 0){
                frList.set((posOfFirstNotClearedMeemFragment-2), null);
            }
        }
    }

    private int getPosOfFirstNotClearedMeemFragment(List<Fragment> list){
        for(int i=0; i<list.size(); i++){
            // Every non-null entry in the manager must be a MeemFragment, or this cast throws
            // ClassCastException.
            MeemFragment mf = (MeemFragment) list.get(i);
            if(mf!=null && mf.getPostId()!=null && mf.getBitmap()!=null) return i;
        }
        return -1;
    }

    /**
     * Builds the "| id |" list used only in the debug log.
     */
    private String printList(List<Fragment> list){
        String result = "";
        for(Fragment f : list){
            if (f == null) result += " | null | ";
            else result += " | " + f.getId() + " | ";
        }
        return result;
    }

    private int numberOfNulls(List<Fragment> list){
        int n = 0;
        for(Fragment f : list){
            if (f == null) n++;
        }
        return n;
    }

}
