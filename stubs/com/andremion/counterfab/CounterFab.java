// Stand-in for the counterfab library's CounterFab (not served): a plain material FloatingActionButton. The app
// only inflates it from layouts and sets click listeners, so no count members are needed.
package com.andremion.counterfab;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CounterFab extends FloatingActionButton {

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
