/*
 * Shows no screen of its own. When it is the only activity in its task it starts HomeController;
 * otherwise it brings the class of Smart24.currentActivity forward with clear-top and single-top
 * flags. In every case it then finishes itself.
 */
package com.calsatra.push.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calsatra.push.Smart24;

public final class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = Smart24.getAppContext();
        Intent actionIntent;

        if (isTaskRoot()) {
            actionIntent = new Intent(context, HomeController.class);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(actionIntent);
        } else {
            // With other activities in the task but no current activity recorded, it only
            // finishes.
            if (Smart24.currentActivity != null) {
                actionIntent = new Intent(context, Smart24.currentActivity.getClass());
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(actionIntent);
            }
        }

        finish();
    }
}
