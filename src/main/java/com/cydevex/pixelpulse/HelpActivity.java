/*
 * Shows the help layout and lets one button open a mail app through a mailto SENDTO intent, which
 * offers only email apps, with the recipient and subject filled in as extras.
 */
package com.cydevex.pixelpulse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class HelpActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        AppCompatButton email = findViewById(R.id.emailBtn);
        email.setOnClickListener(v -> {
            String[] address = {"support@mail.example"};
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, address);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Ambi-Turner Help");
            this.startActivity(intent);
        });
    }
}
