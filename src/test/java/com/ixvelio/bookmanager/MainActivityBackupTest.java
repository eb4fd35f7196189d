/*
 * Runs backup and restore from the main screen's drawer against mounted external storage. Rows are
 * compared through BackupTestData before and after. Each action goes from drawer item to confirm
 * dialog to the loader, whose closing message BackupTestData.resultMessage reads from the dialog
 * it is given. With SDK_INT forced to 29, the tests also cover the runtime storage permission,
 * where nothing may run until onRequestPermissionsResult reports grants.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Backup to and restore from device storage, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityBackupTest {

    private MainActivity main;
    private DbHelper helper;

    @Before
    public void setUp() {
        // Backup and restore need external storage to report itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user has granted storage access; a request Robolectric leaves open would be answered
        // with empty results by the next one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The helper is opened on the activity itself. seed then writes the data that every later
        // rows() comparison starts from.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper = new DbHelper(main);
        BackupTestData.seed(helper);
    }

    /** Picks the drawer item and confirms; returns the loader's closing message. */
    private String run(int navItem) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return BackupTestData.resultMessage(confirm);
    }

    /** Confirms the drawer item without storage access; nothing may run before the answer. */
    private ShadowActivity.PermissionsRequest ask(int navItem) {
        // Denying both permissions turns the confirm into a permission request instead of running
        // the job. After idling, the same dialog must still be the latest, showing that no result
        // dialog appeared.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        return shadowOf(main).getLastRequestedPermission();
    }

    /** The user allows the access asked for; returns the loader's closing message. */
    private String allow(ShadowActivity.PermissionsRequest request) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Granting in the shadow application first keeps any later permission check consistent
        // with the granted results passed to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The closing message is read from the dialog that was latest before the answer, which is
        // the confirm dialog from ask.
        return BackupTestData.resultMessage(before);
    }

    /**
     * Deleting book 1 and renaming every folder makes the rows differ from the backup, so a
     * restore that changes nothing would fail the comparison.
     */
    private void change() {
        helper.getWritableDatabase().execSQL("DELETE FROM dat_book WHERE _id=1");
        helper.getWritableDatabase().execSQL("UPDATE dat_folder SET name='別名'");
    }

    @Test
    public void backupThenRestoreGivesBackTheSameRowsAndImages() throws Exception {
        List<String> saved = BackupTestData.rows(helper);
        assertEquals("バックアップしました", run(R.id.nav_backup_to_body));
        change();
        assertNotEquals(saved, BackupTestData.rows(helper));
        assertEquals("復元しました", run(R.id.nav_restore_to_body));
        assertEquals(saved, BackupTestData.rows(helper));
    }

    @Test
    public void aFailingRestoreStepIsReportedByItsNumberAndChangesNothing() throws Exception {
        assertEquals("バックアップしました", run(R.id.nav_backup_to_body));
        change();
        List<String> changed = BackupTestData.rows(helper);
        // With dat_folder.csv removed from the app's external files dir, the restore fails at step
        // 002, and every row must stay as changed.
        new File(main.getExternalFilesDir(null), "dat_folder.csv").delete();
        assertEquals("復元に失敗しました\n\nErr. 002", run(R.id.nav_restore_to_body));
        assertEquals(changed, BackupTestData.rows(helper));
    }

    @Test
    public void restoreIsRefusedWithoutTheBackupFolder() {
        // Up to API 29 the folder is <storage>/<package>, which nothing makes but a backup.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced by reflection and put back in finally, so later tests keep the real
        // value. With no backup folder, the restore stops at a toast and shows no confirm dialog.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_restore_to_body));
            assertEquals("バックアップデータがありません", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void onAnOlderDeviceBackupAndRestoreRunOnceStorageAccessIsAllowed() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // a request the system cancels answers with empty arrays, and nothing runs
            ShadowActivity.PermissionsRequest request = ask(R.id.nav_backup_to_body);
            main.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
            // Each ask denies access again, so every action goes through its own request and its
            // own grant.
            assertEquals("バックアップしました", allow(ask(R.id.nav_backup_to_body)));
            assertEquals("復元しました", allow(ask(R.id.nav_restore_to_body)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
