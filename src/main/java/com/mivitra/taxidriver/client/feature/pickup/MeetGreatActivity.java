/*
 * Shows a passenger's name with a status line, both taken from the extras that getIntent() packs;
 * tapping the name closes the screen.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mivitra.taxidriver.R;

/**
 * Meet and greet board: the passenger's name shown large, with the booking's status below it.
 */
public class MeetGreatActivity extends AppCompatActivity {

    private static final String PSG_NAME = "psgName";
    private static final String STATUS = "status";

    /**
     * Building the intent here keeps the extra keys the same as the ones onCreate reads; a missing
     * extra shows as empty text.
     */
    public static Intent getIntent(Context context, String psgName, String status) {
        Intent intent = new Intent(context, MeetGreatActivity.class);
        intent.putExtra(PSG_NAME, psgName);
        intent.putExtra(STATUS, status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_great_activity);
        TextView name = findViewById(R.id.tvMeetGreatName);
        TextView status = findViewById(R.id.tvMeetGreatStatus);
        // Both values are read straight from the launching intent, so recreating the activity
        // shows the same text.
        name.setText(getIntent().getStringExtra(PSG_NAME));
        status.setText(getIntent().getStringExtra(STATUS));
        // A tap anywhere on the board closes it.
        name.setOnClickListener(v -> finish());
    }
}
