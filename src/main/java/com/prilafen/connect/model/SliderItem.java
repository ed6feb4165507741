package com.prilafen.connect.model;

/**
 * One photo URL shown in the profile slider.
 */
public class SliderItem {
    private String photo;

    /**
     * photo is set only here; there is no setter.
     */
    public SliderItem(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }
}
