package com.pridebex.memefollower.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pridebex.memefollower.datehandler.DateHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.FacebookFactory;
import facebook4j.Post;
import facebook4j.Reading;

/**
 * Reads the posts of the meme sites through facebook4j and hands them out newest first, all
 * sites together. Its configuration is facebook4j's own (facebook4j.properties, or the
 * facebook4j.* system properties).
 */
public class FacebookPostFactory {

    private static final int PAGE_SIZE = 10;

    private final Facebook facebook = new FacebookFactory().getInstance();
    private final List<String> memeSites;
    private final Map<String, DateHandler> sitesFromToDates;
    private final boolean skipSettingOn;
    /**
     * Per site: where its reading goes on (every post read so far is newer), the posts read but
     * not handed out yet, newest first, and whether the site has run out of posts.
     */
    private final Map<String, Date> untilDates = new HashMap<String, Date>();
    private final Map<String, LinkedList<Post>> readPosts = new HashMap<String, LinkedList<Post>>();
    private final List<String> finishedSites = new ArrayList<String>();

    public FacebookPostFactory(Date initialUntilDate, List<String> memeSites,
                               Map<String, DateHandler> sitesFromToDates, boolean skipSettingOn) {
        this.memeSites = memeSites;
        this.sitesFromToDates = sitesFromToDates;
        this.skipSettingOn = skipSettingOn;
        for (String site : memeSites) {
            untilDates.put(site, initialUntilDate);
            readPosts.put(site, new LinkedList<Post>());
        }
    }

    /**
     * The next n posts of all the sites, newest first; fewer when the sites run out.
     */
    public List<ExtendedPost> getPost(int n) throws FacebookException {
        List<ExtendedPost> result = new ArrayList<ExtendedPost>();
        while (result.size() < n) {
            String newestSite = null;
            for (String site : memeSites) {
                Post post = nextPost(site);
                if (post != null && (newestSite == null || post.getCreatedTime().after(
                        readPosts.get(newestSite).getFirst().getCreatedTime()))) {
                    newestSite = site;
                }
            }
            if (newestSite == null) {
                break;
            }
            result.add(new ExtendedPost(readPosts.get(newestSite).removeFirst(), newestSite));
        }
        return result;
    }

    /**
     * The page's picture, or null when it can't be had.
     */
    public Bitmap getProfileIcon(String page) {
        try {
            InputStream in = facebook.getPictureURL(page).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Profile icon of " + page + " can't be loaded", e);
            return null;
        }
    }

    /**
     * The site's newest post not handed out yet; reads the site's next page when none is left.
     * With the skip setting on, a post inside a stored range is dropped and the reading goes on
     * from the range's To.
     */
    private Post nextPost(String site) throws FacebookException {
        LinkedList<Post> posts = readPosts.get(site);
        DateHandler dateHandler = sitesFromToDates.get(site);
        while (posts.isEmpty() && !finishedSites.contains(site)) {
            Date until = untilDates.get(site);
            for (Post post : facebook.getPosts(site, new Reading().until(until).limit(PAGE_SIZE))) {
                Date created = post.getCreatedTime();
                if (!created.before(untilDates.get(site))) {
                    continue;
                }
                if (skipSettingOn && dateHandler != null && dateHandler.isPartOfAnInterval(created)) {
                    untilDates.put(site, dateHandler.getToDateIfContains(created));
                    break;
                }
                posts.add(post);
                untilDates.put(site, created);
            }
            // A page that brought nothing older ends the site.
            if (untilDates.get(site).equals(until)) {
                finishedSites.add(site);
            }
        }
        return posts.peekFirst();
    }
}
