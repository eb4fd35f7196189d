/*
 * Reuses SettingActivity's layout and toolbar, swapping in a fragment built from the advanced
 * preference resource.
 */
package com.ixvelio.bookmanager;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * 詳細設定画面。値はMainActivityが初期値を入れたキーにStringで保存される
 */
public class SettingAdvancedActivity extends SettingActivity {

    /**
     * The parent's onCreate calls this, so this override decides which fragment fills the frame.
     */
    @Override
    protected PreferenceFragmentCompat createFragment() {
        return new SettingAdvancedFragment();
    }

    public static class SettingAdvancedFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.setting_advanced, rootKey);
        }
    }
}
