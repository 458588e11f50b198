package com.zalronix.dots_driver.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.models.Notification;
import com.zalronix.dots_driver.services.NotificationService;

import java.util.HashMap;
import java.util.List;

/**
 * Opened for a new express offer: hands the offer's data to NotificationService, which shows the
 * accept / refuse overlay. Without data (a later offer) the pending stored offer is shown.
 */
public class ExpressDeliveryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, Object> data = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
        if (data == null) {
            OrderNotificationRepository repository = new OrderNotificationRepository(this);
            List<Notification> notifications = repository.getAll();
            if (!notifications.isEmpty())
                data = repository.toMap(notifications);
        }
        if (data != null) {
            Intent intent = new Intent(this, NotificationService.class);
            intent.putExtra("data", data);
            startService(intent);
        }
        finish();
    }
}
