package com.pridebex.memefollower.fragment;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pridebex.memefollower.R;

/**
 * This is the abstract class of the fragments of the start page.
 * The main task of this abstract class is to set the colors of the
 * top buttons according to the fragment which is on the given position.
 *
 * @see StartPageDateFragment
 */
public abstract class StartPageAbstractFragment extends Fragment{

    /**
     * One value per start page tab; it picks the menu entry to highlight.
     */
    protected enum StartPageFragmentsType {PagesF, DateF, SettingsF}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page becoming visible acts: all three entries are reset first, so exactly one
        // stays highlighted.
        if(isVisibleToUser){
            //set color
            resetColors();
            if(getMyType() == StartPageFragmentsType.PagesF){
                setColor(R.id.menuPages);
            } else if(getMyType() == StartPageFragmentsType.DateF){
                setColor(R.id.menuDate);
            } else if(getMyType() == StartPageFragmentsType.SettingsF){
                setColor(R.id.menuSettings);
            }
        }
    }

    /**
     * The selected entry is light blue text on white, the exact inverse of resetColor.
     */
    private void setColor(int id){
        TextView tv = (TextView) getActivity().findViewById(id);
        tv.setTextColor(getResources().getColor(R.color.lightblue));
        tv.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void resetColors(){
        resetColor(R.id.menuPages);
        resetColor(R.id.menuDate);
        resetColor(R.id.menuSettings);
    }

    private void resetColor(int id){
        TextView tv = (TextView) getActivity().findViewById(id);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setBackgroundColor(getResources().getColor(R.color.lightblue));
    }

    /**
     * Subclasses return their own type so the matching top button gets highlighted.
     */
    protected abstract StartPageFragmentsType getMyType();

}
