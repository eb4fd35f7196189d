/*
 * Shows a toolbar over a frame that holds one preference fragment. onCreate asks createFragment
 * for that fragment, so a subclass changes the whole page by overriding that one method. The basic
 * fragment also loads the choices of its state list from the state master table each time it is
 * built.
 */
package com.ixvelio.bookmanager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * 設定画面。値はMainActivityが初期値を入れたキーにStringで保存される
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // one already attached, along with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_frame, createFragment()).commit();
        }
    }

    //  表示する設定（詳細設定画面はここを差し替える）
    protected PreferenceFragmentCompat createFragment() {
        return new SettingFragment();
    }

    public static class SettingFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.setting, rootKey);

            //  状態の選択肢は状態マスタから
            String[] modes = new DbHelper(getActivity()).tblInmode.loadData().toArray(new String[0]);
            // Entries and entry values are the same strings, so the value saved under
            // ini_value_inmode is the state's display text itself.
            ListPreference inmode = findPreference("ini_value_inmode");
            inmode.setEntries(modes);
            inmode.setEntryValues(modes);
        }
    }
}
