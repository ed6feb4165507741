package com.prilafen.connect.model;

/**
 * One chat entry (chats/{uid}/{opp}/{key}: message, from, type, time, seen) or one inbox summary
 * (messages/{uid}/{opp}: the last message with the other user's user, username, photo, country, who
 * sent it, seen and the redemption count). type is true for text, false for a photo; time is in
 * milliseconds.
 */
public class Message {
    private String message, from, user, username, photo, who, country;
    /**
     * A record lacking type reads as false, which this class treats as a photo.
     */
    private boolean type, seen;
    private long time;
    /**
     * Zero when the summary has no redemption key.
     */
    private int redemption;

    /**
     * Keep this no-argument constructor and the setters: record mappers create the object empty
     * and then fill it through them.
     */
    public Message() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * isType and isSeen map to the keys "type" and "seen"; renaming either changes the key that is
     * read.
     */
    public boolean isType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getRedemption() {
        return redemption;
    }

    public void setRedemption(int redemption) {
        this.redemption = redemption;
    }
}
