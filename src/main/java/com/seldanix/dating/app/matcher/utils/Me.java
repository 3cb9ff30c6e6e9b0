/*
 * Stores the signed-in user's token and record in a private "me" preferences file; loadMe parses
 * the record again on every call.
 */
package com.seldanix.dating.app.matcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.seldanix.dating.app.matcher.models.People;

/**
 * Keeps the signed-in user's token and record (as the backend's JSON) in SharedPreferences.
 */
public class Me {
    private SharedPreferences preferences;

    public Me(Context context) {
        preferences = context.getSharedPreferences("me", Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    /**
     * Null when signed out.
     */
    public String loadToken() {
        return preferences.getString("token", null);
    }

    public void saveMe(String json) {
        preferences.edit().putString("me", json).apply();
    }

    public People loadMe() {
        // With nothing saved, "{}" gives a People with null and zero fields, so loadId returns
        // null when signed out.
        return new Gson().fromJson(preferences.getString("me", "{}"), People.class);
    }

    public String loadId() {
        return loadMe().get_id();
    }
}
