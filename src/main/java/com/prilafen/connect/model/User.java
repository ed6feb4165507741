/*
 * A plain bean that the database readers fill through its public no-argument constructor and
 * matching getter and setter pairs. Every value is held as given, with no checks or conversions.
 */
package com.prilafen.connect.model;

/**
 * A user record as stored in Firestore Users/{uid}, RTDB Users/{uid} and the likes, visits, matches
 * and nearby entries copied from it. Mapped by its getters and setters; fields a record lacks stay
 * null or false.
 */
public class User {
    /**
     * Values such as min and max are kept as text, so any comparison needs a parse first; a value
     * a record lacks stays null.
     */
    private String password, email, gender, interest, country, min, max, photo;
    /**
     * photoone to photofour are four separate slots rather than a list, and each is null until it
     * is set.
     */
    private String location, username, description, status, photoone, phototwo, photothree, photofour;
    /**
     * age and distance are strings too, so a reader must parse them before doing any arithmetic.
     */
    private String age, combination, user, distance, constant;
    /**
     * These are primitive booleans, so a record without online, seen or paid reads as false, never
     * null.
     */
    private boolean online, seen, paid;

    /**
     * Required by the Firestore and Realtime Database mappers, which create the object empty and
     * then call the setters.
     */
    public User() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * The main photo, separate from the four extra slots; it may be null.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhotoone() {
        return photoone;
    }

    public void setPhotoone(String photoone) {
        this.photoone = photoone;
    }

    public String getPhototwo() {
        return phototwo;
    }

    public void setPhototwo(String phototwo) {
        this.phototwo = phototwo;
    }

    public String getPhotothree() {
        return photothree;
    }

    public void setPhotothree(String photothree) {
        this.photothree = photothree;
    }

    public String getPhotofour() {
        return photofour;
    }

    public void setPhotofour(String photofour) {
        this.photofour = photofour;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCombination() {
        return combination;
    }

    public void setCombination(String combination) {
        this.combination = combination;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Returned exactly as stored; this class gives it no meaning.
     */
    public String getConstant() {
        return constant;
    }

    public void setConstant(String constant) {
        this.constant = constant;
    }

    /**
     * Because the getter is named isOnline, the bean property and the stored key are online, not
     * isOnline.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * The same is-prefix rule applies, so the property read and written is paid.
     */
    public boolean isPaid() {
        return paid;
    }

    /**
     * Only sets the field; nothing here writes it back to the database.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
