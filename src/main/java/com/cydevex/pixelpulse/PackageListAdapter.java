/*
 * A RecyclerView adapter that lists resolved apps, one row per package, and lets the user choose
 * which packages pulse and how each one is shown, saving every choice to the default
 * SharedPreferences at once. The list, the set of pulse packages and an icon cache come in through
 * setPackages. onBindViewHolder reads per-package keys built from the package name plus a suffix
 * ("_color", "_color_override", "_show", "_hide", "_ninja") and attaches listeners that write them
 * back. The custom color and icon-only options first check the "purchased" flag and show a dialog
 * when it is false.
 */
package com.cydevex.pixelpulse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Construct it with the activity, then call setPackages before the first bind, because
 * onBindViewHolder reads iconCache.
 */
final public class PackageListAdapter extends RecyclerView.Adapter {

    /**
     * Rows are indexed by position into this list, and setPackages can replace it.
     */
    private List<ResolveInfo> resolveInfos;
    private final LayoutInflater layoutInflater;

    /**
     * Default preferences for the activity's context, shared by every row for both reads and
     * writes.
     */
    SharedPreferences prefs;

    /**
     * Serves as the context for the dialogs and for looking up the default colorPrimary tint.
     */
    FilterActivity activity;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Inflate the item layout and pass the view to the ViewHolder
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.package_list_item, viewGroup, false);
        return new PackageViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view;
        // onCreateViewHolder only ever creates PackageViewHolder, so this cast holds for every
        // holder.
        PackageViewHolder vh = (PackageViewHolder) holder;

        view = vh.rootView;
        if (view == null) {
            view = this.layoutInflater.inflate(R.layout.package_list_item, null, false);
        }
        ResolveInfo info = resolveInfos.get(position);
        final PackageManager packageManager = view.getContext().getApplicationContext().getPackageManager();

        // A package missing from the cache gives null, which leaves the icon empty.
        vh.icon.setImageDrawable(iconCache.get(info.activityInfo.packageName));
        vh.label.setText(info.loadLabel(packageManager));

        // Rows are recycled, so the old listener still refers to another package's info. It is
        // detached before setChecked so restoring the state does not add or remove the wrong
        // package.
        vh.pulseCheckBox.setOnCheckedChangeListener(null);
        boolean contains = this.pulsePackages.contains(info.activityInfo.packageName);
        if(contains) {
            vh.pulseCheckBox.setChecked(true);
        } else {
            vh.pulseCheckBox.setChecked(false);
        }

        // Each toggle updates the shared set in place and then saves the whole set under
        // "pulse_packages".
        vh.pulseCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String pkg = info.activityInfo.packageName;
                if (isChecked) {
                    pulsePackages.add(pkg);
                } else {
                    pulsePackages.remove(pkg);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(compoundButton.getContext().getApplicationContext());
                prefs.edit().putStringSet("pulse_packages", pulsePackages).apply();
            }
        });

        // A tap anywhere on the row flips the checkbox, which fires the listener above, so saving
        // stays in one place.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                if (vh.pulseCheckBox.isChecked()) {
                    vh.pulseCheckBox.setChecked(false);
                } else {
                    vh.pulseCheckBox.setChecked(true);
                }
            }
        });

        // The tint comes from "<package>_color". For example, "com.example.app_color" is read, and
        // colorPrimary is used when nothing has been stored yet.
        ViewCompat.setBackgroundTintList(vh.colorButton, ColorStateList.valueOf(prefs.getInt(info.activityInfo.packageName + "_color",activity.getResources().getColor(R.color.colorPrimary, null))));

        vh.colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Choosing a custom color is only available after purchase
                if (!prefs.getBoolean("purchased",false)) {
                    AlertDialog.Builder paidFeatureDialog = new AlertDialog.Builder(activity);
                    paidFeatureDialog.setTitle("Paid Feature");
                    paidFeatureDialog.setMessage("Please support development by purchasing the app to unlock this feature");
                    paidFeatureDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    paidFeatureDialog.show();

                } else {

                    // The picker opens on the stored color, or on colorPrimary if none is stored.
                    ColorPickerDialogBuilder pickerBuilder = ColorPickerDialogBuilder.with(activity);
                    pickerBuilder.setTitle("Choose color");
                    int initialColor = prefs.getInt(info.activityInfo.packageName + "_color", activity.getResources().getColor(R.color.colorPrimary, null));
                    pickerBuilder.initialColor(initialColor);
                    pickerBuilder.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER);
                    pickerBuilder.density(12);
                    // Every selection is saved and applied here as soon as it is made. The ok and
                    // cancel listeners below do nothing, so pressing cancel keeps colors already
                    // picked.
                    OnColorSelectedListener colorListener = new OnColorSelectedListener() {
                        @Override
                        public final void onColorSelected(int selectedColor) {
                            prefs.edit().putInt(info.activityInfo.packageName + "_color", selectedColor).apply();
                            // This reads back the value just written, so the button shows exactly
                            // what is stored.
                            ViewCompat.setBackgroundTintList(vh.colorButton, ColorStateList.valueOf(prefs.getInt(info.activityInfo.packageName + "_color",activity.getResources().getColor(R.color.colorPrimary, null))));
                        }
                    };
                    pickerBuilder.setOnColorSelectedListener(colorListener);
                    ColorPickerClickListener positiveListener = new ColorPickerClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors) {
                        }
                    };
                    pickerBuilder.setPositiveButton("ok", positiveListener);
                    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    pickerBuilder.setNegativeButton("cancel", negativeListener);
                    pickerBuilder.build().show();
                }
            }
        });

        // The stored value defaults to false when no key exists yet.
        vh.colorOverrideCheckBox.setChecked(prefs.getBoolean(info.activityInfo.packageName + "_color_override",false));

        vh.colorOverrideCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The dialog does not stop the write below, so the checkbox's current state is
                // saved whether or not the flag is set.
                if (!prefs.getBoolean("purchased",false)) {
                    AlertDialog.Builder paidFeatureDialog = new AlertDialog.Builder(activity);
                    paidFeatureDialog.setTitle("Paid Feature");
                    paidFeatureDialog.setMessage("Please support development by purchasing the app to unlock this feature");
                    paidFeatureDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    paidFeatureDialog.show();
                }
                prefs.edit().putBoolean(info.activityInfo.packageName + "_color_override", vh.colorOverrideCheckBox.isChecked()).apply();
            }
        });

        // The three radios share the "_show", "_hide" and "_ninja" keys. A click on any radio
        // writes all three, so afterwards exactly one is true for that package. "_show" defaults
        // to true, which makes the all option the starting choice.
        vh.allRadio.setChecked(prefs.getBoolean(info.activityInfo.packageName + "_show", true));

        vh.allRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With allRadio checked, "_show" becomes true and "_ninja" and "_hide" become
                // false.
                prefs.edit().putBoolean(info.activityInfo.packageName + "_show", vh.allRadio.isChecked()).apply();
                prefs.edit().putBoolean(info.activityInfo.packageName + "_ninja", !vh.allRadio.isChecked()).apply();
                prefs.edit().putBoolean(info.activityInfo.packageName + "_hide", !vh.allRadio.isChecked()).apply();
            }
        });

        vh.contentRadio.setChecked(prefs.getBoolean(info.activityInfo.packageName + "_hide", false));

        vh.contentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // For example, clicking contentRadio checks it and gives _show=false,
                // _ninja=false, _hide=true.
                prefs.edit().putBoolean(info.activityInfo.packageName + "_show", !vh.contentRadio.isChecked()).apply();
                prefs.edit().putBoolean(info.activityInfo.packageName + "_ninja", !vh.contentRadio.isChecked()).apply();
                prefs.edit().putBoolean(info.activityInfo.packageName + "_hide", vh.contentRadio.isChecked()).apply();
            }
        });

        // Icon-only mode is stored under "_ninja", which defaults to false.
        vh.iconOnlyRadio.setChecked(prefs.getBoolean(info.activityInfo.packageName + "_ninja", false));
        vh.iconOnlyRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // When the flag is false only the dialog is shown and no preference is written, so
                // the stored mode stays as it was.
                if (!prefs.getBoolean("purchased",false)) {
                    AlertDialog.Builder paidFeatureDialog = new AlertDialog.Builder(activity);
                    paidFeatureDialog.setTitle("Paid Feature");
                    paidFeatureDialog.setMessage("Please support development by purchasing the app to unlock this feature");
                    paidFeatureDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    paidFeatureDialog.show();

                } else {
                    // A checked iconOnlyRadio writes _show=false, _ninja=true, _hide=false.
                    prefs.edit().putBoolean(info.activityInfo.packageName + "_show", !vh.iconOnlyRadio.isChecked()).apply();
                    prefs.edit().putBoolean(info.activityInfo.packageName + "_ninja", vh.iconOnlyRadio.isChecked()).apply();
                    prefs.edit().putBoolean(info.activityInfo.packageName + "_hide", !vh.iconOnlyRadio.isChecked()).apply();
                }
            }
        });
    }

    /**
     * Each child view is looked up once when a row is inflated, so binding a recycled row does not
     * repeat findViewById.
     */
    public static final class PackageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView label;
        /**
         * Set to itemView in the constructor.
         */
        public View rootView;

        final AppCompatCheckBox pulseCheckBox;
        final AppCompatButton colorButton;
        final AppCompatCheckBox colorOverrideCheckBox;

        final AppCompatRadioButton contentRadio;
        final AppCompatRadioButton iconOnlyRadio;
        final AppCompatRadioButton allRadio;

        public PackageViewHolder(final View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.packageIcon);
            this.label = itemView.findViewById(R.id.appText);
            this.pulseCheckBox = itemView.findViewById(R.id.pulseBox);
            this.colorButton = itemView.findViewById(R.id.appColorButton);
            this.colorOverrideCheckBox = itemView.findViewById(R.id.colorOverrideButton);

            this.contentRadio = itemView.findViewById(R.id.contentBox);
            this.iconOnlyRadio = itemView.findViewById(R.id.iconOnly);
            this.allRadio = itemView.findViewById(R.id.allBox);

            rootView = itemView;
        }
    }

    /**
     * This starts as an empty set and setPackages replaces it with the caller's set. The checkbox
     * listeners then change that same object, so the caller sees every add and remove.
     */
    Set<String> pulsePackages = new HashSet<>();
    /**
     * Keyed by package name and read during binding, so it must be set before any row binds.
     */
    private Map<String, Drawable> iconCache;
    /**
     * Only the references are stored here. The RecyclerView is not notified, so the caller must
     * refresh it after a change.
     */
    public final void setPackages(List<ResolveInfo> resolveInfoList, Set<String> packageSet, Map<String, Drawable> iconCache) {
        this.resolveInfos = resolveInfoList;
        this.pulsePackages = packageSet;
        this.iconCache = iconCache;
    }

    @Override
    public final int getItemCount() {
        // The count follows whichever list was stored last, whether from the constructor or from
        // setPackages.
        return resolveInfos.size();
    }

    /**
     * iconCache stays null until setPackages runs, so setPackages must be called before any row is
     * bound.
     */
    public PackageListAdapter(List<ResolveInfo> resolveInfoList, FilterActivity ctx) {
        this.resolveInfos = resolveInfoList;
        // The system inflater is used only when a holder has no rootView during binding.
        this.layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same default preferences file that the pulse listener opens again from the
        // application context when it saves.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        activity = ctx;
    }
}
