/*
 * Signs the user in through a PostRequest to the login path; a non-null answer is stored in Me
 * before HomeActivity opens.
 */
package com.seldanix.dating.app.matcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.requests.PostRequest;
import com.seldanix.dating.app.matcher.utils.Me;

import org.json.JSONObject;

/**
 * Signs in with email and password: a good pair saves the token and the user and opens
 * HomeActivity; a wrong or empty pair shows a toast and stays.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.email)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                // The body is built from key and value pairs; onAnswer is overridden here and
                // PostRequest calls it on the main thread.
                new PostRequest(LoginActivity.this, "login", "email", email, "password", password) {
                    @Override
                    protected void onAnswer(JSONObject answer) {
                        // PostRequest gives null for an unsuccessful status or any exception, so a
                        // network error also shows this toast.
                        if (answer == null) {
                            Toast.makeText(LoginActivity.this, "Wrong email or password", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Me me = new Me(LoginActivity.this);
                        // Record and token are saved before HomeActivity starts, because its first
                        // screen's load reads the token.
                        me.saveMe(answer.optJSONObject("user").toString());
                        me.saveToken(answer.optString("token"));
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                        // finish removes this screen, so Back from home does not return to it.
                        finish();
                    }
                }.makeRequest();
            }
        });
    }
}
