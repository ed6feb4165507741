package com.prilafen.connect.model;

import java.util.Map;

/**
 * Body of an FCM send: the receiver's token and the data (title, message, imageView).
 */
public class DataMessage {
    /**
     * Gson writes the public field names as JSON keys, so to and data must keep these names.
     */
    public String to;
    public Map<String, String> data;

    public DataMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }
}
