/*
 * Shows every launchable app in a list and keeps the chosen package names in the string set stored
 * under pulse_packages. The app list and its icon cache come from the running settings screen
 * instead of being queried here. The stored selection is loaded into a set and handed to the list
 * adapter, and the select-all and clear-all buttons rewrite the whole stored set each time they
 * are pressed.
 */
package com.cydevex.pixelpulse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterActivity extends AppCompatActivity {
    private List<ResolveInfo> resolveInfos;
    private PackageListAdapter packageAdapter;
    private Set<String> selectedPackages;
    private Map<String, Drawable> iconMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Fetch launchable activities
        try {
            // Without MainActivity, as after a process restart, there is no list: the screen
            // closes back to the settings screen, which loads it.
            resolveInfos = MainActivity.getInstance().getLaunchableActivities();
            iconMap = MainActivity.getInstance().appIconCache;
        } catch (Exception e) {
            finish();
            return;
        }

        // Check All Button
        AppCompatButton selectAllBtn = findViewById(R.id.selectAllBtn);
        // The listeners use selectedPackages and packageAdapter, which are only assigned further
        // down; this works because clicks can only arrive after onCreate returns, so that
        // assignment must stay inside onCreate if setup is moved.
        selectAllBtn.setOnClickListener(v -> {
            // Iterate through all the packages
            for (ResolveInfo info : resolveInfos) {
                // Adding to a set means a package that has several launchable activities, or that
                // is already selected, is stored once.
                selectedPackages.add(info.activityInfo.packageName);
            }
            packageAdapter.setPackages(resolveInfos, selectedPackages, iconMap);
            packageAdapter.notifyDataSetChanged();
            // Set the pulse packages in preferences
            SharedPreferences presets = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = presets.edit();
            // The whole set is written each time rather than a change, so the stored value matches
            // the in-memory selection after every tap.
            editor.putStringSet("pulse_packages", selectedPackages);
            editor.apply();
        });

        // Clear All Button
        AppCompatButton clearAllBtn = findViewById(R.id.clearAllBtn);
        clearAllBtn.setOnClickListener(v -> {
            selectedPackages.clear();
            packageAdapter.setPackages(resolveInfos, selectedPackages, iconMap);
            packageAdapter.notifyDataSetChanged();
            // Set the pulse packages in preferences
            SharedPreferences presets = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = presets.edit();
            editor.putStringSet("pulse_packages", selectedPackages);
            editor.apply();
        });

        RecyclerView recyclerView = findViewById(R.id.packageList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        packageAdapter = new PackageListAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(packageAdapter);

        // Get Current Packages (a copy, the stored set must not be modified in place)
        selectedPackages = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this).getStringSet("pulse_packages", new HashSet<>()));

        // The adapter starts empty and only gets the real list here, once the stored selection has
        // been loaded.
        packageAdapter.setPackages(resolveInfos, selectedPackages, iconMap);
        packageAdapter.notifyDataSetChanged();
    }

    /*
     * Override Activity Return Method
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only request code 1 triggers a redraw of the existing rows; nothing is reloaded, so the
        // rows show whatever the adapter reads when it rebinds them.
        if (reqCode == 1) {
            packageAdapter.notifyDataSetChanged();
        }
    }
}
