/*
 * An immutable holder of one swipe card's seven strings. It has no setters and no no-argument
 * constructor, so it is filled only through its constructor.
 */
package com.prilafen.connect.model;

/**
 * One swipe card: the profile a Swipes entry points at. combination may be null for entries keyed
 * by user id.
 */
public class cards {
    private String user;
    private String username;
    private String photo;
    private String location;
    /**
     * The age is kept as text, as in User.
     */
    private String age;
    private String combination;
    private String country;

    /**
     * Takes seven positional Strings in the order user, username, photo, location, age,
     * combination, country. None of them is checked, so any may be null.
     */
    public cards(String user, String username, String photo, String location, String age, String combination, String country) {
        this.user = user;
        this.username = username;
        this.photo = photo;
        this.location = location;
        this.age = age;
        this.combination = combination;
        this.country = country;
    }

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLocation() {
        return location;
    }

    public String getAge() {
        return age;
    }

    public String getCombination() {
        return combination;
    }

    public String getCountry() {
        return country;
    }
}
