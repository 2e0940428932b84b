/*
 * Shows a single message layout and closes itself when its dismiss button is pressed.
 */
package com.cydevex.pixelpulse;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class MessageWindow extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window);

        // The button is looked up by the id in this activity's own layout.
        AppCompatButton ok = findViewById(R.id.dismissMessage);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
