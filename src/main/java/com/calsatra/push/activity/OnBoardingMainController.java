/*
 * Shows the welcome screen with two buttons. Skip records through AppUtils.helper that the
 * onboarding pages were read and closes this screen. Continue starts OnBoardingController and
 * passes on the "origin" extra this screen was launched with.
 */
package com.calsatra.push.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calsatra.push.R;
import com.calsatra.push.utils.AppUtils;

import kotlin.jvm.internal.Intrinsics;

public final class OnBoardingMainController extends AppCompatActivity {
    private Button skipButton;
    private Button continueButton;

    /**
     * Sets the read flag before finish(), so skipping closes the screen without ever opening
     * OnBoardingController.
     */
    private static final void onSkipClicked(OnBoardingMainController onBoardingMainController, View view) {
        Intrinsics.checkNotNullParameter(onBoardingMainController, "this$0");
        AppUtils.helper.setOnboardingPagesRead(true);
        onBoardingMainController.finish();
    }

    /**
     * Passes on the origin captured in onCreate unchanged. This screen is not finished here, so it
     * stays below the next one.
     */
    private static final void onContinueClicked(OnBoardingMainController onBoardingMainController, String origin, View view) {
        Intrinsics.checkNotNullParameter(onBoardingMainController, "this$0");
        Intent intent = new Intent(onBoardingMainController, OnBoardingController.class);
        intent.putExtra("origin", origin);
        onBoardingMainController.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_welcome);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        skipButton = (Button) findViewById(R.id.skipButton);
        continueButton = (Button) findViewById(R.id.continueButton);
        Intrinsics.checkNotNull(skipButton);
        final OnBoardingMainController onBoardingMainController = this;
        skipButton.setOnClickListener(view -> onSkipClicked(onBoardingMainController, view));

        // The launching Intent must carry extras or checkNotNull throws here. A missing "origin"
        // key gives null, which the Continue listener passes on as is.
        Bundle extras = getIntent().getExtras();
        Intrinsics.checkNotNull(extras);
        String origin = extras.getString("origin");
        Intrinsics.checkNotNull(continueButton);
        continueButton.setOnClickListener(view -> onContinueClicked(onBoardingMainController, origin, view));
    }
}
