package com.ixvelio.bookmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Button;

import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxBackupActivityTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        System.setProperty(stubserver.DropboxHandler.FOLDER, dropbox.getRoot().getPath());
    }

    /** As onResume stores it after sign-in. */
    static void signIn(Context context) {
        context.getSharedPreferences(context.getString(R.string.name_dropbox_pref), Context.MODE_PRIVATE)
                .edit().putString("access-token", "test-token").apply();
    }

    /** The active network: TYPE_WIFI, TYPE_MOBILE, or none (-1); named as Android names it. */
    static void network(Context context, int type) {
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void backsUpToDropboxAfterAskingOnAMobileNetwork() throws Exception {
        signIn(app);
        DbHelper helper = new DbHelper(app);
        BackupTestData.seed(helper);
        network(app, ConnectivityManager.TYPE_MOBILE);
        DropboxBackupActivity activity = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_page);
        LooperWait.until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:setUser("));
        assertEquals("javascript:setUser(\"taro.yamada@example.com\",\"山田 太郎\");", shadowOf(web).getLastLoadedUrl());
        Button start = activity.findViewById(R.id.btn_start);
        assertEquals(app.getString(R.string.btn_dropbox_start), start.getText().toString());

        start.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_dropbox_not_wifi), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_backup_result_success), BackupTestData.resultMessage(ask));

        File root = dropbox.getRoot();
        String books = new String(Files.readAllBytes(new File(root, "dat_book.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(books.startsWith("_id\tparent_id\ttitle\t"));
        assertTrue(books.contains("\t坊っちゃん\t") && books.contains("一行目\u0001二行目\t\n"));
        assertTrue(new File(root, "dat_folder.csv").isFile());
        String[] images = new File(root, "image").list();
        Arrays.sort(images);
        assertArrayEquals(new String[]{"1.png", "3.png"}, images);
        assertArrayEquals(BackupTestData.png(Color.RED), Files.readAllBytes(new File(root, "image/1.png").toPath()));
        assertEquals(0, BackupTestData.openTempFiles());
    }

    @Test
    public void startWithoutTokenSignsIn() {
        network(app, ConnectivityManager.TYPE_WIFI);
        DropboxBackupActivity activity = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
        Button start = activity.findViewById(R.id.btn_start);
        assertEquals(app.getString(R.string.btn_dropbox_login), start.getText().toString());
        start.performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithoutNetworkIsRefused() {
        signIn(app);
        network(app, -1);
        DropboxBackupActivity activity = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.err_dropbox_connect), ShadowToast.getTextOfLatestToast());
    }
}
