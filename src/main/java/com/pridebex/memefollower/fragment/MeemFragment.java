/*
 * Shows one post: a zoomable picture, an optional video behind a play button, the creation time
 * followed by the post text, the page icon, and a link title drawn as a clickable anchor. Setters
 * fill fields, and onCreateView copies them into the views, so fields must be set before the view
 * is created to appear. setUserVisibleHint stops video when the post leaves view. When the post
 * comes into view, it reports the id, bitmap, page and creation time to the host, which must be a
 * MeemActivity.
 */
package com.pridebex.memefollower.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.activity.MeemActivity;
import com.pridebex.memefollower.zoom.GestureImageView;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeemFragment extends Fragment {
	
	private String page;
	private Button playButton;
	private LinearLayout postMessageLayout;
	private Bitmap bitmap;
	private String videoURL;
	private String message;
	private Date createdTime;
	private String objectId;
	private Bitmap icon;
	
	private boolean memeEyeNull;
	
	private int visibility;
	
	private String linkShortDesc;
	private String linkTitle;
	private URL link;
	
	private ImageView memePicture;
	private VideoView memeVideo;
	private ImageView memeIconPicture;
	private TextView memeMessage;
	private TextView linkTitleView;
	private TextView linkDescriptionView;
	private String id;
	
	/**
	 * Minute precision; its output is the first line of the message text.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public MeemFragment() {
		super();
		memeEyeNull = false;
	}
	
	public void setPostId(String id) {
		this.id = id;
	}
	
	public String getPostId() {
		return id;
	}
	
	public void setPage(String page) {
		this.page = page;
	}
	
	public String getPage() {
		return page;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setPageIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}
	
	/**
	 * Stored and returned as given; nothing in this class reads it otherwise.
	 */
	public void setAlreadySeen(int visibility) {
		this.visibility = visibility;
	}
	
	public int getAlreadySeen() {
		return visibility;
	}
	
	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
	
	public Date getCreatedTime() {
		return createdTime;
	}

	public void setLink(URL link) {
		this.link = link;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public void setLinkShortDesc(String linkShortDesc) {
		this.linkShortDesc = linkShortDesc;
	}

	/**
	 * Needs onCreateView to have run, since it uses the views; the picture and button are hidden
	 * and the video plays from videoURL.
	 */
	public void playVideo() {
		memePicture.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		memeVideo.setVisibility(View.VISIBLE);
		memeVideo.setVideoPath(videoURL);
	    memeVideo.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_meem, group, false);
        memeVideo = ((VideoView) view.findViewById(R.id.trollVideo));
        memeVideo.setVisibility(View.INVISIBLE);
        
        playButton = ((Button) view.findViewById(R.id.playButton));
        // The play button shows only if a video URL was set before the view was created.
        playButton.setVisibility(videoURL != null ? View.VISIBLE : View.INVISIBLE);
        
        // The cast requires trollImage in the layout to be a GestureImageView.
        memePicture = ((GestureImageView) view.findViewById(R.id.trollImage));
        
        memePicture.setVisibility(View.VISIBLE);
        memePicture.setImageBitmap(bitmap);
        
        memeMessage = (TextView) view.findViewById(R.id.trollText);
        memeMessage.setMovementMethod(new ScrollingMovementMethod());
        
        postMessageLayout = (LinearLayout) view.findViewById(R.id.postMessageLayout);
        
        // Without a creation time the text stays empty even if there is a message; with one, the
        // time is the first line and the message follows.
        if(createdTime != null) {
        	if(message == null || message.isEmpty()) {
        		memeMessage.setText(dateFormat.format(createdTime));
        	} else {
        		memeMessage.setText(
        			dateFormat.format(createdTime)
        				+ "\n"
        				+ message
        		);
        	}
        }
        
        memeIconPicture = (ImageView) view.findViewById(R.id.profilIcon);
        memeIconPicture.setImageBitmap(icon);
        
        linkTitleView = (TextView) view.findViewById(R.id.linkTitle);
        
        if(linkTitle != null && !linkTitle.isEmpty()) {
        	// Title and URL go into the HTML unchanged; Html.fromHtml turns the anchor into a
        	// URLSpan.
        	linkTitleView.setText(Html.fromHtml("<a style='color: white;' href='" + link + "'>" + linkTitle + "</a>"));
        	// A movement method makes the TextView keep its text as a Spannable, which
        	// stripUnderlines needs for its cast of getText().
        	linkTitleView.setMovementMethod(LinkMovementMethod.getInstance());
        	stripUnderlines(linkTitleView);
        } else {
        	linkTitleView.setVisibility(View.INVISIBLE);
        }
        Log.d("MeemFragment", toString());
		return view;
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving view stops playback and restores the play button, so the video can be started
        // again.
        if (!isVisibleToUser) {
            if(memeVideo != null) {
                memeVideo.stopPlayback();
            }
            if(playButton != null) {
                playButton.setVisibility(videoURL != null ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
        	
        	if(id != null) {
        		Log.d("MeemFragment", "message: " + id);
        		((MeemActivity) getActivity()).updateFragmentInfo(id, bitmap);
        		
        	}
        	// A null bitmap means this page has nothing to show, so the activity is asked to move
        	// to the first page that does.
        	if(bitmap == null) {
        		((MeemActivity) getActivity()).scrollToFirstNotEmptyFragment();
        	}
        	// Page and creation time go to the activity together, and only when both are known.
        	if(page != null && createdTime != null) {
        		((MeemActivity) getActivity()).updateFromTo(page, createdTime);
        	}
        }
	}
	
	/**
	 * Nulls the post data and hides the views; page, createdTime, objectId and the seen value are
	 * kept. Each view call is wrapped because the views stay null until onCreateView runs.
	 */
	public void clear() {
		this.id = null;
		this.bitmap = null;
		this.videoURL = null;
		this.message = null;
		this.icon = null;
		this.memeEyeNull = false;
		this.linkShortDesc = null;
		this.linkTitle = null;
		this.link = null;
		try { this.memePicture.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.memeVideo.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.memeIconPicture.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.memeMessage.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.postMessageLayout.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.playButton.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.linkTitleView.setVisibility(View.INVISIBLE); } catch(Exception e) { }
		try { this.linkDescriptionView.setVisibility(View.INVISIBLE); } catch(Exception e) { }
	}
	
	@Override
	public String toString() {
		return "String page: " + page + ", Button playButton: " + playButton + ", Bitmap bitmap: " + bitmap + ", String videoURL: " + videoURL
				+ ", String message: " + message + ", Date createdTime: " + createdTime + ", String objectId: " + objectId 
				+ ", Bitmap icon: " + icon + ", boolean memeEyeNull: " + memeEyeNull + ", int visibility: " + visibility
				+ ", String linkShortDesc: " + linkShortDesc + ", String linkTitle: " + linkTitle + ", URL link: " + link
				+ ", ImageView memePicture: " + memePicture + ", VideoView memeVideo: " + memeVideo + ", ImageView memeIconPicture: " + memeIconPicture
				+ ", TextView memeMessage: " + memeMessage + ", TextView linkTitleView: " + linkTitleView
				+ ", TextView linkDescriptionView: " + linkDescriptionView;
	}
	
	/**
	 * Draws links in the white color resource, without URLSpan's default underline. getResources
	 * requires the fragment to be attached.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super runs first, so the two settings below override the link color and underline it
			// sets.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * Replaces each URLSpan with a URLSpanNoUnderline over the same range and URL, then sets the
	 * text again so the new spans are drawn.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}
    
}
