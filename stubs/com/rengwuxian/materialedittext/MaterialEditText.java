// Stand-in for the materialedittext library's MaterialEditText (served, but it needs the pre-AndroidX support
// library): a plain AppCompatEditText, inflated from layouts and read and written through getText/setText.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * This stub has no floating label, unlike the library.
 */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
