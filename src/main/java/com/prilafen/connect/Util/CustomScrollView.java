package com.prilafen.connect.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView of the profile dialog (opposite_profile_fragment), used from XML.
 */
public class CustomScrollView extends ScrollView {

    /**
     * Layout inflation calls this two-argument constructor; without it the XML tag cannot be
     * inflated.
     */
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
