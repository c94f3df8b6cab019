/*
 * Full-screen list of the failed items passed in through the "failed_response" intent extra. The
 * OK button and the dismiss text both return RESULT_OK with an empty intent and close the screen.
 */
package com.calsatra.push.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.FailedResponseAdapter;
import com.calsatra.push.R;
import com.calsatra.push.inspection.TaggedValues;

import java.util.ArrayList;

public final class FailedItemsController extends AppCompatActivity {

    private ArrayList<TaggedValues> failedItems;

    private void setupViews() {
        ((Button) findViewById(R.id.btnFragmentOk)).setOnClickListener(view -> {
            // Both dismiss paths report the same result, so a caller cannot tell which one was
            // tapped.
            setResult(RESULT_OK, new Intent());
            finish();
        });

        ((TextView) findViewById(R.id.tvFragmentDismiss)).setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent());
            finish();
        });

        RecyclerView recyclerView = findViewById(R.id.rvFailedItems);

        FailedResponseAdapter adapter = new FailedResponseAdapter(this, failedItems);

        recyclerView.setHasFixedSize(true);
        // The Layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set the adapter for RecyclerView
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setupViews runs, so the list is in place when the adapter is built.
        this.failedItems = getIntent().getParcelableArrayListExtra("failed_response");

        setContentView(R.layout.fragment_failed_response);

        setupViews();
    }
}
