/*
 * A LinearLayout that inflates the view_pagebox layout into itself and exposes a page's name and
 * id through two text views, with a clear control that empties both.
 */
package com.pridebex.memefollower.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridebex.memefollower.R;

public class ExtendedImageView extends LinearLayout {
    public ExtendedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Whitespace is trimmed before display, so " Cats " is shown as "Cats"; a null name throws.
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
     * Trimmed like the name, so " 123 " is stored as "123".
     */
    public void setPageId(String pageId) {
        TextView pageIdView = (TextView) findViewById(R.id.pageId);
        pageIdView.setText(pageId.trim());
    }

    public String getPageId() {
        TextView pageIdView = (TextView) findViewById(R.id.pageId);
        return (String) pageIdView.getText();
    }


    private void init(Context context, AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's children directly, which is why
        // findViewById can reach pageName, pageId and clear.
        LayoutInflater.from(context).inflate(R.layout.view_pagebox, this);

        final TextView clearView = (TextView) findViewById(R.id.clear);
        // Clearing resets both fields to empty text, so the getters then return empty strings.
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
