/*
 * Connects a StartPageActivity to the Facebook SDK session so that the pages the user has liked
 * can be imported. The constructor reuses or creates the active Session. The click listener opens
 * that session with the user_likes permission, and every state change comes back through
 * SessionStatusCallback to processSessionStatus. Once the session is open, the code either
 * requests /me/likes and hands a name-to-id Bundle to the activity, or, lacking the permission,
 * fetches the first name and shows an alert. The activity has to forward onActivityResult,
 * onSaveInstanceState and onDestroy so the SDK can finish logins, save the session and drop the
 * callback.
 */
package com.pridebex.memefollower.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.pridebex.memefollower.activity.StartPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserPagesFetcher {

    /**
     * Serves as the context for sessions, dialogs and toasts, and receives the imported pages.
     */
    private StartPageActivity activity;

    /**
     * Kept in a field so the asynchronous request callback can dismiss the dialog it did not
     * create.
     */
    private ProgressDialog dialog;

    /**
     * Static, so each new instance rebuilds the list for all instances; it holds only user_likes
     * and is passed to openForRead.
     */
    private static List<String> permissions;
    private final String USER_LIKES_PERMISSION = "user_likes";
    /**
     * A single instance, so onDestroy removes the same object that was registered when the session
     * was opened.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Last state seen; it is read only by the log messages.
     */
    private SessionState prevState = null;

    public FacebookUserPagesFetcher(StartPageActivity activity) {
        this.activity = activity;
        permissions = new ArrayList<String>();
        permissions.add(USER_LIKES_PERMISSION);

        // Makes sure an active session exists before the first click.
        Session session = createFacebookSession();
        prevState = session.getState();

        Log.d(getClass().getName(), "Create Session End (" + prevState + ")");
    }

    /**
     * Each call returns a new listener, but every listener shares this fetcher's status callback.
     */
    public View.OnClickListener getClickListener() {
        return new FacebookButtonClickListener();
    }

    /**
     * Returns the process-wide active session and creates and registers a new one only when none
     * exists, so a session already in progress is never replaced.
     */
    private Session createFacebookSession() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        } else {
            Log.d(getClass().getName(), "nem null");
        }
        return session;
    }

    public void processSessionStatus(Session session, SessionState state, Exception exception) {
        Log.d(getClass().getName(), "Status changed ( " + prevState + " -> " + state + " (" + session.getState() + "))!");
        prevState = state;
        // Closed or still-opening states do nothing; the import starts only once the SDK reports
        // the session as open.
        if (session != null && session.isOpened()) {
            if (session.getPermissions().contains(USER_LIKES_PERMISSION)) {

                dialog = new ProgressDialog(activity);
                dialog.setMessage("Importing pages...");
                dialog.show();

                Bundle params = new Bundle();
                // Asks for up to 200 likes; only the "data" array of this one response is read.
                params.putString("limit", "200");
                // Restricts each entry to the two values that are put into the Bundle.
                params.putString("fields", "name,id");
                new Request(session, "/me/likes", params, HttpMethod.GET, new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {
                        // Dismissed before parsing so the dialog also goes away when parsing
                        // fails.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // No pages dialog appears if the JSON is malformed, which is only logged, or
                        // if the graph object is missing, as when the request fails, which a toast
                        // tells.
                        try {
                            Bundle userLikedPages = new Bundle();
                            JSONArray jsonArray = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Keyed by page name, so two pages with the same name keep only
                                // the later id: "Cats"→1 and then "Cats"→2 leaves "Cats"→2.
                                userLikedPages.putString(jsonObject.getString("name"), jsonObject.getString("id"));
                            }

                            activity.showUserLikedPagesDialog(userLikedPages);

                        } catch (JSONException e) {
                            Log.d(getClass().getName(), "JSONException during liked pages fetch", e);
                        } catch (NullPointerException e) {
                            Log.d(getClass().getName(), "null pointer, for example if response null //TODO !!!", e);
                            Toast.makeText(activity, "Could not import your liked pages.", Toast.LENGTH_LONG).show();
                        }
                    }

                }).executeAsync();

            } else {

                Bundle parameters = new Bundle();
                // Only the first name is needed for the greeting.
                parameters.putString("fields", "first_name");
                new Request(session, "/me", parameters, HttpMethod.GET, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d(getClass().getName(), response.toString());
                        try {
                            String username = response.getGraphObject().getInnerJSONObject().getString("first_name");

                            // Without a name no alert is shown; any failure, including a missing
                            // graph object, is only printed.
                            if (username != null && !username.isEmpty()) {
                                new AlertDialog.Builder(activity).setTitle("Hello " + username + "!")
                                        .setMessage("Unfortunately I can't import your liked pages because I have no permission to user_likes :(")
                                        .setNeutralButton("Ok", null)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).executeAsync();

            }
        }
    }

    /**
     * Adapts the SDK callback interface to processSessionStatus.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            processSessionStatus(session, state, exception);
        }
    }

    public class FacebookButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Session session = createFacebookSession();
            Log.d(getClass().getName(), session.getState().toString());
            // An already open session is passed to openActiveSession with the login UI allowed and
            // the shared callback.
            if (session.isOpened()) {
                Log.d(getClass().getName(), "session opened");
                Session.openActiveSession(activity, true, statusCallback);
            } else {
                Log.d(getClass().getName(), "session not opened");
                try {
                    // The OpenRequest carries the user_likes permission list and the shared
                    // callback.
                    session.openForRead(new Session.OpenRequest(activity)
                            .setCallback(statusCallback)
                            .setPermissions(permissions));
                } catch (UnsupportedOperationException uoe) {
                    session.closeAndClearTokenInformation();
                    session = new Session(activity);
                    Session.setActiveSession(session);
                    Session.openActiveSession(activity, true, statusCallback);
                }
            }
        }
    }

    /**
     * Must be forwarded from the activity's own onActivityResult so the SDK can complete the login
     * started by openForRead or openActiveSession.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("FbLogin", "Result Code is - " + resultCode);

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(getClass().getName(), "onSaveInstanceState");
        if (Session.getActiveSession() != null) {
            Log.d(getClass().getName(), Session.getActiveSession().getState().toString());
            Session session = Session.getActiveSession();
            // Stores the active session in the activity's saved state bundle.
            Session.saveSession(session, outState);
        }
    }

    /**
     * Detaches the callback so the session stops calling into this fetcher after the activity is
     * gone.
     */
    public void onDestroy() {
        Log.d(getClass().getName(), "onDestroy");
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(statusCallback);
        }
    }
}
