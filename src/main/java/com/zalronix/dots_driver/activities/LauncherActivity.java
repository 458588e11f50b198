package com.zalronix.dots_driver.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalronix.dots_driver.database.Repositories.UserRepository;

/**
 * Entry point: opens the login screen when no driver is stored, else the main screen.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stored user counts as logged in; the token is not checked here.
        boolean loggedIn = new UserRepository(this).getUser() != null;
        startActivity(new Intent(this, loggedIn ? NavigationDrawerActivity.class : LoginActivity.class));
        // Finished so Back from the next screen leaves the app instead of returning here.
        finish();
    }
}
