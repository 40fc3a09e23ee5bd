/*
 * A LinearLayout holding a page name and id in the inflated view_pagebox layout, where a clear
 * control empties both fields.
 */
package com.pridebex.memefollower.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridebex.memefollower.R;

public class PageBoxView extends LinearLayout {
    public PageBoxView(Context context) {
        super(context);
        init(context);
    }

    public PageBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Trims surrounding whitespace before showing the name, e.g. "  Memes" becomes "Memes".
     */
    public void setPageName(String pageName) {
        TextView pageNameView = (TextView) findViewById(R.id.pageName);
        pageNameView.setText(pageName.trim());
    }

    public String getPageName() {
        TextView pageNameView = (TextView) findViewById(R.id.pageName);
        return (String) pageNameView.getText();
    }

    /**
     * The id is trimmed the same way as the name.
     */
    public void setPageId(String pageId) {
        TextView pageIdView = (TextView) findViewById(R.id.pageId);
        pageIdView.setText(pageId.trim());
    }

    public String getPageId() {
        TextView pageIdView = (TextView) findViewById(R.id.pageId);
        return (String) pageIdView.getText();
    }


    private void init(Context context) {
        // The layout is inflated into this view, so every later lookup by id searches its own
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_pagebox, this);

        final TextView clearView = (TextView) findViewById(R.id.clear);
        // Tapping clear empties the name and the id together.
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView pageName = (TextView) findViewById(R.id.pageName);
                pageName.setText("");
                TextView pageId = (TextView) findViewById(R.id.pageId);
                pageId.setText("");
            }
        });
    }
}
