package com.calsatra.push.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calsatra.push.R;

/**
 * The launcher: the registration form.
 */
public class RegistrationController extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
    }
}
