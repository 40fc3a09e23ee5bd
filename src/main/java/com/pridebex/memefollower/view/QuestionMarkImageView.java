/*
 * An ImageView that opens a dialog with the fragment_startpagedate layout when it is touched. Its
 * touch events go to a GestureDetector whose listener shows the dialog on each initial touch-down.
 */
package com.pridebex.memefollower.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.activity.StartPageActivity;

public class QuestionMarkImageView extends ImageView {

    /**
     * The constructor casts the context to StartPageActivity, so inflating this view in any other
     * context throws ClassCastException.
     */
    StartPageActivity context;

    public QuestionMarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.context = (StartPageActivity) context;
    }

    GestureDetector gestureDetector;



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the detector's result, and since onDown returns true, the view takes the whole
        // gesture.
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            float locX = e.getX();
            float locY = e.getY();
            System.out.println("Double Tap: Tapped at: (" + locX + "," + locY + ")");

            showDialog();

            return true;
        }
    }

    private void showDialog() {
        // A new dialog is built on each touch.
        final Dialog d = new Dialog(context);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.fragment_startpagedate);
        d.show();

    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };


}
