package com.zalronix.dots_driver.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalronix.dots_driver.services.NotificationService;

import java.util.HashMap;

/**
 * Opened for a new express offer: hands the offer's data to NotificationService, which shows the
 * accept / refuse overlay.
 */
public class ExpressDeliveryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The offer arrives as a serialized map under "data" and goes to the service unchanged.
        HashMap<String, Object> data = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
        if (data != null) {
            Intent intent = new Intent(this, NotificationService.class);
            intent.putExtra("data", data);
            startService(intent);
        }
        // Finishes even when no data came, so this screen never stays open.
        finish();
    }
}
