/*
 * Holds one user record that Gson fills by field name; there are only getters, so a record is
 * read-only once parsed. A boxed Boolean field stays null when the JSON lacks it, while the int
 * and long fields default to 0. Me stores the signed-in user as this type, and lists of cards,
 * people, likes and chats are parsed into it.
 */
package com.seldanix.dating.app.matcher.models;

import java.util.List;

/**
 * A user record as the backend sends it (Gson fills the fields by their JSON names). Chat rows add
 * the last message, and the signed-in user's own record adds paytimeAndroid and block.
 */
public class People {
    private String _id;
    private String first_name;
    /**
     * Boolean rather than boolean, so a record without a gender gives null and callers must check
     * before unboxing.
     */
    private Boolean gender;
    /**
     * Kept as text, as the backend sends it, not parsed here.
     */
    private String user_birthday;
    private String picture;
    private String picture1;
    private String picture2;
    private String picture3;
    private String picture4;
    private String about;
    private String work;
    private String education;
    private String hobbies;
    private String location;
    private String latitude;
    private String androidID;
    private String iosID;
    private String online;
    private String startDate;
    private String endDate;
    /**
     * The four ints and paytimeAndroid are 0 when absent, which cannot be told apart from a sent
     * 0.
     */
    private int distance;
    private int number1;
    private int number2;
    private int number3;
    /**
     * Compared with the current Unix time in seconds by HomeActivity.showLikes.
     */
    private long paytimeAndroid;
    /**
     * BlockRequest replaces this with the backend's block array and saves the record again; it is
     * null when absent.
     */
    private List<String> block;
    /**
     * Filled only in chat rows, and null elsewhere.
     */
    private String message;
    private Boolean messageSeen;
    private Boolean messageIsForMe;

    /**
     * Used by Me.loadId and ChatActivity to tell the user apart from others.
     */
    public String get_id() {
        return _id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public Boolean getGender() {
        return gender;
    }

    public String getUser_birthday() {
        return user_birthday;
    }

    public String getPicture() {
        return picture;
    }

    public String getPicture1() {
        return picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public String getPicture4() {
        return picture4;
    }

    public String getAbout() {
        return about;
    }

    public String getWork() {
        return work;
    }

    public String getEducation() {
        return education;
    }

    public String getHobbies() {
        return hobbies;
    }

    public String getLocation() {
        return location;
    }

    public String getlatitude() {
        return latitude;
    }

    public String getAndroidID() {
        return androidID;
    }

    public String getIosID() {
        return iosID;
    }

    public String getOnline() {
        return online;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getDistance() {
        return distance;
    }

    public int getNumber1() {
        return number1;
    }

    public int getNumber2() {
        return number2;
    }

    public int getNumber3() {
        return number3;
    }

    public long getPaytimeAndroid() {
        return paytimeAndroid;
    }

    public List<String> getBlock() {
        return block;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getMessageSeen() {
        return messageSeen;
    }

    public Boolean getMessageIsForMe() {
        return messageIsForMe;
    }
}
