/*
 * Records fifteen independent yes-or-no interests as boolean fields, with isX getters and setX
 * setters in the JavaBean pattern. A set of choices can be built through the full constructor, or
 * started empty and set one flag at a time. No flag depends on another, and nothing limits how
 * many may be true.
 */
package com.prilafen.connect.model;

public class Interests {
    /**
     * The field order here does not match the constructor's parameter order; only the names tie
     * each value to its flag.
     */
    private boolean travel,cycling,movies,cooking,dancing,eating,singing,church,swimming;
    private boolean love,fashion,photography,partying,adventure,art;


    /**
     * Starts with all fifteen flags false, the Java default for boolean fields, until setters
     * change them.
     */
    public Interests() {
    }

    /**
     * Arguments are matched by position in this order, not the field order: travel, cycling,
     * fashion, love, photography, partying, cooking, adventure, movies, dancing, eating, church,
     * swimming, singing, art. So passing true only as the third argument sets fashion, not movies.
     */
    public Interests(boolean travel, boolean cycling, boolean fashion, boolean love, boolean photography, boolean partying, boolean cooking, boolean adventure, boolean movies, boolean dancing, boolean eating, boolean church, boolean swimming, boolean singing,boolean art) {
        this.travel = travel;
        this.cycling = cycling;
        this.movies = movies;
        this.cooking = cooking;
        this.dancing = dancing;
        this.eating = eating;
        this.singing = singing;
        this.church = church;
        this.swimming = swimming;
        this.love = love;
        this.fashion = fashion;
        this.photography = photography;
        this.partying = partying;
        this.adventure = adventure;
        this.art = art;
    }

    public boolean isArt() {
        return art;
    }

    public void setArt(boolean art) {
        this.art = art;
    }

    public boolean isSinging() {
        return singing;
    }

    public void setSinging(boolean singing) {
        this.singing = singing;
    }

    public boolean isTravel() {
        return travel;
    }

    public void setTravel(boolean travel) {
        this.travel = travel;
    }

    public boolean isCycling() {
        return cycling;
    }

    public void setCycling(boolean cycling) {
        this.cycling = cycling;
    }



    public boolean isFashion() {
        return fashion;
    }

    public void setFashion(boolean fashion) {
        this.fashion = fashion;
    }

    public boolean isLove() {
        return love;
    }

    public void setLove(boolean love) {
        this.love = love;
    }

    public boolean isPhotography() {
        return photography;
    }

    public void setPhotography(boolean photography) {
        this.photography = photography;
    }

    public boolean isPartying() {
        return partying;
    }

    public void setPartying(boolean partying) {
        this.partying = partying;
    }

    public boolean isCooking() {
        return cooking;
    }

    public void setCooking(boolean cooking) {
        this.cooking = cooking;
    }

    public boolean isAdventure() {
        return adventure;
    }

    public void setAdventure(boolean adventure) {
        this.adventure = adventure;
    }

    public boolean isMovies() {
        return movies;
    }

    public void setMovies(boolean movies) {
        this.movies = movies;
    }

    public boolean isDancing() {
        return dancing;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }

    public boolean isEating() {
        return eating;
    }

    public void setEating(boolean eating) {
        this.eating = eating;
    }

    public boolean isChurch() {
        return church;
    }

    public void setChurch(boolean church) {
        this.church = church;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }
}
