/*
 * Callback receiving a clicked view, its adapter position and a flag.
 */
package com.prilafen.connect.Common;

import android.view.View;

public interface ProductEditLitsener {
    void onClick(View view, int position, boolean isRequired);
}
