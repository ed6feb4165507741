/*
 * Fixed palette of eight opaque ARGB colours; the first value appears again at index 6.
 */
package com.prilafen.connect.Common;

public interface Colours {
    int[] colors = {
            0xffd55400,
            0xff2b3e51,
            0xff00bd9c,
            0xff227fbb,
            0xff7f8c8d,
            0xffffcc5c,
            0xffd55400,
            0xff1aaf5d
    };
}
