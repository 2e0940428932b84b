/*
 * Settings screen that hosts the preference fragment and locks paid options unless the "purchased"
 * flag in the default SharedPreferences is true. That flag is set from the Play in-app billing
 * query or from a Firestore "purchases" document for the signed-in user, and both paths end in
 * enableFeatures. Preference changes start or stop WaveService and WakeNotificationListenerService
 * and keep four display-mode switches mutually exclusive. The order of calls matters: onCreate
 * adds the fragment and builds the billing connection, onStart looks up preferences in that
 * fragment and registers the change listener, and onResume binds billing and starts loading
 * launcher apps on a background thread that getLaunchableActivities waits for.
 */
package com.cydevex.pixelpulse;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.vending.billing.IInAppBillingService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Instance object
    private static MainActivity instance;

    // App info objects
    private List<ResolveInfo> launchableActivities;
    /**
     * Set false when a load starts and true when it ends, even after a failure; volatile so the
     * polling thread in getLaunchableActivities sees the loader thread's write.
     */
    private volatile boolean appsLoaded = false;
    /**
     * Mirrors "pulse_always" and is updated only when that key changes, so it stays false until
     * the user toggles the setting while this activity listens.
     */
    private boolean pulseAlways = false;
    /**
     * Maps package name to launcher icon; when a package has several launcher activities, the icon
     * of the last one in sorted order wins.
     */
    HashMap<String, Drawable> appIconCache;

    /**
     * Set when Firestore confirms a purchase in onResume, so the billing callback also unlocks
     * features even if the Play query lists none of the known items.
     */
    private boolean purchaseVerified = false;

    // Billing
    private IInAppBillingService billingService;
    /**
     * Created in onCreate, bound on every onResume and unbound in onPause when connected.
     */
    private android.content.ServiceConnection billingConnection;

    // Preference
    private SwitchPreference ninjaModePref, titleModePref, appNameModePref, allModePref;

    // UI Items
    private PreferencesFragment settingsFragment;

    /**
     * Kept as a field because the billing callback removes it from its parent after a purchase is
     * found.
     */
    private AppCompatButton unlockButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the UI, starts the services when enabled, builds the billing connection and
        // migrates the old wake interval setting, then publishes this as the static instance.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Open the battery optimization settings
        findViewById(R.id.disableOptimizationsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
        });

        // Hidden again in onResume once notification access is granted
        findViewById(R.id.accessButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            }
        });

        // Hide the unlock button if we already have an unlock

        unlockButton = findViewById(R.id.unlockBtn);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PurchaseWindow.class));
            }
        });



        // The cached flag hides the unlock button at once, before billing or Firestore answer; the
        // button is detached from its parent as well as set GONE.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("purchased", false)) {
            ViewGroup parentView = (ViewGroup) unlockButton.getParent();
            if(parentView != null) parentView.removeView(unlockButton);
            unlockButton.setVisibility(View.GONE);
        }

        // Build the fragment from the preferences xml
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        settingsFragment = new PreferencesFragment();
        transaction.replace(R.id.settingsContainer, settingsFragment);
        transaction.commit();

        // Start the service if wanted and possible
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enabled", true)) {
            // If startService throws, startForegroundService is tried with the same intent
            // instead.
            try {
                startService(new Intent(this, WaveService.class));
            } catch (Exception e) {
                startForegroundService(new Intent(this, WaveService.class));
            }
            // The listener service is started on the same "enabled" condition, defaulting to true
            // so a fresh install runs both services.
            startService(new Intent(this, WakeNotificationListenerService.class));
        }

        // Create the in app billing connection
        billingConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(android.content.ComponentName name,
                                           IBinder service) {
                // Runs on the main thread after bindService in onResume succeeds; with a null
                // interface nothing is checked and the flags stay as they were.
                billingService = IInAppBillingService.Stub.asInterface(service);
                if (billingService != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor preferencesEdit = preferences.edit();
                    try {
                        // Asks Play for the in-app items this package owns; a RESPONSE_CODE of 0
                        // means success, and other codes leave "purchased" untouched.
                        Bundle bundle = billingService.getPurchases(3, getPackageName(), "inapp", null);
                        if (bundle.getInt("RESPONSE_CODE") == 0) {
                            ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            // The flag is reset first, so a refunded or missing item clears an
                            // earlier unlock; it is set true again only if one of the four product
                            // ids is in the list.
                            preferencesEdit.putBoolean("purchased", false).apply();
                            if (purchaseData != null && (purchaseData.contains("unlock") || purchaseData.contains("donate1") || purchaseData.contains("donate2") || purchaseData.contains("donate3"))) {
                                preferencesEdit.putBoolean("purchased", true).apply();
                            }

                            // apply updates the in-memory map immediately, so this read already
                            // sees the value written just above.
                            if(preferences.getBoolean("purchased", false) || purchaseVerified) {
                                ViewGroup parentView = (ViewGroup) unlockButton.getParent();
                                if(parentView != null) parentView.removeView(unlockButton);
                                unlockButton.setVisibility(View.GONE);
                                enableFeatures();
                                if(parentView != null) parentView.invalidate();
                            }
                            preferencesEdit.apply();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Migrate any old preferences
        try {
            // Wake interval
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("wake_interval")) {
                // The old setting was a string of milliseconds; for example "120000" gives 120
                // seconds, which becomes 112 after the cap and the subtraction below, while
                // "300000" is capped to 120 and also ends at 112.
                int wakeInterval = (int) Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("wake_interval", "120000")) / 1000;
                if (wakeInterval > 120) {
                    wakeInterval = 120;
                }
                wakeInterval = wakeInterval - 8;
                // The new value goes under a separate int key, and the old string key is removed
                // so the migration runs once; a parse failure leaves the old key in place and is
                // ignored.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("wake_interval2", wakeInterval).apply();
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("wake_interval").apply();
            }
        } catch (Exception e) {

        }
        // getInstance returns the most recently created or resumed activity.
        instance = this;
    }

    @Override
    public void onStart() {
        // Locks the paid preferences when not purchased, then caches the four mode switches and
        // wires the filter and sign-in entries. All of it depends on the fragment's screen holding
        // these keys.
        super.onStart();

        // Disable features if not bought
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("purchased", false)) {
            // Only disables preferences; enableFeatures undoes this once either purchase check
            // succeeds.
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("timeout").setEnabled(false);

            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ninja_mode").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("enable_swipe").setEnabled(false);

            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("use_app").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("app_name_mode").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("title_mode").setEnabled(false);
            settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("all_mode").setEnabled(false);
        }

        // These references are used by onSharedPreferenceChanged to untick the other switches on
        // screen, so the listener must not run before this point.
        ninjaModePref = (SwitchPreference) settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ninja_mode");
        titleModePref = (SwitchPreference) settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("title_mode");
        appNameModePref = (SwitchPreference) settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("app_name_mode");
        allModePref = (SwitchPreference) settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("all_mode");

        // Returning true marks the click as handled.
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("filter_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainActivity.this, FilterActivity.class));
                return true;
            }
        });

        // Launches the FirebaseUI email sign-in flow; its result comes back through
        // onActivityResult under the same request code.
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("sign_in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Show the sign in window
                List<AuthUI.IdpConfig> providers = Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder()
                                .build()
                );

                // Build the sign in intent with the configured providers
                AuthUI authUi = AuthUI.getInstance();
                AuthUI.SignInIntentBuilder intentBuilder = authUi.createSignInIntentBuilder();
                intentBuilder.setAvailableProviders(providers);

                // 1234 only pairs this launch with the check in onActivityResult, so the two
                // values must match.
                startActivityForResult(
                        intentBuilder.build(),
                        1234);

                return true;
            }
        });

        // Listen for setting changes
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful sign-in, reads purchases/<uid> once and unlocks if the document has a
        // "purchased" field.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                FirebaseFirestore db = FirebaseFirestore.getInstance();

                // Get purchase data for user
                db.collection("purchases")
                        .document(user.getUid())
                        .get(Source.DEFAULT)
                        .addOnCompleteListener(this, new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if(task.getResult().exists()) { // If we got a result
                                    // contains checks only that the field is present, so any
                                    // stored value, even false, counts as bought.
                                    if(task.getResult().contains("purchased")) {  // If we bought
                                        // enable the settings if not already
                                        enableFeatures();

                                        // Update our local preference
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("purchased", true).apply();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Reverses the locking done in onStart for the same seven keys, then asks the focused view and
     * the root view to redraw so the enabled state shows at once.
     */
    private void enableFeatures() {
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("timeout").setEnabled(true);

        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("ninja_mode").setEnabled(true);
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("enable_swipe").setEnabled(true);

        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("use_app").setEnabled(true);
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("app_name_mode").setEnabled(true);
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("title_mode").setEnabled(true);
        settingsFragment.getPreferenceScreen().getPreferenceManager().findPreference("all_mode").setEnabled(true);

        // Try and redraw the focused view
        try {
            // When nothing has focus getCurrentFocus returns null; the exception is swallowed and
            // the root view invalidation below still runs.
            settingsFragment.getActivity().getCurrentFocus().postInvalidate();
        } catch (java.lang.NullPointerException e) {}

        findViewById(R.id.main_activity_text).getRootView().invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches menu items by their displayed title text, so changing a title in the menu
        // resource changes which activity opens; unmatched items still return true.
        if(item.getTitle().equals("Help")) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if(item.getTitle().equals("Donate")) {
            startActivity(new Intent(this, PurchaseWindow.class));
        }
        return true;
    }

    private boolean isNotificationListenerEnabled() {
        // Scans the package names with notification listener access granted and reports whether
        // this app's own package is among them.
        boolean enabled = false;
        for(String name : androidx.core.app.NotificationManagerCompat.getEnabledListenerPackages(MainActivity.this)) {
            if(getPackageName().equals(name)) {
                enabled = true;
            }
        }

        return enabled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Runs for every key written to the default preferences while registered, including the
        // writes this method makes itself.
        switch(key) {
            case "ninja_mode": {
                if(preferences.getBoolean("ninja_mode", false)) {
                    // Turning one mode on clears the other three in storage and on the visible
                    // switches; the notifications that follow for those keys find false and do
                    // nothing, so the changes do not loop.
                    preferences.edit().putBoolean("all_mode", false).apply();
                    preferences.edit().putBoolean("app_name_mode", false).apply();
                    preferences.edit().putBoolean("title_mode", false).apply();
                    allModePref.setChecked(false);
                    appNameModePref.setChecked(false);
                    titleModePref.setChecked(false);
                }
                break;
            }
            case "all_mode": {
                if(preferences.getBoolean("all_mode", false)) {
                    preferences.edit().putBoolean("ninja_mode", false).apply();
                    preferences.edit().putBoolean("app_name_mode", false).apply();
                    preferences.edit().putBoolean("title_mode", false).apply();
                    ninjaModePref.setChecked(false);
                    appNameModePref.setChecked(false);
                    titleModePref.setChecked(false);
                }
                break;
            }
            case "app_name_mode": {
                if(preferences.getBoolean("app_name_mode", false)) {
                    preferences.edit().putBoolean("all_mode", false).apply();
                    preferences.edit().putBoolean("ninja_mode", false).apply();
                    preferences.edit().putBoolean("title_mode", false).apply();
                    allModePref.setChecked(false);
                    ninjaModePref.setChecked(false);
                    titleModePref.setChecked(false);
                }
                break;
            }
            case "title_mode": {
                if(preferences.getBoolean("title_mode", false)) {
                    preferences.edit().putBoolean("all_mode", false).apply();
                    preferences.edit().putBoolean("app_name_mode", false).apply();
                    preferences.edit().putBoolean("ninja_mode", false).apply();
                    allModePref.setChecked(false);
                    appNameModePref.setChecked(false);
                    ninjaModePref.setChecked(false);
                }
                break;
            }
            case "enabled": {
                // Tries a foreground start first; an exception, or NoSuchMethodError where the
                // method is missing, falls back to a plain startService.
                if (preferences.getBoolean(key, true)) {
                    // Start the service again
                    try {
                        startForegroundService(new Intent(this.getApplicationContext(), WaveService.class));
                    } catch (Exception | NoSuchMethodError e) {
                        startService(new Intent(this.getApplicationContext(), WaveService.class));
                    }
                    this.startService(new Intent(this.getApplicationContext(), WakeNotificationListenerService.class));
                    // After the listener service is started, the system is asked to rebind it as
                    // the notification listener.
                    WakeNotificationListenerService.requestRebind(new ComponentName(this.getApplicationContext(), WakeNotificationListenerService.class));
                } else {
                    // Stop the services
                    stopService(new Intent(this.getApplicationContext(), WaveService.class));
                    stopService(new Intent(this.getApplicationContext(), WakeNotificationListenerService.class));
                }
                break;
            }
            case "pulse_always": {
                // Cached here so the field follows the saved value without another read.
                pulseAlways = preferences.getBoolean(key, false);
                break;
            }
            case "interval_wake":
                isNotificationListenerEnabled();
                break;
            default: {
                // Any other key sends a fresh start to both services while enabled, so they get a
                // new start request after a setting change; when disabled it stops both.
                if (preferences.getBoolean("enabled", true)) {
                    // Start the service again
                    this.startService(new Intent(this.getApplicationContext(), WaveService.class));
                    this.startService(new Intent(this.getApplicationContext(), WakeNotificationListenerService.class));
                } else {
                    // Stop the service
                    stopService(new Intent(this.getApplicationContext(), WaveService.class));
                    stopService(new Intent(this.getApplicationContext(), WakeNotificationListenerService.class));
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds only after a connection has delivered a service; an IllegalArgumentException
        // from an unbound connection is ignored.
        if (billingService != null) {
            try {
                unbindService(billingConnection);
            } catch (IllegalArgumentException e) {
                // Service was not bound
            }
        }
    }

    @Override
    public void onResume() {
        // Hides the access button and cancels the warning when access is granted, checks Firestore
        // for a purchase, binds billing and reloads the app list; this runs on every return to the
        // screen.
        super.onResume();
        // Check if we're enabled
        if(isNotificationListenerEnabled()) {
            findViewById(R.id.accessButton).setVisibility(View.GONE);

            // Cancel the notification access warning
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the notification with id 4 from this app.
            notificationManager.cancel(4);
        }

        // Connect Firestore and check for purchase

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Signed-out users skip this check and depend only on billing or the cached flag.
        if (user != null) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // Get purchase data for user
            db.collection("purchases")
                    .document(user.getUid())
                    .get(Source.DEFAULT)
                    .addOnCompleteListener(this, new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            // Unlike the sign-in path this does not check exists() first; a
                            // present "purchased" field sets purchaseVerified, persists the flag
                            // and unlocks.
                            if(task.getResult().contains("purchased")) {
                                // enable the settings
                                purchaseVerified = true;
                                // Update our local preference
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("purchased", true).apply();
                                enableFeatures();
                            }
                        }
                    });


        }

        // Binding to the Play Store billing service by explicit package; onServiceConnected then
        // runs the purchase query.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // Load the launchable apps on a background thread
        new Thread(new Runnable() {
            public void run() {
                // Reset at the start, so getLaunchableActivities waits for this load rather than
                // returning the previous list.
                appsLoaded = false;
                try {
                    final Intent launcher_intent = new Intent(Intent.ACTION_MAIN,
                            null);
                    launcher_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    final PackageManager pm = getPackageManager();
                    // Collects every activity in the launcher category and sorts it alphabetically
                    // by its loaded label.
                    List<ResolveInfo> apps = pm.queryIntentActivities(launcher_intent, PackageManager.MATCH_ALL);
                    Collections.sort(apps, new Comparator<ResolveInfo>() {
                        @Override
                        public int compare(ResolveInfo first, ResolveInfo second) {
                            return first.loadLabel(pm).toString().compareTo(second.loadLabel(pm).toString());
                        }
                    });

                    // The list is published before the icon map is filled, but readers that wait
                    // on appsLoaded see both complete.
                    launchableActivities = apps;
                    // Also build a map of package names to icons
                    if(appIconCache == null) {
                        // The map is reused and cleared, so packages that left the launcher list
                        // drop out.
                        appIconCache = new HashMap<>();
                    } else {
                        appIconCache.clear();
                    }

                    for(ResolveInfo info : apps) {
                        appIconCache.put(info.activityInfo.packageName, info.loadIcon(pm));
                    }
                } catch (Exception e) {
                    // No apps I guess? //
                }
                // Reached after success or failure; after a failure the list keeps its earlier
                // value, or null if no load has ever succeeded.
                appsLoaded = true;
            }
        }).start();

        // Refreshed here as well, so the resumed activity is the one other components reach.
        instance = this;
    }

    public static MainActivity getInstance() {
        // Null until the first onCreate; afterwards this is the last activity instance that was
        // created or resumed.
        return instance;
    }

    public final List<ResolveInfo> getLaunchableActivities() {
        // Blocks the calling thread, checking once a second, until a load started by onResume has
        // finished; an interrupt is printed and the wait goes on.
        while(!appsLoaded) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return launchableActivities;
    }

    /**
     * Fragment that onStart and enableFeatures query by key; every key they look up must exist in
     * this XML.
     */
    public static final class PreferencesFragment extends PreferenceFragment {
        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the screen from R.xml.preferences and binds it to the default
            // SharedPreferences.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
