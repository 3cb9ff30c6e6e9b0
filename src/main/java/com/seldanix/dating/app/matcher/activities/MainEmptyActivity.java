/*
 * Routes app launch to HomeActivity when Me holds a saved token, otherwise to LoginActivity. It
 * then finishes at once, so this screen never stays on the back stack.
 */
package com.seldanix.dating.app.matcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.seldanix.dating.app.matcher.utils.Me;

public class MainEmptyActivity extends AppCompatActivity {

    private Me me;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = new Me(this);
        Intent activityIntent;
        if (me.loadToken() != null) {
            activityIntent = new Intent(this, HomeActivity.class);
        } else {
            activityIntent = new Intent(this, LoginActivity.class);
        }
        startActivity(activityIntent);
        finish();
    }
}
