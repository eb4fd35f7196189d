/*
 * Opens the two settings screens with preference values seeded in advance. It checks that each
 * list preference maps its stored string to a shown entry, then picks entries through the real
 * list dialog and reads back the strings written to the default shared preferences. Entries are
 * chosen by label. The stored value may be a separate code (the 100 entry of folder_max stores
 * "100") or the label itself, as for ini_value_inmode.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SharedPreferences sp;

    @Before
    public void setUp() {
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the values MainActivity.setPreferenceDefault seeds on a fresh install
        sp.edit().putString("ini_value_bdate", "0").putString("ini_value_rdate", "1")
                .putString("ini_value_image_size", "1").putString("barcode_repeat_mode", "1")
                .putString("folder_search_mode", "1").putString("ini_value_folder_max", "0")
                .putString("ini_value_folder_count", "1").putString("ini_value_barcode_reader", "0")
                .putString("ini_value_backup_ext", "1").putString("ini_value_backup_folder", "0").apply();
        // Seeds the inmode table before any activity starts; the inmode preference is then
        // expected to list exactly four values in a fixed order.
        new DbHelper(RuntimeEnvironment.getApplication()).tblInmode.createInitialData();
    }

    private static ListPreference pref(AppCompatActivity a, String key) {
        // Both screens must host the preference fragment in setting_frame. findPreference returns
        // null for an unknown key, which would fail in the callers.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.setting_frame);
        return f.findPreference(key);
    }

    /** Taps the preference and the entry in its list dialog, as a user does. */
    private static void choose(AppCompatActivity a, String key, String entry) {
        ListPreference p = pref(a, key);
        // The click shows the list dialog as a fragment, which only exists after the main looper
        // runs its pending work.
        p.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // PreferenceFragmentCompat registers its preference dialogs under this tag.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        // The entry is found by exact label, so any label that changed would break the lookup.
        int i = Arrays.asList(p.getEntries()).indexOf(entry);
        ((AlertDialog) d.getDialog()).getListView().performItemClick(null, i, i);
        // Idled again so that the dialog's dismissal and the preference write are finished before
        // the assertions read sp.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheSeededValuesAndStoreStrings() {
        AppCompatActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (String key : new String[]{"ini_value_bdate", "ini_value_rdate", "ini_value_image_size", "barcode_repeat_mode", "folder_search_mode"}) {
            // A ListPreference's getEntry is null when its stored value matches none of its entry
            // values, so this proves each seeded string is valid.
            assertNotNull(key, pref(a, key).getEntry());
        }
        assertArrayEquals(new CharSequence[]{"未選択", "購入予定", "未読", "既読"}, pref(a, "ini_value_inmode").getEntryValues());

        // For inmode the chosen label itself is stored, while the other two lists map their labels
        // to numeric strings ("1" and "0").
        choose(a, "ini_value_inmode", "未読");
        choose(a, "ini_value_bdate", "空欄");
        choose(a, "barcode_repeat_mode", "すぐ登録して続けて読み取る");
        assertEquals("未読", sp.getString("ini_value_inmode", ""));
        assertEquals("1", sp.getString("ini_value_bdate", ""));
        assertEquals("0", sp.getString("barcode_repeat_mode", ""));
    }

    @Test
    public void advancedSettingsShowTheSeededValuesAndStoreStrings() {
        AppCompatActivity a = Robolectric.buildActivity(SettingAdvancedActivity.class).setup().get();
        for (String key : new String[]{"ini_value_folder_max", "ini_value_folder_count", "ini_value_barcode_reader", "ini_value_backup_folder", "ini_value_backup_ext"}) {
            assertNotNull(key, pref(a, key).getEntry());
        }
        // The labels map to their own values: the 100 entry stores "100" and the
        // barcode-scanner-app option stores "1".
        choose(a, "ini_value_folder_max", "100件");
        choose(a, "ini_value_barcode_reader", "バーコードスキャナーアプリ");
        assertEquals("100", sp.getString("ini_value_folder_max", ""));
        assertEquals("1", sp.getString("ini_value_barcode_reader", ""));
    }
}
