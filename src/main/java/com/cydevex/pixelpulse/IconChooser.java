/*
 * Lets the user pick one of a fixed set of icons for a single app, identified by the package name
 * passed in the launching intent. Every button writes that icon's drawable id as an int into the
 * default shared preferences and then closes the screen, so one tap completes the choice. Pressing
 * back writes nothing and leaves any earlier choice in place.
 */
package com.cydevex.pixelpulse;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

public class IconChooser extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_chooser);
        // The package name is the preference key itself, so it shares the default preferences
        // namespace with setting keys such as enabled and pulse_packages, and any reader must look
        // it up with getInt under the same string.
        String packageName = getIntent().getStringExtra("package");

        // Each button stores the chosen drawable resource id for the package
        AppCompatImageButton compass = findViewById(R.id.compassIcon);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // finishing right after it still lets code in this process read the new value when the
        // caller resumes.
        compass.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_compass).apply();
            finish();
        });
        AppCompatImageButton weather = findViewById(R.id.weatherIcon);
        // Each listener captures packageName from onCreate, and a repeated pick for the same
        // package simply overwrites the previous int.
        weather.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_weather).apply();
            finish();
        });
        AppCompatImageButton freeze = findViewById(R.id.winterIcon);
        freeze.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_winter).apply();
            finish();
        });
        AppCompatImageButton phone = findViewById(R.id.phoneIcon);
        phone.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_phone).apply();
            finish();
        });
        AppCompatImageButton google = findViewById(R.id.googleIcon);
        google.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_google).apply();
            finish();
        });
        AppCompatImageButton mail = findViewById(R.id.mailIcon);
        mail.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_mail).apply();
            finish();
        });
        AppCompatImageButton star = findViewById(R.id.starIcon);
        star.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_star).apply();
            finish();
        });
        AppCompatImageButton chat = findViewById(R.id.chatIcon);
        chat.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_chat).apply();
            finish();
        });
        AppCompatImageButton picture = findViewById(R.id.pictureIcon);
        picture.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_picture).apply();
            finish();
        });
        AppCompatImageButton heart = findViewById(R.id.heartIcon);
        heart.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_heart).apply();
            finish();
        });
        AppCompatImageButton message = findViewById(R.id.messageIcon);
        message.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.icon_message).apply();
            finish();
        });
        AppCompatImageButton def = findViewById(R.id.defaultIcon);
        def.setOnClickListener(v -> {
            // The default button also stores an explicit drawable id instead of removing the key,
            // so afterwards the package always has an entry, and a reader cannot tell a default
            // pick from no pick by whether the key exists.
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt(packageName, R.drawable.ic_icons8_touchscreen).apply();
            finish();
        });
    }
}
