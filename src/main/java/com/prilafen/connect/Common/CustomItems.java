package com.prilafen.connect.Common;

/**
 * One spinner entry: the text CustomAdapter shows.
 */
public class CustomItems {
    /**
     * Set only by the constructor, and there is no setter.
     */
    private String spinnerText;

    public CustomItems(String spinnerText) {
        this.spinnerText = spinnerText;
    }

    public String getSpinnerText() {
        return spinnerText;
    }
}
