/*
 * Builds the settings tab. Its one check box mirrors the "skipSettingOn" flag of the "meemPrefs"
 * preferences, shows unchecked when the flag was never stored, and writes each change straight
 * back.
 */
package com.pridebex.memefollower.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pridebex.memefollower.R;

/**
 * The settings tab: the skip-seen check box, stored at once as "skipSettingOn" in "meemPrefs",
 * where MeemActivity.isSkipSettingOn reads it.
 */
public class StartPageSettingsFragment extends StartPageAbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View settingsView = inflater.inflate(R.layout.fragment_startpagesettings, container, false);
        final SharedPreferences settings = getActivity().getSharedPreferences("meemPrefs", Context.MODE_PRIVATE);
        CheckBox skipSetting = (CheckBox) settingsView.findViewById(R.id.skipSetting);
        // The stored value is set before the listener is attached, so loading it does not fire a
        // write of the same value.
        skipSetting.setChecked(settings.getBoolean("skipSettingOn", false));
        skipSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the flag is already stored when the next screen
                // reads it; its boolean result is ignored.
                settings.edit().putBoolean("skipSettingOn", isChecked).commit();
            }
        });
        return settingsView;
    }

    @Override
    protected StartPageFragmentsType getMyType() {
        return StartPageFragmentsType.SettingsF;
    }
}
