package com.calsatra.push.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calsatra.push.R;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

/**
 * The launcher: home for a registered device, else the registration form (after the
 * introduction, the first time).
 */
public class RegistrationController extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A registered device goes on to the home screen.
        if (AppUtils2.isRegistered()) {
            startActivity(new Intent(this, HomeController.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_registration);
        // The introduction comes first until it has been read (or skipped); it returns here.
        if (!AppUtils.helper.isOnboardingPagesRead()) {
            startActivity(new Intent(this, OnBoardingMainController.class).putExtra("origin", "RegistrationController"));
        }
    }
}
