/*
 * Shows a dialog for one wind threshold whose Set, Unset and Cancel buttons write a float, write
 * -1 or change nothing. Each write commits to PreferenceStore and then asks the owning
 * SettingsFragment to recheck all three thresholds.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import ch.galmevel.windooble.android.bl1000.R;

import preferences.PreferenceStore;

/**
 * Opens a dialog to set, unset or keep one wind alert threshold.
 */
class WindThresholdDialogListener implements Preference.OnPreferenceClickListener {

    /**
     * Used for context, strings, the dialog title and refreshing summaries after a write.
     */
    final SettingsFragment fragment;
    /** The string resource ID of the threshold's preference key. */
    final int thresholdPrefId;

    WindThresholdDialogListener(SettingsFragment settingsFragment, int thresholdResId) {
        this.fragment = settingsFragment;
        this.thresholdPrefId = thresholdResId;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(fragment.getThresholdLabelRes(thresholdPrefId));
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_configure_wind_alert_threshold, null);
        EditText thresholdValueTextField = dialogView.findViewById(R.id.wind_alert_threshold_value);
        // -1 is the unset marker shared with SettingsFragment; unset values open with an empty
        // field.
        float existingThreshold = PreferenceStore.get(fragment.getContext())
                .getFloat(fragment.getString(thresholdPrefId), -1f);
        thresholdValueTextField.setText(existingThreshold >= 0f ? Float.toString(existingThreshold) : "");
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.pref_alerts_wind_threshold_dialog_set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final float valueSet;
                        final String valueSetText = thresholdValueTextField.getText().toString();
                        // Blank or non-numeric input writes nothing, so the stored value stays as it was.
                        if (!(valueSetText == null || valueSetText.trim().isEmpty())) {
                            try {
                                valueSet = Float.parseFloat(valueSetText);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            SharedPreferences sharedPrefs = PreferenceStore.get(fragment.getContext());
                            // commit writes synchronously, so the recheck that follows reads the
                            // new value.
                            sharedPrefs.edit().putFloat(fragment.getString(thresholdPrefId), valueSet).commit();
                            fragment.updateThresholdSummaries();
                        }
                    }
                });
        builder.setNegativeButton(R.string.pref_alerts_wind_threshold_dialog_unset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPrefs = PreferenceStore.get(fragment.getContext());
                        // Unsetting stores -1 rather than removing the key, which readers treat as
                        // unset through their -1 default.
                        sharedPrefs.edit().putFloat(
                                fragment.getString(thresholdPrefId), -1f).commit();
                        fragment.updateThresholdSummaries();
                    }
                });
        builder.setNeutralButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        builder.show();
        // Returning true marks the click as handled.
        return true;
    }
}
