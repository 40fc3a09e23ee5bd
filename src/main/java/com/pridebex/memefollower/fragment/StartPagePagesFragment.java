/*
 * Builds the pages tab from the "meemPrefs" preferences. For each of the five slots it finds the
 * box view by the id name "memePageSite" plus the slot number, then fills the box's name and id
 * from keys of the same name, the id key ending in "Id". The boxes stay in the fragment so
 * getChosenSites can gather their ids later. The Facebook button takes its listener from the
 * hosting StartPageActivity, so the fragment works only inside that activity.
 */
package com.pridebex.memefollower.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.activity.StartPageActivity;
import com.pridebex.memefollower.dialog.AddPageDialog;
import com.pridebex.memefollower.view.PageBoxView;

import java.util.ArrayList;

/**
 * The pages tab: five page boxes, filled from the "meemPrefs" preferences that
 * StartPageActivity stores, an "Add page" button and the Facebook import button.
 */
public class StartPagePagesFragment extends StartPageAbstractFragment {

    /**
     * Slot i of the layout lives at index i - 1, and every entry stays null until onCreateView
     * runs.
     */
    private final PageBoxView[] pageBoxes = new PageBoxView[5];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View pagesView = inflater.inflate(R.layout.fragment_startpagepages, container, false);
        SharedPreferences settings = getActivity().getSharedPreferences("meemPrefs", Context.MODE_PRIVATE);
        for (int i = 1; i <= 5; i++) {
            int resourcePage = getResources().getIdentifier("memePageSite" + i, "id", "com.pridebex.memefollower");
            pageBoxes[i - 1] = (PageBoxView) pagesView.findViewById(resourcePage);
            // A slot that was never stored gets an empty name and id, and getChosenSites then
            // leaves it out.
            pageBoxes[i - 1].setPageName(settings.getString("memePageSite" + i, ""));
            pageBoxes[i - 1].setPageId(settings.getString("memePageSite" + i + "Id", ""));
        }

        pagesView.findViewById(R.id.addPageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddPageDialog().show(getFragmentManager(), "AddPageDialogTag");
            }
        });
        pagesView.findViewById(R.id.facebookButton).setOnClickListener(
                ((StartPageActivity) getActivity()).getFacebookUserPagesFetcher().getClickListener());
        return pagesView;
    }

    /**
     * The page id of each box that has one, in the boxes' order.
     */
    public ArrayList<String> getChosenSites() {
        ArrayList<String> chosenSites = new ArrayList<String>();
        for (PageBoxView pageBox : pageBoxes) {
            // The null check covers a call made before onCreateView. A slot without an id is
            // skipped, so filled slots 1 and 4 give a list of two.
            if (pageBox != null && !pageBox.getPageId().isEmpty()) {
                chosenSites.add(pageBox.getPageId());
            }
        }
        return chosenSites;
    }

    @Override
    protected StartPageFragmentsType getMyType() {
        return StartPageFragmentsType.PagesF;
    }
}
