/*
 * Runs the main screen of a book-cataloguing app: a navigation drawer, a folder list backed by
 * MainFolderViewAdapter and DbHelper, and toolbar buttons whose clicks come back through the
 * listener interfaces. onCreate has to keep its order: preference defaults load the ad and premium
 * flags, initDb builds the adapter that initListener and initVisible then use, and initEtc picks
 * one startup dialog. A scan goes from readBarcode through onActivityResult to a local ISBN check,
 * then to a web loader, and onLoadFinished either asks for a target folder or saves through
 * saveDataLoop. Shared state lives in the static preferences object sp, which also holds counters
 * for interstitial ads, premium points, review prompts and the free folder-search allowance. Child
 * screens are started with the REQUEST_* codes, and onActivityResult refreshes the adapter to
 * match their outcome.
 */
package com.ixvelio.bookmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixvelio.bookmanager.Tutorial.TutorialActivity;
import com.ixvelio.bookmanager.camera.BarcodeCaptureActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interfaces of MainActivityClickListener and
 * MainFolderViewItemClickListener, so the button and list clicks wired in initListener come back
 * here. It is also the callback for the three LOADER_ID_* loaders and the purchase listener given
 * to the BillingClient in checkKakin.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        MainActivityClickListener.BookInputListenerInterface,
        MainActivityClickListener.BookSelectedListenerInterface,
        MainFolderViewItemClickListener.BookEdit2ListenerInterface,
        MainFolderViewItemClickListener.BookSelected2ListenerInterface,
        MainActivityClickListener.SysSearchListenerInterface,
        MainActivityClickListener.SortOptionListenerInterface,
        MainActivityClickListener.KoboSearchListenerInterface,
        MainActivityClickListener.SimpleNewSearchListenerInterface,
        MainActivityClickListener.WebSearchListenerInterface,
        MainActivityClickListener.JancodeSearchListenerInterface,
        MainActivityClickListener.PurchasingMngListenerInterface,
        MainActivityClickListener.ReadingMngListenerInterface,
        MainActivityClickListener.ShowFaqListenerInterface,
        MainActivityClickListener.ShowFreePremiumListenerInterface,
        LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String,Object>>>,
        PurchasesUpdatedListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
     * value must stay distinct. REQUEST_EXTERNAL_STORAGE is instead the permission request code
     * matched in onRequestPermissionsResult.
     */
    private final int REQUEST_BOOK_SAVE = 1;         // 本登録
    private final int REQUEST_BARCODE = 2;
    private final int REQUEST_SORT_OPTION = 3;
    private final int REQUEST_WEB_SEARCH = 4;
    private final int REQUEST_SYS_SEARCH = 5;
    private final int REQUEST_JANCODE_SEARCH = 6;
    private final int REQUEST_MNG_PURCHASING = 7;
    private final int REQUEST_MNG_READING = 8;
    private final int REQUEST_KOBO_SEARCH = 9;
    private final int REQUEST_SETTING = 10;
    private final int REQUEST_SETTING_ADV = 11;
    private final int REQUEST_PREMIUM_SERVICE = 12;
    private final int REQUEST_SIMPLE_NEW_SEARCH = 13;
    private final int REQUEST_DROPBOX_BACKUP = 14;
    private final int REQUEST_DROPBOX_RESTORE = 15;
    private final int REQUEST_EXTERNAL_STORAGE = 16;
    private final int REQUEST_OCR = 17;
    private final String COLOR_INI = "default";

    /**
     * Loader ids are also the switch keys in onCreateLoader and onLoadFinished; a loader with the
     * same id is destroyed before initLoader so that the new bundle is used instead of a cached
     * result.
     */
    private final int LOADER_ID_BARCODE = 0;
    private final int LOADER_ID_PRODUCT = 1;
    private final int LOADER_ID_MESSAGE = 2;
    /**
     * Preference keys for the server notice: PREF_MSG_DATE_CHK holds the last day the server was
     * asked, PREF_MSG_DATE_SAVE the date of the newest notice already shown.
     */
    private final String PREF_MSG_DATE_CHK = "MSG_DATE_CHK";
    private final String PREF_MSG_DATE_SAVE = "MSG_DATE_SAVE";

    /**
     * Fallbacks that setPreferenceDefault writes when the stored string is empty; onResume and the
     * advanced-settings result read the same keys back.
     */
    private final String FOLDER_MAX_DEFAULT = "0";
    private final String FOLDER_COUNT_DEFAULT = "1";
    /**
     * Reader type "1" sends readBarcode to the external scanner app, any other value to
     * BarcodeCaptureActivity; BARCODE_READER_AT_UPDATE is assigned only when setPreferenceDefault
     * finds an existing install without a stored reader type.
     */
    private final String BARCODE_READER_DEFAULT = "0";
    private final String BARCODE_READER_AT_UPDATE = "1";

    /**
     * Values for isbn_mode; readBarcode checks only for ISBN_MODE_OCR, and any other value falls
     * through to the reader chosen by barcode_reader_type.
     */
    public final int ISBN_MODE_NONE = 0;
    public final int ISBN_MODE_BARCODE = 1;
    public final int ISBN_MODE_OCR = 2;

    private DbHelper helper = null;
    /**
     * Default shared preferences, assigned in onCreate before any other setup because nearly every
     * method reads or writes settings, counters and flags through it.
     */
    static SharedPreferences sp;
    private LoaderManager manager = null;
    /**
     * Last web-lookup result, kept while the folder-choice dialog from selectFolder is open so its
     * click handler can still save it; the book itself is read from index 1.
     */
    ArrayList<LinkedHashMap<String,Object>> data_book;
    /**
     * Candidate folders from selectFolder; dialog rows after the first two follow this map's
     * iteration order, so the click handler walks the map again to turn a row index back into a
     * folder id.
     */
    LinkedHashMap<Long, String> list_folders;
    /**
     * Id of a book that already has the scanned ISBN, set in startBbookSearchInRakuten and read by
     * bookExistItemListener once the user picks an action.
     */
    private long existId = -1;
    /**
     * Scanned code kept for startBbookSearchInRakutenProduct, which repeats the lookup as a
     * keyword search when the ISBN query finds nothing.
     */
    private String isbnBck = "";
    /**
     * Book id awaiting delete confirmation; deleteBook stores it so the dialog's positive button
     * deletes that same row.
     */
    private long deleteId = -1;
    /**
     * Cached book count used by the folder-search allowance, notice and review checks; it is
     * refreshed in onCreate, after web and JAN-code searches and in createMessageCountAllBooks, so
     * it can lag behind saves made elsewhere.
     */
    private Integer total_count = 0;
    private String folder_max = FOLDER_MAX_DEFAULT;
    private String folder_count_method = FOLDER_COUNT_DEFAULT;
    private String barcode_reader_type = BARCODE_READER_DEFAULT;
    public int isbn_mode = ISBN_MODE_NONE;
    private MainFolderViewAdapter viewAdapter;
    private Element targetElement;
    /**
     * One progress dialog, created on first use by showWaitDialog and handed to the backup and
     * restore loaders.
     */
    private ProgressDialog pdialog = null;
    /**
     * Name of a private preferences file separate from sp; initEtc keeps the tutorial-shown flag
     * in it.
     */
    private final String FILE_NAME = "main.dat";
    private final String PREF_HELP_SHOW = "HELP_VIEW";
    private final String PREF_EVALUATE_SHOW = "EVALUATE_SHOW";
    private final String PREF_EVALUATE_NEXT = "EVALUATE_NEXT";
    /**
     * Review-prompt thresholds: with at least EVALUATE_BOOK books, the prompt appears on the
     * EVALUATE_RUN-th counted launch; PREF_EVALUATE_SHOW then becomes EVALUATE_END and later
     * prompts wait for each new block of EVALUATE_NEXT books.
     */
    private final int EVALUATE_RUN = 5;
    private final int EVALUATE_BOOK = 100;
    private final int EVALUATE_NEXT = 500;
    private final int EVALUATE_END = -1;
    /* advertisement variable */
    private boolean mIsNoAdv = false;
    private static final int ADV_INC_VIEW = 1;  // 広告肥大対策（表示毎に加算）
    /**
     * ADV_INC_SAVE is added for each directly saved scan in saveBook and ADV_INC_VIEW for each
     * onResume; showAdv loads an interstitial only when the counter exceeds ADV_SHOW_COUNT and the
     * library holds at least ADV_MIN_COUNT books. For example 50 saved scans add 1000, and one
     * more resume makes 1001, which passes the check.
     */
    public static final int ADV_INC_SAVE = 20;
    private static final int ADV_MIN_COUNT = 50;
    private static final int ADV_SHOW_COUNT = 1000;
    /**
     * Remaining premium points; any positive value suppresses ads and the folder-search limit just
     * as mIsNoAdv does, and checkPremiumPoint spends one point per six hours elapsed since the
     * stored start time.
     */
    private int premium_point;
    private static final int INTERHELP_FIRST = 1;
    private Tracker mTracker;
    /**
     * Stored under ini_value_folder_search_count: a positive value is the book count at which the
     * extra free allowance began, SEARCH_FOLDER_NEXT_STOP keeps folder search open until
     * checkSearchFolderEnd runs, and SEARCH_FOLDER_COMPLETE_STOP ends folder search for free
     * users.
     */
    private static final int SEARCH_FOLDER_COMPLETE_STOP = -99;    // バーコード読み取り完了モード
    private static final int SEARCH_FOLDER_NEXT_STOP = -98;        // バーコード読み取りストップモード
    /**
     * Free users with at most SEARCH_FOLDER_MAX_COUNT books get folder search without limit; above
     * that, SEARCH_FOLDER_ADD_COUNT more books are allowed counting from the stored starting
     * value.
     */
    private static final int SEARCH_FOLDER_MAX_COUNT = 100;        // バーコード読み取りストップ件数
    private static final int SEARCH_FOLDER_ADD_COUNT = 30;         // バーコード読み取りストップ後追加件数
    static Handler settingChangedHandler = new Handler();
    static Handler settingAdvancedChangedHandler = new Handler();
    static Runnable runable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Order matters: onRequestPermissionsResult checks only grantResults[0], which answers the
     * first entry here, read access.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created only by checkKakin, so it stays null when a purchase flag was already stored;
     * onDestroy checks for null before ending the connection.
     */
    private BillingClient billingClient;
    private DialogInterface.OnClickListener storageTask;  // 許可待ちのバックアップ／リストア

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Toolbarの設定を行う
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // DrawerToggleの初期化
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        BuseyApplication application = (BuseyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // sp must be set before setPreferenceDefault, initDb and everything after, since all of
        // them read it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        settingChangedHandler.post(runable);
        settingAdvancedChangedHandler.post(runable);
        manager = getLoaderManager();
        // Runs before the ad and folder-search logic below because it loads mIsNoAdv and
        // premium_point, and it may start a billing query whose answer only arrives later.
        setPreferenceDefault();
        // Creates helper and viewAdapter; the total count on the next line and initListener both
        // depend on them.
        initDb();
        total_count = helper.tblBook.getBookTotalCount();   // 全体件数
        // On the first run the current book count becomes the starting point of the free
        // folder-search allowance; later runs keep the stored value, including the negative stop
        // markers.
        if (sp.getInt("ini_value_folder_search_count",-1) == -1) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_folder_search_count", total_count);
            ed.apply();
        }
        // Has to precede initVisible, whose simulated tap on the folder-move toggle needs the
        // click listener attached here.
        initListener();
        initVisible();
        initEtc();
        initAdView();
        // Closes a folder-search allowance left open, so free users see the end message once at
        // startup.
        checkSearchFolderEnd();

    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //  最大行数表示対応
        Integer folder_max = Integer.parseInt(sp.getString("ini_value_folder_max","0"));
        TextView txtLineLimit = findViewById(R.id.lbl_line_limit);
        if (folder_max > 0) {
            txtLineLimit.setText(getResources().getString(R.string.msg_line_limit).replace("xxx",folder_max.toString()));
            txtLineLimit.setVisibility(View.VISIBLE);
        }
        else {
            txtLineLimit.setVisibility(View.GONE);
        }
        //  ポイントチェック
        checkPremiumPoint();
        addAdvCounter(ADV_INC_VIEW);   //  表示回数を加算

        // mAdView exists only when setVisibleAdv created a banner, hence the null checks in the
        // lifecycle methods.
        if (mAdView != null) mAdView.resume();

    }

    @Override
    protected void onPause() {
        if (mAdView != null) mAdView.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
        // billingClient is non-null only when checkKakin ran at startup.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    //  初期値セット
    private void setPreferenceDefault()
    {
        // A stored -1 means no purchase has been recorded, so the billing query runs on every
        // launch until setKakinBuy writes 1.
        int valueKakinNo_adv = sp.getInt("ini_value_kakin_no_adv",-1);
        mIsNoAdv = (valueKakinNo_adv > 0);
        if (valueKakinNo_adv < 0) {
            checkKakin();
        }
        // Points start at 0 on the first run so later reads never see the -1 marker.
        int value_premium_point = sp.getInt("ini_value_premium_point",-1);
        if (value_premium_point < 0) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_premium_point", 0);
            ed.apply();
            value_premium_point = 0;
        }
        premium_point = value_premium_point;
        //  バーコードリーダの初期値セット(ただし初期値未セットのときはアップデート？)
        String value_barcode_reader;
        // This check must come before the ini_value_bdate default below: a non-empty bdate means
        // the app ran before, and such installs without a reader setting get
        // BARCODE_READER_AT_UPDATE, "1", while fresh installs fall through to
        // BARCODE_READER_DEFAULT, "0".
        if (!sp.getString("ini_value_bdate", "").equals("")) {
            value_barcode_reader = sp.getString("ini_value_barcode_reader", "");
            //  上記！ではなくかつ初期値がないならバーコードリーダ=アップデート以前を設定
            if (value_barcode_reader.equals("")) {
                SharedPreferences.Editor ed = sp.edit();
                value_barcode_reader = BARCODE_READER_AT_UPDATE;
                ed.putString("ini_value_barcode_reader", value_barcode_reader);
                ed.apply();
            }
        }
        // 初期値がないなら→アップデート
        if (sp.getString("ini_value_bdate", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_bdate", "0");
            ed.apply();
        }
        if (sp.getString("ini_value_rdate", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_rdate", "1");
            ed.apply();
        }
        // The loaded folder_max and folder_count_method are later compared with the settings after
        // SettingAdvancedActivity returns, to decide whether the adapter must be told.
        folder_max = sp.getString("ini_value_folder_max", "");
        if (folder_max.equals("")) {
            folder_max = FOLDER_MAX_DEFAULT;
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_folder_max", folder_max);
            ed.apply();
        }
        folder_count_method = sp.getString("ini_value_folder_count", "");
        if (folder_count_method.equals("")) {
            folder_count_method = FOLDER_COUNT_DEFAULT;
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_folder_count", folder_count_method);
            ed.apply();
        }
        barcode_reader_type = sp.getString("ini_value_barcode_reader", "");
        if (barcode_reader_type.equals("")) {
            barcode_reader_type = BARCODE_READER_DEFAULT;
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_barcode_reader", barcode_reader_type);
            ed.apply();
        }
        if (sp.getString("ini_value_image_size", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_image_size", "1");
            ed.apply();
        }
        if (sp.getString("ini_value_backup_ext", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_backup_ext", "1");
            ed.apply();
        }
        if (sp.getString("ini_value_backup_folder", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_backup_folder", "0");
            ed.apply();
        }
        // Repeat mode "1" sends each found book to BookInputActivity for confirmation; "0" saves
        // at once and starts the next scan, see saveDataLoop.
        if (sp.getString("barcode_repeat_mode", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("barcode_repeat_mode", "1");
            ed.apply();
        }
        // "1" switches on the folder-choice step that canFolderSearch checks first.
        if (sp.getString("folder_search_mode", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("folder_search_mode", "1");
            ed.apply();
        }
        //  広告インクリメント用の初期値セット
        String advKey = getResources().getString(R.string.advPrefereceKey);
        if (sp.getInt(advKey,-1) == -1) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(advKey,0);
            ed.apply();
        }
        if (sp.getString("ini_value_color", "").equals("")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_color", COLOR_INI);
            ed.apply();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_tutorial:
                showTutorial();
                break;
            // The four backup and restore items return before closeDrawer, so the drawer stays
            // open behind their dialogs or screens; the other items fall through and close it.
            case R.id.nav_backup_to_cloud:  // クラウドへのバックアップ（Dropbox）
                dropboxBackupData();
                return true;
            case R.id.nav_backup_to_body:   // 本体へのバックアップ（ファイル）
                backupData();
                return true;
            case R.id.nav_restore_to_cloud: // クラウドからのリストア（Dropbox）
                dropboxRestoreData();
                return true;
            case R.id.nav_restore_to_body:  // 本体からのリストア（ファイル）
                restoreData();
                return true;
            case R.id.nav_settings:
                Intent intentSetting = new Intent(this, SettingActivity.class);
                startActivityForResult(intentSetting, REQUEST_SETTING);
                break;
            case R.id.nav_settings_advanced:
                Intent intentSettingAdvanced = new Intent(this, SettingAdvancedActivity.class);
                startActivityForResult(intentSettingAdvanced, REQUEST_SETTING_ADV);
                break;
            case R.id.nav_premium_service:
                Intent intentMngPremium = new Intent(this, PremiumActivity.class);
                startActivityForResult(intentMngPremium, REQUEST_PREMIUM_SERVICE);
                break;
            case R.id.nav_about_app:
                createAboutApp();
                break;
            case R.id.nav_privacypolicy:
                Intent intentPrivacyPolicy = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(intentPrivacyPolicy);
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String msg = "";
        // Result codes come from BookInputActivity; only a new save (1) counts toward the
        // interstitial check and the folder-search end check, and a save error only redraws the
        // list.
        if (requestCode == REQUEST_BOOK_SAVE) {
            switch (resultCode) {
                case 1:         // 新規OK
                    viewAdapter.reloadFolder();
                    msg = getResources().getString(R.string.msg_book_saved);
                    showAdv();
                    checkSearchFolderEnd();
                    break;
                case -1:        // 保存キャンセル
                    msg = getResources().getString(R.string.msg_book_save_cancel);
                    break;
                case 2:         // 本削除
                    viewAdapter.reloadFolder();
                    msg = getResources().getString(R.string.msg_book_deleted);
                    break;
                case -2:        // 保存エラー
                    viewAdapter.notifyDataSetChanged();
                    msg = getResources().getString(R.string.err_book_saving);
                    break;
                default:
                    break;
            }
            if (msg.length() > 0) {
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (requestCode == REQUEST_BARCODE) {
            // With reader type "1", the external scanner app, SCAN_RESULT is read whatever the
            // result code; the built-in reader's Barcode extra is read only on RESULT_OK. A
            // missing intent throws inside the try and leaves the code empty.
            boolean isOwn = (barcode_reader_type.equals("1"));
            String barcode = "";
            try {
                if (isOwn) {
                    barcode = data.getStringExtra("SCAN_RESULT");
                } else {
                    if (resultCode == RESULT_OK) {
                        barcode = data.getStringExtra("Barcode");
                    }
                }
            } catch (Exception e) {}
            // Both lengths come from string resources; a code of length barcodeLen is looked up as
            // is, while one of length barcodeLenSmall goes through convertIsbn10To13, which
            // returns an empty string unless the code has ten characters.
            int barcodeLen = Integer.parseInt(getResources().getString(R.string.barcode_len));
            int barcodeLenSmall = Integer.parseInt(getResources().getString(R.string.barcode_len_small));
            // An empty code means the scan was cancelled, so the scan loop ends here with the ad
            // and folder-search checks instead of a new scan.
            if (barcode == "") {
                //  ユーザ都合による取消なので何もせずお開き
                showAdv();
                checkSearchFolderEnd();
            } else if (barcode.length() == barcodeLen) {
                startBbookSearchInRakuten(barcode);
            } else if (barcode.length() == barcodeLenSmall) {// 10桁の場合の処理
                startBbookSearchInRakuten(convertIsbn10To13(barcode));
            } else {
                String str = getResources().getString(R.string.err_barcode_length_01);
                str += String.valueOf(barcode.length());
                str += getResources().getString(R.string.err_barcode_length_02);
                Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                toast.show();
                // In repeat mode "0" a code of the wrong length reopens the scanner so the loop
                // goes on.
                if (sp.getString("barcode_repeat_mode", "").equals("0")) readBarcode();
            }
        } else if (requestCode == REQUEST_OCR) {
            String barcode = "";
            try {
                barcode = data.getStringExtra("SCAN_RESULT");
            } catch (Exception e) {}

            int barcodeLen = Integer.parseInt(getResources().getString(R.string.barcode_len));
            int barcodeLenSmall = Integer.parseInt(getResources().getString(R.string.barcode_len_small));
            if (barcode == "") {
                //  ユーザ都合による取消なので何もせずお開き
                showAdv();
                checkSearchFolderEnd();
            } else if (barcode.length() == barcodeLen) {
                startBbookSearchInRakuten(barcode);
            } else if (barcode.length() == barcodeLenSmall) {// 10桁の場合の処理
                startBbookSearchInRakuten(convertIsbn10To13(barcode));
            } else {
                String str = getResources().getString(R.string.err_barcode_length_01);
                str += String.valueOf(barcode.length());
                str += getResources().getString(R.string.err_barcode_length_02);
                Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                toast.show();
                if (sp.getString("barcode_repeat_mode", "").equals("0")) readBarcodeByOcr();
            }
        } else if (requestCode == REQUEST_SORT_OPTION) {
            // SortOptionActivity returns 1 when the order changed; any other result leaves the
            // list as it is.
            if (resultCode == 1) viewAdapter.reloadFolder();
        } else if (requestCode == REQUEST_WEB_SEARCH) {
            // The count is refreshed because the web search may have saved books; failures are
            // ignored so the ad checks below still run.
            try {
                viewAdapter.reloadFolderData();  // 親フォルダの値が変化するので再読み込み (※変化がない場合は不要な処理だが...)
                total_count = helper.tblBook.getBookTotalCount();
            } catch (Exception e) {
            }
            if (resultCode == 1) {
                showAdv();
                checkSearchFolderEnd();
            }
        } else if (requestCode == REQUEST_JANCODE_SEARCH) {
            try {
                // saved_ids lists the books JancodeSearchActivity inserted; they are appended to
                // the visible list, and a missing extra is swallowed so the reload below still
                // happens.
                ArrayList<Long> bookIds = (ArrayList<Long>) data.getSerializableExtra("saved_ids");
                addBookAfterData(bookIds);
            } catch (Exception e){
            }
            viewAdapter.reloadFolderData();   // 親フォルダの値が変化するので再読み込み (※変化がない場合は不要な処理だが...)
            total_count = helper.tblBook.getBookTotalCount();
            if (resultCode == 1) {
                showAdv();
                checkSearchFolderEnd();
            }
        } else if (requestCode == REQUEST_SYS_SEARCH) {
            if (resultCode == RESULT_OK) {
                // Each returned id becomes a selected placeholder Element, and the list is pushed
                // into the adapter under -9L before the reload.
                ArrayList<Long> bookIds = (ArrayList<Long>) data.getSerializableExtra("edata");
                ArrayList<Element> elements = new ArrayList<Element>();
                for (Long bookId : bookIds) {
                    Element e = new Element(Element.TYPE_BOOK, bookId, -2L, "", 0L, "", 0, null);
                    e.setSelected(true);
                    elements.add(e);
                }
                viewAdapter.pushDatas(-9L, elements);
            }
            viewAdapter.reloadFolder();
        } else if (requestCode == REQUEST_KOBO_SEARCH ) {
            viewAdapter.reloadFolderData();
        } else if (requestCode == REQUEST_SIMPLE_NEW_SEARCH ) {
            viewAdapter.reloadFolderData();
        } else if (requestCode == REQUEST_MNG_PURCHASING ||
                requestCode == REQUEST_MNG_READING) {
            viewAdapter.reloadFolder();
        } else if (requestCode == REQUEST_SETTING) {
            //  アドの表示を広告削除後即反映させたい＆ポイント反映させたい
            checkPremiumPoint();
        } else if (requestCode == REQUEST_SETTING_ADV) {
            // The adapter is told only when either folder setting changed; the reader type is
            // reread every time so the next scan uses the new choice.
            String value_folder_max = sp.getString("ini_value_folder_max", "0");
            String value_folder_count = sp.getString("ini_value_folder_count", "1");
            if (!value_folder_max.equals(folder_max) || !value_folder_count.equals(folder_count_method)) {
                folder_max = value_folder_max;
                folder_count_method = value_folder_count;
                viewAdapter.setFolderCountMethod(value_folder_count);
            }
            barcode_reader_type = sp.getString("ini_value_barcode_reader", "1");
        } else if (requestCode == REQUEST_DROPBOX_RESTORE &&
                resultCode == RESULT_CANCELED) {
            // A cancelled cloud restore resets the adapter to folder -1, the same fallback initDb
            // uses when no folder id is saved, and redraws.
            viewAdapter.changeFolderData(-1);
            viewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Entry point for every repeated scan; isbn_mode takes precedence over the reader-type
     * preference.
     */
    private void readBarcode() {
        if (isbn_mode == ISBN_MODE_OCR) {
            readBarcodeByOcr();
        } else {
            if (barcode_reader_type.equals("1")) {
                readOuterBarcode();
            } else {
                readInnerBarcode();
            }
        }
    }

    private void readInnerBarcode() {
        // A missing activity is ignored, so nothing visible happens in that case.
        Intent intent = new Intent(getApplication(), BarcodeCaptureActivity.class);
        try {
            startActivityForResult(intent, REQUEST_BARCODE);
        } catch (ActivityNotFoundException anfe) {
            ;
        }
    }

    private void readOuterBarcode() {
        // Targets the external scanner package by name; if it is not installed,
        // startActivityForResult throws and the dialog offers its store page.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        try {
            startActivityForResult(intent, REQUEST_BARCODE);
        } catch (ActivityNotFoundException anfe) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.title_scanner_error);
            alertDialog.setMessage(R.string.msg_scanner_error);
            //「はい」ボタン（スキャナアプリをストアで表示）
            alertDialog.setPositiveButton(R.string.btn_scanner_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(in);
                }
            });
            //「いいえ」ボタン
            alertDialog.setNegativeButton(R.string.btn_scanner_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    private void readBarcodeByOcr() {
        Intent intent = new Intent();
        // Starts an activity in another package by explicit class name with cmd "1"; its answer
        // returns under REQUEST_OCR with SCAN_RESULT.
        intent.setClassName("com.ixvelio.isbnmanager", "com.ixvelio.isbnmanager.MainActivity");
        try {
            intent.putExtra("cmd", "1");
            startActivityForResult(intent, REQUEST_OCR);
        } catch (ActivityNotFoundException anfe) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.title_ocr_error);
            alertDialog.setMessage(R.string.msg_ocr_error);
            alertDialog.setPositiveButton(R.string.btn_ocr_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    Uri uri = Uri.parse("market://details?id=com.ixvelio.isbnmanager");
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(in);
                }
            });
            alertDialog.setNegativeButton(R.string.btn_ocr_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A result below -1 from movePrevFolder means there is no parent left, so the activity
            // finishes and the key is reported unhandled; otherwise the back key is consumed after
            // moving up one folder.
            if (viewAdapter.movePrevFolder() < -1) finish();
            else return true;
        }
        return false;
    }

    @Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle bundle) {
        String url;
        String applicationId;
        String affiliateId;
        String isbn;
        String image_size;
        switch (id) {
            case LOADER_ID_BARCODE:     //  バーコードで検索結果の表示
                isbn = bundle.getString("isbn");
                url = bundle.getString("rakutenUrl") + "?";
                applicationId = bundle.getString("applicationId");
                affiliateId = bundle.getString("affiliateId");
                url += "applicationId=" + applicationId + "&" + "affiliateId=" + affiliateId + "&" + "outOfStockFlag=1" + "&" + "isbn=" + isbn;
                image_size = sp.getString("ini_value_image_size", "");
                MainHttpAsyncLoader bookLoader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.INCLUCE_IMAGE, image_size, 0, isbn);
                bookLoader.forceLoad();
                return bookLoader;
            case LOADER_ID_PRODUCT:    // 存在しない場合は、製品名で検索
                isbn = bundle.getString("isbn");
                url = bundle.getString("rakutenUrl") + "?";
                applicationId = bundle.getString("applicationId");
                affiliateId = bundle.getString("affiliateId");
                url += "applicationId=" + applicationId + "&" + "affiliateId=" + affiliateId + "&" + "keyword=" + isbn;
                image_size = sp.getString("ini_value_image_size", "");
                MainHttpAsyncLoader productLoader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.INCLUCE_IMAGE, image_size, 1, isbn);
                productLoader.forceLoad();
                return productLoader;
            case LOADER_ID_MESSAGE:     // お知らせメッセージの取得
                url = bundle.getString("url");
                // The notice URL already carries a query string from showInterMessge, so key is
                // appended with an ampersand.
                url += "&key=0";
                MsgHttpAsyncLoader msgLoader = new MsgHttpAsyncLoader(this, url);
                msgLoader.forceLoad();
                return msgLoader;
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader, ArrayList<LinkedHashMap<String, Object>> data) {
        switch (loader.getId()) {
            case LOADER_ID_BARCODE: {    //  バーコードで実行したweb検索が帰ってきたケース
                // A result with one entry or fewer counts as no hit, and the first book is taken
                // from index 1, so index 0 is never read here. A missed ISBN lookup falls back to
                // the keyword search.
                if (data == null || data.size() <= 1) {
                    startBbookSearchInRakutenProduct();
                } else {
                    LinkedHashMap<String, Object> hash = data.get(1);
                    // With folder search allowed, the whole result is parked in data_book and
                    // selectFolder picks the target; otherwise the book goes straight into the
                    // open folder.
                    if (canFolderSearch()) {
                        data_book = data;
                        selectFolder((String) hash.get("author"), (String) hash.get("author_kana"), (String) hash.get("title"), (String) hash.get("title_kana"));
                    } else {
                        saveDataLoop(data, viewAdapter.getParentId());
                    }
                }
                break;
            }
            case LOADER_ID_PRODUCT: {    //  バーコードで存在しない場合に上で呼び出された商品名検索
                if (data == null || data.size() <= 1) {
                    // Only when both lookups fail does the user see the barcode error, whose OK
                    // button may restart scanning.
                    showBarcodeError();
                } else {
                    LinkedHashMap<String, Object> hash = data.get(1);
                    if (canFolderSearch()) {
                        data_book = data;
                        // The product branch passes an empty title reading to the folder match,
                        // unlike the ISBN branch.
                        selectFolder((String) hash.get("author"), (String) hash.get("author_kana"), (String) hash.get("title"), "");
                    } else {
                        saveDataLoop(data, viewAdapter.getParentId());
                    }
                }
                break;
            }
            case LOADER_ID_MESSAGE: {    //  お知らせメッセージ
                if (data == null || data.size() <= 0) break;
                for (LinkedHashMap<String, Object> item : data) {
                    // Entries with a single field are skipped; each other entry has to supply
                    // date, min and url.
                    if (item.size() == 1) continue;
                    String next_saved_date = sp.getString(PREF_MSG_DATE_SAVE, "");
                    String msg_date = (String)item.get("date");
                    // min is the book count needed to see a notice: a positive value must not
                    // exceed total_count, while zero or less always passes. For example min 200
                    // with 150 books skips the notice. The saved date is reread on each pass, so
                    // once a notice is shown, later entries with the same or an older date are
                    // skipped.
                    int book_count = Integer.parseInt((String)item.get("min"));
                    int max_book_count;
                    if (book_count > 0) max_book_count = total_count;
                    else                max_book_count = 0;
                    if ((book_count <= max_book_count) && convertDateToInt(next_saved_date) < convertDateToInt(msg_date)){
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString(PREF_MSG_DATE_SAVE, msg_date);
                        ed.apply();
                        Intent in = new Intent(this, InterMessageActivity.class);
                        in.putExtra("url",(String)item.get("url"));
                        startActivity(in);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks up existing folders for the book's author and title fields; with no match, or when the
     * only match is the open folder, the book is saved into the open folder without asking.
     */
    public void selectFolder(String author, String author_kana, String title, String title_kana) {
        // 該当する書籍で既存のフォルダの中から選択
        list_folders = helper.tblFolder.getFoldersInBookAttr(author, author_kana, title, title_kana);
        if (list_folders.size() == 0) { // 抽出フォルダが該当なし
            saveDataLoop(data_book, viewAdapter.getParentId());
        } else if ( list_folders.size() == 1
                && list_folders.entrySet().iterator().next().getKey() == viewAdapter.getParentId()) { // 抽出フォルダが現フォルダのみ
            saveDataLoop(data_book, viewAdapter.getParentId());
        } else {    // 該当あり（現フォルダ以外）
            // 選択肢の配列生成
            ArrayList<String> alistItems = new ArrayList<String>();
            // Rows 0 and 1 are fixed, ignore and the open folder, so folder names start at row 2.
            alistItems.add(getResources().getString(R.string.btn_select_folder_ignore));
            alistItems.add(getResources().getString(R.string.btn_select_folder_now));
            for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
                alistItems.add(entry.getValue());
            }
            String items[] = alistItems.toArray(new String[]{});

            String title_dialog = getResources().getString(R.string.msg_select_folder);
            // ダイアログの生成
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(title_dialog);
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long id = -99;
                    switch (which) {
                        case 0:
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_book_save_ignore), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            id = viewAdapter.getParentId();
                            break;
                        default:
                            // i starts at 1 and is incremented before the comparison, so row 2
                            // maps to the first folder in list_folders; row 4, for example, picks
                            // the third entry.
                            int i = 1;
                            for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
                                if (++i == which) {
                                    id = entry.getKey();
                                    break;
                                }
                            }
                            break;
                    }
                    // id stays -99 only for the ignore row; the book is dropped and scanning
                    // restarts instead of saving.
                    if (id < -1) { // 現フォルダ登録も無視
                        readBarcode();  //  無視するので連続。
                    } else {
                        saveDataLoop(data_book, id);
                    }
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void initVisible() {
        setFirstBigMenu();
    }

    private void setFirstBigMenu() {
        // Simulates a tap so the click listener selects the folder-move panel at startup.
        findViewById(R.id.tgl_folder_move).performClick();  // 第1イベントはフォルダ移動
    }

    private void initAdView(){
        setVisibleAdv();
    }

    private void initDb()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helper = new DbHelper(this);
        viewAdapter = new MainFolderViewAdapter(this, helper, inflater);
        // createInitialData runs before changeFolderData, and the folder reopened is the stored
        // ini_value_folder_id, or -1 when none is stored.
        viewAdapter.createInitialData();
        long lastFolderId = sp.getLong("ini_value_folder_id",-1);// 保存済みフォルダIDを開始フォルダIDに設定
        viewAdapter.changeFolderData(lastFolderId);
        ((ListView) findViewById(R.id.folderView)).setAdapter(viewAdapter);
    }

    private void initListener() {
        // リソースＩＤをリスト化
        int[] ids = {
                R.id.tgl_folder_move, R.id.tgl_book_save, R.id.tgl_book_search, R.id.tgl_etc,

                R.id.btn_u_multi_select,
                R.id.btn_u_sort_down,
                R.id.btn_u_show_faq,            //  ヘルプボタン
                R.id.btn_u_free_premium,        //  プレミアムボタン
                R.id.btn_u_search,              //  書籍リスト検索
                R.id.btn_u_kobo_search,         //  Ｋｏｂｏ検索
                R.id.btn_u_simple_new_search,   //  簡単検索
                R.id.btn_u_mng_purchasing,      //  購入情報管理
                R.id.btn_u_mng_reading,         //  読書状態管理

                R.id.btn_u_folder_plus,
                R.id.btn_u_book_plus,
                R.id.btn_u_barcode,
                R.id.btn_u_jancode,             //  jancode
                R.id.btn_u_ocr,                 //  ocr
                R.id.btn_u_web,

                R.id.btn_u_paste,
                R.id.btn_u_cancel,
                R.id.btn_u_cut,
                R.id.btn_u_trashbox,
                R.id.btn_u_select_all,
                R.id.btn_u_select_non
        };
        // One listener instance is attached to every id above; it receives viewAdapter, so initDb
        // must have run, and calls back into this activity through the setters below.
        MainActivityClickListener listener = new MainActivityClickListener(viewAdapter);
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
        ListView listView = findViewById(R.id.folderView);
        MainFolderViewItemClickListener itemListener = new MainFolderViewItemClickListener(viewAdapter);
        listView.setOnItemClickListener(itemListener);
        // リスナセット
        listener.setSysSearchListener(this);
        listener.setSortOptionListener(this);
        listener.setKoboSearchListener(this);
        listener.setSimpleNewSearchListener(this);
        listener.setWebSearchListener(this);
        listener.setJancodeSearchListener(this);
        listener.setPurchasingMngListener(this);
        listener.setReadingMngListener(this);
        listener.setShowFaqListener(this);
        listener.setShowFreePremiumListener(this);
        listener.setBookSelectedListener(this);
        listener.setBookInputListener(this);
        // リストのリスナ
        itemListener.setBookEdit2Listener(this);
        itemListener.setBookSelected2Listener(this);
    }

    // イニシャライザ（Db関連を除く）
    private void initEtc() {
        //  最初の起動のみチュートリアルの表示
        SharedPreferences preferences = this.getSharedPreferences(FILE_NAME,
                MODE_PRIVATE);
        // 操作説明表示
        changeColor(sp.getString("ini_value_color", COLOR_INI));
        // changeColor needs viewAdapter, which initDb has already built. One startup dialog is
        // chosen below per launch: the tutorial on the first run, the new-features note when the
        // stored version string is older, the folder-search intro once, otherwise the daily notice
        // query.
        String new_function_ver = getResources().getString(R.string.ver_new_function);
        String last_new_function_ver = sp.getString("ini_value_new_function", "19900101");
        boolean is_newfuntion_show = false;
        if (!preferences.getBoolean(PREF_HELP_SHOW, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_HELP_SHOW, true);
            editor.apply();
            showTutorial();                                         // 第1回ヘルプはチュートリアル
        } // 最終更新バージョンより新しければ新機能説明
        else if (last_new_function_ver.compareTo(new_function_ver) < 0) {
            is_newfuntion_show = true;
            createNewFunction();
        } else if (sp.getInt("ini_value_show_folder_search_intro",0) == 0) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_show_folder_search_intro",1);
            ed.apply();
            showMsgStartOfFolderSearch();
        } else {
            showInterMessge();  //  サーバへのメッセージ問い合わせ
        }
        // The version marker is updated even on the first launch, where the tutorial took
        // precedence, so the new-features note does not appear right after installation; versions
        // compare as strings, so equal-length digit strings order numerically.
        if (last_new_function_ver.compareTo(new_function_ver)<0) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ini_value_new_function",new_function_ver);
            ed.apply();
        }
        // A launch that showed the new-features note skips both the review prompt and the
        // interstitial; otherwise the ad check runs only when no review prompt appeared.
        if (!is_newfuntion_show) {
            // 条件を満たせば評価のお願い
            if (!showEveluatePlease()) {
                //  お願いを表示しなかった場合は広告の表示判定
                showAdv();
            }
        }
    }

    // インターフェース

    /*****************/
    /**     本 入力    **/
    /******************/
    @Override
    public void inputBookData() {
        // Id -1 asks BookInputActivity for a blank book in the open folder; editBookData passes a
        // real id instead, and both report back under REQUEST_BOOK_SAVE.
        Intent intent = new Intent(this, BookInputActivity.class);
        intent.putExtra("id", -1L);
        intent.putExtra("parent_id", viewAdapter.getParentId());
        startActivityForResult(intent, REQUEST_BOOK_SAVE);
    }
    @Override
    public  void editBookData(Element e) {
        long id = e.getId();
        Intent intent = new Intent(this, BookInputActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("parent_id", viewAdapter.getParentId());
        startActivityForResult(intent, REQUEST_BOOK_SAVE);
    }
    private void saveDataLoop(ArrayList<LinkedHashMap<String,Object>> data, long parent_id) {
        // Repeat mode "1" opens the input screen with the looked-up fields for confirmation; any
        // other value saves at once and reopens the scanner, which forms the continuous scan loop.
        if (sp.getString("barcode_repeat_mode", "").equals("1")) {
            setBookData(data.get(1), parent_id);
        } else{
            saveBook(data.get(1), parent_id);
            readBarcode();
        }
    }
    private void setBookData(LinkedHashMap<String,Object> hash, long parent_id) {
        Intent intent = new Intent(this, BookInputActivity.class);
        // Id -3 marks a prefilled new book for BookInputActivity. Both branches below put the
        // parent id that was passed in, because the first applies only when it equals the open
        // folder id.
        intent.putExtra("id",-3L);
        if (parent_id == viewAdapter.getParentId()) intent.putExtra("parent_id", viewAdapter.getParentId());
        else                             intent.putExtra("parent_id", parent_id);
        // Each field becomes a String extra except image, which goes as a Bitmap under img; a
        // field that fails its cast is shown in a toast and skipped, so the screen still opens.
        for (Map.Entry<String, Object> entry :hash.entrySet()) {
            try {
                String key = entry.getKey();
                switch (key) {
                    case "image":
                        intent.putExtra("img", (Bitmap) hash.get("image"));
                        break;
                    default:
                        intent.putExtra(key, (String) entry.getValue());
                        break;
                }
            }
            catch  (Exception e) {
                Toast toast = Toast.makeText(this, entry.toString(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        startActivityForResult(intent, REQUEST_BOOK_SAVE);
    }
    // for インターフェース
    @Override
    public void selectedBookData(Element element) {
        viewAdapter.changeMultiSelectIcon();
    }

    /**
     * A failed open returns silently; an exception part way through stops adding the remaining
     * ids, and the database is closed either way before the list scrolls.
     */
    public void addBookAfterData(ArrayList<Long> bookIds){
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        try {
            for (long bookId : bookIds) {
                viewAdapter.addFolderBook(db, bookId);
            }
        } catch (Exception e) {
        } finally {
            db.close();
        }
        ListView lv = findViewById(R.id.folderView);
        // Selecting the last position scrolls so the appended books are visible; the empty-folder
        // image is hidden since the folder now has content.
        lv.setSelection(lv.getCount());
        Toast toast = Toast.makeText(this, getResources().getString(R.string.msg_barcode_saved_list), Toast.LENGTH_SHORT);
        toast.show();
        (findViewById(R.id.img_folder_null)).setVisibility(View.GONE);  //ＮＯＴフォルダ値削除
    }

    private void startBbookSearchInRakuten(String code) {
        long id = helper.tblBook.getIdFromIsbn(code, -1);
        // An id of 0 is treated as no local book with this code, so the web lookup starts; any
        // other id opens the already-registered dialog instead.
        if (id == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("rakutenUrl", getResources().getString(R.string.rakutenUrl));
            bundle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
            bundle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
            bundle.putString("isbn", code);
            isbnBck = code;
            // Destroying an existing loader first makes onCreateLoader run again with the new
            // bundle; initLoader alone would reuse the old loader and deliver its last result.
            if (manager.getLoader(LOADER_ID_BARCODE) != null) manager.destroyLoader(LOADER_ID_BARCODE);
            manager.initLoader(LOADER_ID_BARCODE, bundle, this);
        } else {
            existId = id;
            bookExistOnClickHandler(id);
        }
    }

    private void startBbookSearchInRakutenProduct() {
        Bundle bundle = new Bundle();
        bundle.putString("rakutenUrl", getResources().getString(R.string.rakutenProductUrl));
        bundle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
        bundle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
        bundle.putString("isbn", isbnBck);
        if (manager.getLoader(LOADER_ID_PRODUCT) != null) manager.destroyLoader(LOADER_ID_PRODUCT);
        manager.initLoader(LOADER_ID_PRODUCT, bundle, this);
    }

    /**
     * Returns the new row id, -1 when the database cannot be opened, or -2 when an exception
     * occurs; in the last case the database is still closed in finally.
     */
    private long saveBook(LinkedHashMap<String,Object> hash, long parent_id) {
        LinkedHashMap<String, Integer> columns = viewAdapter.helper.tblBook.getColumns();
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return -1;
        }
        long ret_try = -2;
        try {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Object> entry : hash.entrySet()) {
                String key = entry.getKey();
                // Only keys that are columns of the book table are copied, each cast to String, so
                // a non-String value for a column key throws and the save ends with -2.
                if (columns.containsKey(key)) {
                    values.put(key, (String)entry.getValue());
                }
            }
            // Defaults from preferences fill input mode, buy date and read date, each only when
            // non-empty; getIniBuyDate and getIniReadedDate decide when a date is today.
            values.put("parent_id", parent_id);
            String inmode = sp.getString("ini_value_inmode", "");
            if (inmode.length() > 0) values.put("inmode", inmode);
            String bdate = getIniBuyDate();
            if (bdate.length() > 0) values.put("bdate", bdate);
            String sdate = getIniReadedDate();
            if (sdate.length() > 0) values.put("sd_conv", sdate);
            values.put("c_dtm", (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance()));
            // A missing image is stored as an empty string; otherwise clsImage converts the bitmap
            // to bytes for the img column.
            Bitmap bitmap_image = (Bitmap) hash.get("image");
            if (bitmap_image == null) values.put("img", "");
            else {
                clsImage ci = new clsImage();
                byte[] bf = ci.getByteArrayFromBitmap(bitmap_image);
                values.put("img", bf);
            }
            ret_try = db.insert(DbTblDatBook.TBL_NAME, null, values);
            // Only a book saved into the open folder is appended to the visible list and scrolled
            // to; a book saved into another folder just gets a toast.
            if (parent_id == viewAdapter.getParentId()) {
                viewAdapter.addFolderBook(db, ret_try);
                ListView lv = findViewById(R.id.folderView);
                lv.setSelection(lv.getCount());
                Toast toast = Toast.makeText(this, getResources().getString(R.string.msg_barcode_saved_list), Toast.LENGTH_SHORT);
                toast.show();
                (findViewById(R.id.img_folder_null)).setVisibility(View.GONE);  //ＮＯＴフォルダ値削除
            }
            else {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.msg_book_saved), Toast.LENGTH_SHORT);
                toast.show();
            }
            // Each direct save adds ADV_INC_SAVE to the interstitial counter.
            addAdvCounter();
        } catch (Exception e) {
            ret_try = -2;
        } finally {
            db.close();
        }
        return ret_try;
    }

    private void backupData() {
        String pathMessage = "";
        // On mounted storage the message shows the target path; without it, an empty prefix is
        // passed to the loader.
        if (isSdCardMounted()) {
            String backupPath = getSdAppPath();
            pathMessage = getResources().getString(R.string.msg_backup_sdcard) + "\n" + backupPath + "\n\n";
        }
        final String msg = pathMessage + getResources().getString(R.string.msg_backup);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_backup));
        builder.setMessage(msg);
        //  OKボタン
        final String positive = getResources().getString(R.string.btn_backup_positive);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener stores itself so onRequestPermissionsResult can replay this click
                // after a grant; onClick never reads its dialog argument, which lets the replay
                // pass null.
                storageTask = this;
                if (!verifyStoragePermissions()) return; //  パーミッション確認（許可後に再実行）
                // showWaitDialog has to run first because it creates pdialog, which the loader
                // receives.
                showWaitDialog(R.string.msg_backup_executing);
                clsOrientationUtil ou = new clsOrientationUtil(MainActivity.this);
                (new DataBackupAsyncLoader(MainActivity.this, helper, pdialog, ou)).execute(isSdCardMounted() ?
                        getSdAppPath() + File.separator : "");
            }
        });
        //  キャンセルボタン
        final String negative = getResources().getString(R.string.btn_backup_negative);
        builder.setNegativeButton(negative, null);
        builder.show();
    }

    //  リストア
    private void restoreData() {
        String message = "";
        if (isSdCardMounted()) {
            String backupPath = getSdAppPath();
            message = getResources().getString(R.string.msg_restore_sdcard) + "\n" + backupPath + "\n\n";
            File restoreDir = new File(backupPath);
            // A missing backup folder stops before any confirmation, since there is nothing to
            // restore.
            if (!restoreDir.exists()) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.err_restore_no_backup), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        }
        message += getResources().getString(R.string.msg_restore_verify);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_restore));
        builder.setMessage(message);
        builder.setIcon(R.mipmap.caution);
        //  OKボタン
        final String positive = getResources().getString(R.string.btn_restore_positive);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Same deferred-permission pattern as the backup dialog; the restore loader also
                // receives viewAdapter.
                storageTask = this;
                if (!verifyStoragePermissions()) return; //  パーミッション確認（許可後に再実行）
                showWaitDialog(R.string.msg_restore_executing);
                clsOrientationUtil ou = new clsOrientationUtil(MainActivity.this);
                (new DataRestoreAsyncLoader(MainActivity.this, helper, viewAdapter, pdialog, ou)).execute(isSdCardMounted() ?
                        getSdAppPath() + File.separator : "");
            }
        });
        //  キャンセルボタン
        final String negative = getResources().getString(R.string.btn_restore_negative);
        builder.setNegativeButton(negative, null);
        builder.show();
    }

    // DROPBOXバックアップ
    private void dropboxBackupData() {
        // The cloud backup and restore screens report under their own codes; onActivityResult acts
        // only on a cancelled restore.
        Intent intentDropboxBackup = new Intent(this, DropboxBackupActivity.class);
        startActivityForResult(intentDropboxBackup, REQUEST_DROPBOX_BACKUP);
    }
    // DROPBOX復元
    private void dropboxRestoreData() {
        Intent intentDropboxRestore = new Intent(this, DropboxRestoreActivity.class);
        startActivityForResult(intentDropboxRestore, REQUEST_DROPBOX_RESTORE);
    }
    //  検索(システム)
    @Override
    public void sysSearch() {
        Intent intentSysSearch = new Intent(this, SysSearchActivity.class);
        startActivityForResult(intentSysSearch, REQUEST_SYS_SEARCH);
    }
    //  並び順
    @Override
    public void selectSortOption() {
        Intent intentSelectSort = new Intent(this, SortOptionActivity.class);
        intentSelectSort.putExtra("id", -1L);
        startActivityForResult(intentSelectSort, REQUEST_SORT_OPTION);
    }
    //  janコードから検索
    @Override
    public void jancodeSearch() {
        Intent intent = new Intent(this, JancodeSearchActivity.class);
        intent.putExtra("parent_id", viewAdapter.getParentId());
        // Calling canFolderSearch here can also advance the stored allowance state, so opening
        // this screen counts as a check.
        intent.putExtra("can_folder_search",canFolderSearch());
        startActivityForResult(intent, REQUEST_JANCODE_SEARCH);
    }

    // 検索(kobo)
    @Override
    public void  koboSearch() {
        Intent intentKoboSearch = new Intent(this, KoboSearchActivity.class);
        intentKoboSearch.putExtra("parent_id", viewAdapter.getParentId());
        startActivityForResult(intentKoboSearch, REQUEST_KOBO_SEARCH);
    }
    // 検索(かんたん検索)
    @Override
    public void  simpleNewSearch() {
        Intent intentSimpleNewSearch = new Intent(this, SimpleNewSearchActivity.class);
        intentSimpleNewSearch.putExtra("parent_id", viewAdapter.getParentId());
        intentSimpleNewSearch.putExtra("can_folder_search",canFolderSearch());
        startActivityForResult(intentSimpleNewSearch, REQUEST_SIMPLE_NEW_SEARCH);
    }
    //  検索(Web)
    @Override
    public void webSearch() {
        Intent intentSearchWeb = new Intent(this, WebSearchActivity.class);
        intentSearchWeb.putExtra("parent_id", viewAdapter.getParentId());
        intentSearchWeb.putExtra("can_folder_search",canFolderSearch());
        startActivityForResult(intentSearchWeb, REQUEST_WEB_SEARCH);
    }

    /**
     * Opens the web search prefilled with author and title; detailItemListener passes an empty
     * title for the author-only search.
     */
    public void webSearchAuthor(String author, String title) {
        Intent intentSearchWeb = new Intent(this, WebSearchActivity.class);
        intentSearchWeb.putExtra("parent_id", viewAdapter.getParentId());
        intentSearchWeb.putExtra("author_name", author);
        intentSearchWeb.putExtra("title", title);
        intentSearchWeb.putExtra("can_folder_search",canFolderSearch());
        startActivityForResult(intentSearchWeb, REQUEST_WEB_SEARCH);
    }

    //  購入情報管理
    @Override
    public void  purchasingMng() {
        Intent intentMngPurchasing = new Intent(this, MngPurchasingActivity.class);
        startActivityForResult(intentMngPurchasing, REQUEST_MNG_PURCHASING);
    }
    //  読書状態管理
    @Override
    public void  readingMng() {
        Intent intentMngReading = new Intent(this, MngReadingActivity.class);
        startActivityForResult(intentMngReading, REQUEST_MNG_READING);
    }
    // お問い合わせ
    @Override
    public void showFaq() {
        Intent intentFaq = new Intent(this, FaqActivity.class);
        startActivity(intentFaq);
    }

    //  無料プレミアム
    @Override
    public void showFreePremium() {
        Intent intentFreePremium = new Intent(this, PremiumActivity.class);
        startActivity(intentFreePremium);
    }

    // フォルダ詳細ボタン
    public void detailOnClickHandler(View v) {
        // The row's Element travels in the view tag; targetElement keeps it for detailItemListener
        // and for the rename and delete dialogs, which read it after this dialog closes.
        targetElement = (Element) v.getTag();

        // 操作選択ダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(targetElement.getName());

        ArrayList<String> alistItems = new ArrayList<String>();
        alistItems.add(getResources().getString(R.string.booklist_longclick_change));
        alistItems.add(getResources().getString(R.string.booklist_longclick_delete));
        alistItems.add(getResources().getString(R.string.booklist_longclick_cut));
        // The four extra rows appear only for books with a non-blank author or title, so indexes 3
        // to 6 exist only then.
        if (targetElement.getType() == Element.TYPE_BOOK) {
            String author = targetElement.getBook().author.trim();
            String title = targetElement.getName().trim();
            if (!author.isEmpty() || !title.isEmpty()) {
                alistItems.add(getResources().getString(R.string.booklist_longclick_create_author_folder));
                alistItems.add(getResources().getString(R.string.booklist_longclick_create_title_folder));
                alistItems.add(getResources().getString(R.string.booklist_longclick_search_author));
                alistItems.add(getResources().getString(R.string.booklist_longclick_search_author_series));
            }
        }
        String items[] = alistItems.toArray(new String[]{});
        builder.setItems(items, detailItemListener);

        // ダイアログの作成
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // ダイアログの表示
        alertDialog.show();
    }

    /**
     * Rows are handled by position, so row 0 renames a folder but edits a book and row 1 deletes
     * either; the type checks on rows 3 to 6 guard the book-only accessors.
     */
    DialogInterface.OnClickListener detailItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    if (targetElement.getType() == Element.TYPE_FOLDER) {
                        changeFolderName();
                    } else {
                        editBookData(targetElement);
                    }
                    break;
                case 1:
                    if (targetElement.getType() == Element.TYPE_FOLDER) {
                        deleteFolder();
                    } else {
                        deleteBook(targetElement.getId());
                    }
                    break;
                case 2: // 切り取り
                    // pushElement returns how many items were cut; a positive count reveals the
                    // paste button and reports the count.
                    int ret = viewAdapter.pushElement(targetElement);
                    if (ret > 0) {
                        (viewAdapter.getActivity().findViewById(R.id.btn_u_paste)).setVisibility(View.VISIBLE);
                        String message = ret + " " + getResources().getString(R.string.msg_pop_cut_count);
                        Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                // The new folder is named after the author, and createFolder then moves this book
                // into it.
                case 3: // 作者名でフォルダ作成
                    if (targetElement.getType() == Element.TYPE_BOOK) {
                        String folderName = targetElement.getBook().author;
                        createFolder(folderName, targetElement.getId());
                    }
                    break;
                case 4: // タイトル名でフォルダ作成
                    if (targetElement.getType() == Element.TYPE_BOOK) {
                        String folderName =  targetElement.getName();
                        createFolder(folderName, targetElement.getId());
                    }
                    break;
                case 5: // 作者で検索
                    if (targetElement.getType() == Element.TYPE_BOOK) {
                        String author = targetElement.getBook().author;
                        webSearchAuthor(author, "");
                    }
                    break;
                case 6: // 作者とタイトルで検索
                    if (targetElement.getType() == Element.TYPE_BOOK) {
                        String author = targetElement.getBook().author;
                        String title =  targetElement.getName();
                        webSearchAuthor(author, title);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the title of the already-registered book with update, delete and ignore options;
     * existId has to be set before this is called because the listener reads it.
     */
    public void bookExistOnClickHandler(long id) {
        final String msg = "[" + viewAdapter.helper.tblBook.getBookName(id) + "]\n"
                + getResources().getString(R.string.msg_book_exist);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);

        ArrayList<String> alistItems = new ArrayList<String>();
        alistItems.add(getResources().getString(R.string.book_exist_update));
        alistItems.add(getResources().getString(R.string.book_exist_delete));
        alistItems.add(getResources().getString(R.string.book_exist_ignore));
        String items[] = alistItems.toArray(new String[]{});
        builder.setItems(items, bookExistItemListener);

        // ダイアログの作成
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // ダイアログの表示
        alertDialog.show();
    }
    DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Update reloads the book as an Element and opens the editor; a null load does
                    // nothing.
                    Element book = new ElementBook(helper).loadBookElement(Long.valueOf(existId));
                    if (book != null) editBookData(book);
                    break;
                case 1:
                    deleteBook(existId);
                    break;
                case 2:
                    // Ignore restarts scanning only in repeat mode "0"; the case then falls into
                    // default, which does nothing.
                    if (sp.getString("barcode_repeat_mode", "").equals("0")) readBarcode();
                default:
                    break;
            }
        }
    };

    // フォルダ名変更ダイアログ
    // 入力項目→名前
    private void changeFolderName() {
        // Prefills the current folder name; blank or whitespace-only input is ignored on confirm.
        final EditText editText = new EditText(MainActivity.this);
        long folder_id = targetElement.getId();
        editText.setText(viewAdapter.helper.tblFolder.getFolderName(folder_id));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_folder_namechange));
        builder.setMessage(getResources().getString(R.string.msg_folder_namechange));
        builder.setView(editText);
        builder.setPositiveButton(getResources().getString(R.string.btn_folder_namechange_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String intxt = editText.getText().toString();
                if(intxt.trim().length() > 0) {
                    long folder_id = targetElement.getId();
                    ContentValues values = new ContentValues();
                    values.put("name", intxt);
                    // The where clause is built from the folder id; a result of 0 or more renames
                    // the Element in place and redraws without a reload.
                    long line = viewAdapter.updateFolderData( "_id=" + folder_id, values);
                    if (line >= 0) {
                        targetElement.setName(intxt);   // リスト更新
                        viewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_folder_namechange_cancel), null);
        builder.show();
    }

    private void deleteFolder() {
        long folder_id = targetElement.getId();
        String folder_name = viewAdapter.helper.tblFolder.getFolderName(folder_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_folder_delete));
        builder.setIcon(R.mipmap.caution);
        builder.setMessage("[" + folder_name + "] " + getResources().getString(R.string.msg_folder_delete_1) + "\n\n"
                + getResources().getString(R.string.msg_folder_delete_2) + "\n"
                + getResources().getString(R.string.msg_folder_delete_3)
        );
        builder.setPositiveButton(getResources().getString(R.string.btn_folder_delete_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long folder_id = targetElement.getId();
                viewAdapter.helper.tblFolder.deleteFolderData(folder_id);
                viewAdapter.reloadFolder();  // 削除時は FolderやBook追加時とは違う。散開したBookデータを取り直さないとだめ
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_folder_delete_cancel), null);
        builder.show();
    }

    private void deleteBook(long id) {
        deleteId = id;
        String book_name = viewAdapter.helper.tblBook.getBookName(id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_book_delete));
        builder.setIcon(R.mipmap.caution);
        builder.setMessage("["
                + book_name + "] " + getResources().getString(R.string.msg_book_delete_1) + "\n"
                + getResources().getString(R.string.msg_book_delete_2));
        builder.setPositiveButton(getResources().getString(R.string.btn_book_delete_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewAdapter.helper.tblBook.deleteBook(deleteId);
                viewAdapter.reloadFolder();  // 削除時は移動やBook追加時とは違う。散開したBookデータを取り直さないとだめ
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_book_delete_cancel), null);
        builder.show();
    }

    private void createFolder(String stxt, long e_id) {
        final MainActivity activity = viewAdapter.getActivity();
        final EditText editText = new EditText(activity);
        editText.setText(stxt);
        // The book id rides in the EditText tag so the click handler can read it back.
        editText.setTag(e_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_folder_create);
        builder.setMessage(R.string.msg_folder_create);
        builder.setView(editText);
        builder.setPositiveButton(R.string.btn_folder_create_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String str = editText.getText().toString();
                if(str.trim().length() > 0) {
                    long parent_id = viewAdapter.getParentId();
                    // The folder is created inside the open folder; a negative id means failure
                    // and nothing else happens. Otherwise the book is moved into it, and the list
                    // reloads whether or not the move succeeded.
                    long folder_id = viewAdapter.helper.tblFolder.createFolder(parent_id, str);
                    if (folder_id >= 0) {
                        long book_id = (Long) editText.getTag();
                        if (viewAdapter.helper.tblBook.changeParent(book_id, folder_id)) {
                            String message = activity.getResources().getString(R.string.msg_folder_create_move_book);
                            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        viewAdapter.reloadFolder();   // 登録時は移動やBook追加時とは違う。散開したBookデータを取り直さないとだめ
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_folder_create_cancel, null);
        builder.show();
    }

    // エラーダイアログ
    private void showBarcodeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lbl_barcode_title));
        builder.setIcon(R.mipmap.caution);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.alert_barcode_error, null, false);

        // 「OK」ボタンクリック処理
        builder.setPositiveButton(getResources().getString(R.string.btn_barcode_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In repeat mode "0" acknowledging the error reopens the scanner; otherwise the
                // scan loop ends here.
                if (sp.getString("barcode_repeat_mode", "").equals("0")) readBarcode();
            }
        });
        // ダイアログの設定
        builder.setView(layout); //setViewにてビューを設定します。

        // ダイアログの作成
        AlertDialog dialog = builder.create();
        // ダイアログの表示
        dialog.show();
    }

    /**
     * With ini_value_bdate "0", the default written by setPreferenceDefault, new books get today's
     * date; any other value leaves it blank.
     */
    private String getIniBuyDate(){
        String res = "";
        if (sp.getString("ini_value_bdate","0").equals("0")) {
            res = getToday();
        }
        return res;
    }
    /**
     * Unlike the buy date, the read date is blank by default because setPreferenceDefault writes
     * "1"; only "0" stamps today's date.
     */
    private String getIniReadedDate(){
        String res = "";
        if (sp.getString("ini_value_rdate","1").equals("0")) {
            res = getToday();
        }
        return res;
    }
    private String getToday(){
        String res = "";
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence the + 1.
        res = createDateString(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        return res;
    }
    /**
     * Builds yyyy/MM/dd with zero padding, so month 3 and day 9 become 03 and 09; convertDateToInt
     * relies on this fixed width when it strips the slashes.
     */
    private String createDateString(int y, int m, int d){
        String res = "";
        res += String.format(Locale.JAPAN, "%1$04d" , y) +"/";
        res += String.format(Locale.JAPAN, "%1$02d" , m) +"/";
        res += String.format(Locale.JAPAN, "%1$02d" , d);
        return res;
    }
    private void createAboutApp() {
        final String pck = getPackageName();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.about_app, null, false);
        //  登録件数の反映
        ((TextView)layout.findViewById(R.id.itemCount)).setText(createMessageCountAllBooks());
        StringBuilder str = new StringBuilder();
        String new_function = getResources().getString(R.string.msg_new_function_detail);
        str.append(getResources().getString(R.string.msg_about_ver));         //  バージョン
        str.append(getVersionName(this));
        str.append("    ");
        str.append(getResources().getString(R.string.copyright));             //  著作権
        // The new-features block is appended only when the detail string is non-empty.
        if (!new_function.equals("")) {
            str.append("\n\n");
            str.append(getResources().getString(R.string.msg_new_function_ver));
            str.append("\n");
            str.append(getResources().getString(R.string.msg_new_function_detail));
        }
        ((TextView) layout.findViewById(R.id.txtNewFunction)).setText(str.toString());
        String new_alert = getResources().getString(R.string.msg_new_function_alert);
        ((TextView) layout.findViewById(R.id.txtNewAlert)).setText(new_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_about_ok), null);
        final String evaluateLabel = getResources().getString(R.string.msg_about_evaluate);
        builder.setNegativeButton(evaluateLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(in);
            }
        });
        builder.show();
    }

    //  登録件数の反映ラベル
    private String createMessageCountAllBooks(){
        // Refreshes the cached total_count as a side effect, so later allowance and review checks
        // see the current number.
        total_count = helper.tblBook.getBookTotalCount();
        return getResources().getString(R.string.msg_about_book_count) + " " + total_count.toString() + getResources().getString(R.string.msg_list_book_tani);
    }

    private void createNewFunction() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout;

        layout = inflater.inflate(R.layout.new_function, null, false);

        String new_desc = "";

        new_desc = getResources().getString(R.string.msg_about_ver)         //  バージョン
                + getVersionName(this);
        String new_function = getResources().getString(R.string.msg_new_function_detail);
        // Same rule as the about dialog: the version-up lines appear only when the detail string
        // is non-empty.
        if (!new_function.equals("")) {
            new_desc +="\n\n" + getResources().getString(R.string.msg_new_function_vup);
            new_desc +="\n"+ getResources().getString(R.string.msg_new_function_ver);
            new_desc +="\n"+ getResources().getString(R.string.msg_new_function_detail);
        }

        ((TextView) layout.findViewById(R.id.txtNewFunction)).setText(new_desc);
        String new_alert = getResources().getString(R.string.msg_new_function_alert);
        ((TextView) layout.findViewById(R.id.txtNewAlert)).setText(new_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_new_function_ok), null);
        builder.show();
    }

    /**
     * Returns an empty string when the package lookup fails, after printing the stack trace.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionName;
    }

    /*
     登録件数に応じて評価のお願いを表示する
   */
    private  boolean showEveluatePlease(){
        // Returns true when the prompt was shown, which initEtc uses to skip the interstitial.
        // Before the first prompt, each launch with at least EVALUATE_BOOK books raises the stored
        // count; at EVALUATE_RUN it is replaced by EVALUATE_END and the current count saved.
        int count = sp.getInt(PREF_EVALUATE_SHOW,0);
        if (count == EVALUATE_END) {
            // After the first prompt another appears only when the count enters a new block of
            // EVALUATE_NEXT: with 480 saved and 501 now, 480/500 = 0 is below 500/500 = 1, so it
            // shows and 501 is stored; at 1000 books 501/500 = 1 equals 999/500 = 1, so it waits
            // until 1001.
            int next_count = sp.getInt(PREF_EVALUATE_NEXT,0);
            //  前回と同じ500冊単位なら表示しない
            if (next_count/EVALUATE_NEXT >= (total_count-1)/EVALUATE_NEXT) return  false;
            else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREF_EVALUATE_NEXT,total_count);
                editor.apply();
            }
        } else {
            if (total_count >= EVALUATE_BOOK) {
                count++;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREF_EVALUATE_SHOW, count);
                editor.apply();
            }
            if (count < EVALUATE_RUN) return false;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(PREF_EVALUATE_SHOW, EVALUATE_END);
            editor.putInt(PREF_EVALUATE_NEXT,total_count);
            editor.apply();
        }

        final String pck = getPackageName();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.evaluate_please, null, false);
        TextView itemCount = layout.findViewById(R.id.itemCount);
        //  500冊以上なら500冊単位に切り捨てた登録件数を表示
        if (total_count>=EVALUATE_NEXT) {
            // Integer division rounds down to the block, so 1234 books display as 1000.
            int mod_count = total_count/EVALUATE_NEXT*EVALUATE_NEXT;
            itemCount.setText(getResources().getString(R.string.msg_evaluate_count_prev)
                    + String.valueOf(mod_count)
                    + " " + getResources().getString(R.string.msg_list_book_tani)
                    + getResources().getString(R.string.msg_evaluate_count_after )
                    + "\n"
            );
            itemCount.setVisibility(View.VISIBLE);
        } else {
            itemCount.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_evaluate_ok), null);
        final String evaluateLabel = getResources().getString(R.string.msg_evaluate_evaluate);
        builder.setNegativeButton(evaluateLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(in);
            }
        });
        builder.show();
        return true;
    }

    //  sdCard有無判定
    private boolean isSdCardMounted(){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when external storage is not mounted. Above API 29 the app-specific
     * external directory is used; otherwise ini_value_backup_folder picks a folder under the
     * storage root.
     */
    private String getSdAppPath() {
        if (!isSdCardMounted()) return "";

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
            return getApplicationContext().getExternalFilesDir(null).toString();
        } else {
            String ret = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            switch (sp.getString("ini_value_backup_folder", "0")) {
                case "1":
                    String pck_name = getApplicationContext().getPackageName();
                    // Case "1" turns the last dot of the package name into a path separator, so
                    // a.b.c becomes a.b/c and the folder nests one level; case "2" uses the
                    // app-specific directory, and the default is the full package name under the
                    // root.
                    String[] pcks = pck_name.split("\\."); // ドットは正規表現なのでエスケープする
                    if (pcks.length != 0) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < pcks.length - 1; i++) {
                            sb.append(pcks[i]);
                            if (i < pcks.length - 2) sb.append(".");
                        }
                        pck_name = sb.toString() + "/" + pcks[pcks.length - 1];
                    }
                    ret += pck_name;
                    break;
                case "2":
                    ret = getExternalFilesDir(null).toString();
                    break;
                default:
                    ret += getApplicationContext().getPackageName();
                    break;
            }
            return ret;
        }
    }

    /**
     * The dialog is built once and reused, so only message, progress and maximum are set on each
     * call; the user cannot cancel it.
     */
    private void showWaitDialog(int msgid) {
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  // 進捗率を表示するため横棒スタイル
            pdialog.setCancelable(false); // キャンセル不可
        }
        pdialog.setMessage(getResources().getString(msgid));
        pdialog.incrementProgressBy(0);
        pdialog.setMax(100);
        pdialog.show();
    }

    //  選択モーダル表示の判定
    private boolean canFolderSearch() {
        // Decides whether a scan asks for a target folder. Besides answering, it advances the
        // stored allowance state: a first pass with count 0, or an allowance that just ran out,
        // writes SEARCH_FOLDER_NEXT_STOP yet returns false for that call.
        if (!sp.getString("folder_search_mode", "").equals("1")) return false;  // [フォルダ同定して登録」の設定がＮＯならＯＦＦ！
        if (mIsNoAdv || premium_point > 0) return true;                         // こいつらはフリーだってば！
        //  この先は無料ユーザの限定条件
        if (total_count <= SEARCH_FOLDER_MAX_COUNT) return true;                // 登録件数が少ないので制限しない
        // Worked example: started at 120 books, with 150 books 150 - 120 = 30 is within
        // SEARCH_FOLDER_ADD_COUNT and allowed; at 151 the difference is 31, so the state moves to
        // SEARCH_FOLDER_NEXT_STOP. SEARCH_FOLDER_COMPLETE_STOP and other negative values reach the
        // final false unchanged.
        int count = sp.getInt("ini_value_folder_search_count",0);
        if (count == SEARCH_FOLDER_NEXT_STOP) return true;                      // 追加フリー分は、ここを閉じるまで無制限
        else if (count == 0){
            //  第一回の起動時
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_folder_search_count",SEARCH_FOLDER_NEXT_STOP);
            ed.apply();
        } else if (count > 0) {
            //  追加フリーのカウント中(1以上)→追加件数内ならOK
            if (total_count - count <= SEARCH_FOLDER_ADD_COUNT) return true;
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_folder_search_count",SEARCH_FOLDER_NEXT_STOP);
            ed.apply();
        }
        return false;
    }

    //  フォルダ読み取りで「登録終わっているならば終わったよ。」とユーザに知らせる
    private  void checkSearchFolderEnd() {
        // Calls canFolderSearch only for its state update, then turns SEARCH_FOLDER_NEXT_STOP into
        // SEARCH_FOLDER_COMPLETE_STOP, showing the end dialog when folder search is switched on.
        // It runs at startup, after a new book save, after a cancelled scan and after web or
        // JAN-code searches returning 1.
        if (mIsNoAdv || premium_point > 0) return;                              // こいつらはフリーだってば！
        canFolderSearch();  // 判定によるカウント更新のみ利用
        int count = sp.getInt("ini_value_folder_search_count",0);
        if (count == SEARCH_FOLDER_NEXT_STOP) {
            if (sp.getString("folder_search_mode", "").equals("1") && !mIsNoAdv) { // [フォルダ同定して登録」の設定がＮＯならＯＦＦ！
                showMsgEndOfFolderSearch();
            }
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_folder_search_count", SEARCH_FOLDER_COMPLETE_STOP);
            ed.apply();
        }
    }

    //  無料ユーザはこのタイミング
    private  void showMsgStartOfFolderSearch(){
        // Users without ads or with points never meet the limit, so the intro is skipped for them.
        if (mIsNoAdv || premium_point > 0) return;
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.view_dialog_img, null, false);
        ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.img_folder_search_start);

        alertDlg.setPositiveButton(
                getResources().getString(R.string.msg_folder_search_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        alertDlg.setView(layout);
        alertDlg.show();
    }

    //  無料ユーザはこのタイミング
    private void showMsgEndOfFolderSearch() {
        // The negative button leads to the free premium screen.
        if (mIsNoAdv || premium_point > 0) return;
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.view_dialog_img, null, false);
        ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.img_folder_search_end);

        alertDlg.setPositiveButton(
                getResources().getString(R.string.msg_folder_search_ok),
                new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
        });
        alertDlg.setNegativeButton(
                getResources().getString(R.string.msg_folder_search_free_point),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showFreePremium();
                    }
                }
        );
        alertDlg.setView(layout);
        alertDlg.show();
    }

    /**
     * Points unlock the background colour for good: the first check with positive points writes
     * ini_value_premium_backcolor 1, so the colour stays free after the points run out.
     */
    private boolean canFreeBackcolor(){
        if (mIsNoAdv) return true;
        int value_premium_back = sp.getInt("ini_value_premium_backcolor",0);
        if (value_premium_back > 0) return true;
        if (premium_point>0) {
            //  ポイントでの場合完了条件ポイント使用なので、ここでポイントを設定
            if (value_premium_back <= 0) {
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("ini_value_premium_backcolor", 1);
                ed.apply();
            }
            return true;
        }
        return false;
    }

    public void changeColor(String color_name) {
        //  color.xmlとdrawableを切り替えることで色と背景の切り替えを行う

        clsColor cc = new clsColor();
        // Looks up the colour set by name from clsColor and applies it to the main containers, the
        // list divider, the four toggle buttons and the folder path buttons, then passes the name
        // to the adapter.
        clsColorData color_data = cc.getColorData(color_name);

        Resources res = getResources();
        int color_back = res.getColor(color_data.main_back);
        ((RelativeLayout)findViewById(R.id.container_main)).setBackgroundColor(color_back);
        ((LinearLayout)findViewById(R.id.mainview)).setBackgroundColor(color_back);

        int color_list = res.getColor(color_data.list_back);
        ((RelativeLayout)findViewById(R.id.list_back_main)).setBackgroundColor(color_list);

        ColorDrawable cd = new ColorDrawable(res.getColor(color_data.list_div));
        ListView bookView = findViewById(R.id.folderView);
        bookView.setDivider(cd);
        final float listLine = 1;   //  線の幅
        // The divider is 1 dp converted to pixels and truncated to int.
        bookView.setDividerHeight((int)(cc.convertDpToPixel(listLine, getApplicationContext())));

        int[] ids = {
                R.id.tgl_folder_move, R.id.tgl_book_save, R.id.tgl_book_search, R.id.tgl_etc
        };
        for (int id : ids) {
            ((ToggleButton)findViewById(id)).setBackgroundResource(color_data.btn_drawable);
            ((ToggleButton)findViewById(id)).setTextColor(res.getColor(color_data.btn_text));
        }

        //  フォルダパスのボタンの背景と文字色を切り替える
        LinearLayout ll = findViewById(R.id.buttons_folder_path);
        // Only LinearLayout children count as path entries, each holding its Button as child 0.
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (ll.getChildAt(i) instanceof LinearLayout) {
                Button btn = (Button) ((LinearLayout) ll.getChildAt(i)).getChildAt(0);
                btn.setBackgroundResource(color_data.btn_folder_drawable);
                btn.setTextColor(res.getColor(color_data.btn_folder_text));
            }
        }

        viewAdapter.setColorName(color_name);
    }

    //  ADVIEWの表示(条件＋リクエスト)
    private void showAdv() {
        // Loads an interstitial only for users with ads, once the counter is above ADV_SHOW_COUNT
        // and a freshly queried book count is at least ADV_MIN_COUNT.
        if (mIsNoAdv || premium_point > 0) return;
        String key = getResources().getString(R.string.advPrefereceKey);
        int count = sp.getInt(key,0);
        if (count > ADV_SHOW_COUNT) {
            if (helper.tblBook.getBookTotalCount() >= ADV_MIN_COUNT) {
                createAdv();
            }
        }
    }
    private void addAdvCounter(){
        addAdvCounter(ADV_INC_SAVE);
    }
    /**
     * Adds to the stored counter unless ads are off; onResume uses this overload with
     * ADV_INC_VIEW.
     */
    private void addAdvCounter(int count){
        if (mIsNoAdv || premium_point > 0) return;
        String key = getResources().getString(R.string.advPrefereceKey);
        count += sp.getInt(key,0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key,count);
        editor.apply();
    }

    /**
     * Called when an interstitial is actually shown, so a failed load leaves the counter high and
     * the next check tries again.
     */
    private void clearAdvCounter(){
        String key = getResources().getString(R.string.advPrefereceKey);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key,0);
        editor.apply();
    }

    private InterstitialAd interstitialAd = null;
    private void createAdv(){
        if (mIsNoAdv || premium_point > 0) return;

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                clearAdvCounter();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                interstitialAd = null;
            }
        };

        // The ad is shown as soon as it loads, and a load failure is ignored; the reference is
        // dropped when the ad is dismissed.
        InterstitialAd.load(
                this,
                getString(R.string.admob_interstitial_unit_id),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                        interstitialAd.show(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                }
        );
    }

    private  AdView mAdView;
    /**
     * For no-ad users the container is emptied and hidden; otherwise a banner is created only
     * while the container is empty, so repeated calls from onResume and checkPremiumPoint do not
     * stack banners.
     */
    private void setVisibleAdv() {
        LinearLayout fl = findViewById(R.id.lay_adv);
        if (mIsNoAdv || premium_point > 0) {
            if (fl.getChildCount() > 0) fl.removeAllViews();
            if (fl.getVisibility() != View.GONE) fl.setVisibility(View.GONE);
        } else if (fl.getChildCount() == 0) {
            fl.removeAllViews();
            mAdView = new AdView(this);
            String adUnitId = getResources().getString(R.string.admob_unit_id);
            mAdView.setAdUnitId(adUnitId);
            mAdView.setAdSize(getAdSize());
            fl.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if (fl.getVisibility() != View.VISIBLE) fl.setVisibility(View.VISIBLE);
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the window width to dp for the adaptive banner, for example 1080 pixels at
        // density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        // For an adaptive banner
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reloads the no-ad flag and the points, charges one point per full six hours since
     * ini_value_premium_time, and ends in setVisibleAdv on every path.
     */
    private void checkPremiumPoint() {
        mIsNoAdv = (sp.getInt("ini_value_kakin_no_adv",-1) > 0);
        if (mIsNoAdv) {
            setVisibleAdv();
            return;
        }
        //  残りポイントの取得
        premium_point = sp.getInt("ini_value_premium_point",0);

        //  ポイントなしは広告表示
        if (premium_point <= 0) {
            setVisibleAdv();
            return;
        }
        //  ポイントをONにした日時を取得
        long pTime = sp.getLong("ini_value_premium_time",0);

        //  ポイントＯＮ日時マーカは、（０ならＯＦＦ）広告表示
        if (pTime <= 0) {
            setVisibleAdv();
            return;
        }
        //  ポイント使用は四半日（6時間 = 21600000ミリ秒）単位
        //  四半日の切捨て値を計算
        int use_point = (int)Math.floor((System.currentTimeMillis() - pTime)/21600000L);
        if (use_point > 0) {
            if (premium_point >= use_point) {
                // The start time advances by whole periods only, so the leftover hour in that
                // example still counts toward the next point.
                premium_point -= use_point;

                //  小細工：時間切換え（秒単位以下を保持するためのもの
                pTime += use_point * 21600000L;
            } else {
                // Too few points to cover the elapsed time clears both points and start time, and
                // the alert below reports it.
                premium_point = 0;
                pTime = 0;
            }
            //  ポイント更新
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_premium_point", premium_point);
            ed.putLong("ini_value_premium_time", pTime);

            ed.apply();
            //  0になったらメッセージ
            if (use_point > 0 && premium_point <= 0) {
                alert(getResources().getString(R.string.msg_point_used));
            }
        }
        setVisibleAdv();
    }

    //  GoogleのInAppBilling機能使用
    private void checkKakin() {
        // Connects to Play Billing and queries purchases only after setup succeeds; pending
        // purchases are enabled, but only the PURCHASED state counts below.
        billingClient = BillingClient.newBuilder(this)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getKakinHistory();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    private void getKakinHistory() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchasesList) -> {
                    // The first purchased in-app item of any kind turns ads off; the product id is
                    // not checked.
                    for (Purchase purchase : purchasesList) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            setKakinBuy();
                            break;
                        }
                    }
                }
        );

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    private void setKakinBuy(){
        mIsNoAdv = true;
        // Writes 1 only when the stored flag is not already positive.
        if (sp.getInt("ini_value_kakin_no_adv",-1) <= 0) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("ini_value_kakin_no_adv", mIsNoAdv ? 1 : 0);
            ed.apply();
        }
    }

    private void alert(String msg) {
        String btn = getResources().getString(R.string.msg_ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton(btn, null);
        builder.create().show();
    }

    //  ストレージのパーミッション確認（要求中は false を返し、許可後に storageTask を実行）
    private boolean verifyStoragePermissions() {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // Above API 29 the backup folder is the app-specific one, which needs no permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && (writePermission != PackageManager.PERMISSION_GRANTED
                || readPermission != PackageManager.PERMISSION_GRANTED)
        ) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            // Returning false leaves the backup or restore pending in storageTask until the
            // permission result arrives; on API 30 and later this returns true without asking.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch(requestCode){
            case REQUEST_EXTERNAL_STORAGE:
                // Only the first result, read access, is checked; on grant the stored dialog
                // listener runs again with the positive button, repeating the permission check
                // before starting the task. A denial leaves it pending.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // 許可待ちのバックアップ／リストアを実行
                    if (storageTask != null) storageTask.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }else{
                    // 拒否時の追加処理なし
                }
                break;
        }
    }

    //  プロセスキル
    private void systemRestart() {
        // Schedules a relaunch of this activity 100 ms ahead through the alarm service, then ends
        // the process; the alarm has to be set first because nothing after System.exit runs.
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent restartIntent = PendingIntent.getActivity(
                this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        System.exit(0);
    }

    //  ヘルプ
    private void showTutorial(){
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }

    //  既にヘルプ表示済
    private void showInterHelp(int help_id){
        // InterHelpActivity receives the help id in the id extra.
        Intent intent = new Intent(this, InterHelpActivity.class);
        intent.putExtra("id", help_id);
        startActivity(intent);
    }
    /*
     * １日１回アクセス
     */
    private void showInterMessge(){
        // Asks the server at most once a day: today's date is saved before the request, so a
        // failed request is not retried until the next day. The previous check date goes along as
        // chkdate.
        String save_date = sp.getString(PREF_MSG_DATE_CHK,"");
        String today = getToday();
        if (convertDateToInt(save_date) < convertDateToInt(today)){
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(PREF_MSG_DATE_CHK,today);
            ed.apply();
            String url = getResources().getString(R.string.msg_url);
            url += "&chkdate=" + save_date;
            Bundle bundle = new Bundle();
            bundle.putString("url",url);
            if (manager.getLoader(LOADER_ID_MESSAGE) != null)
                manager.destroyLoader(LOADER_ID_MESSAGE);
            manager.initLoader(LOADER_ID_MESSAGE, bundle, this);
        }
    }

    /**
     * Removing the slashes turns yyyy/MM/dd into a number whose order matches the calendar; an
     * empty or unparsable string gives 0, so a missing saved date compares lower than any real
     * date.
     */
    private int convertDateToInt(String value_date) {
        String wkInt = value_date.replace("/","");
        int ret = 0;
        if (!wkInt.equals("")) {
            try{
                ret = Integer.parseInt(wkInt);
            }catch(Exception e){
            }
        }
        return ret;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {
    }

    /**
     * Converts ISBN-10 to ISBN-13: the 978 prefix plus the first nine digits, then a new check
     * digit, so the old check character, digit or X, is dropped. Anything but ten characters
     * yields an empty string, and a non-digit among the first nine throws.
     */
    private String convertIsbn10To13(String isbn10) {
        if (isbn10.length() != 10) return "";
        String isbn12 = "978" + isbn10.substring(0,9);
        int odd_sum = 0;
        int even_sum = 0;
        // Positions 0, 2, ..., 10 carry weight 1 and positions 1, 3, ..., 11 weight 3.
        for (int i = 0; i < 6 ; i++) {
            even_sum += Integer.parseInt(isbn12.substring(i * 2, i * 2 + 1));
            odd_sum += Integer.parseInt(isbn12.substring(i * 2 + 1, i * 2 + 2));
        }
        // Worked example: 0306406152 gives 978030640615; the weight-1 digits sum to 27 and the
        // weight-3 digits to 22, so 22 * 3 + 27 = 93 and (10 - 3) % 10 = 7, yielding
        // 9780306406157. The outer % 10 turns a remainder of 0 into check digit 0 rather than 10.
        String isbn13 = isbn12 + String.valueOf((10 - (odd_sum * 3 + even_sum) % 10) % 10);
        return isbn13;
    }

    public void onClickRadioBase(View view) {
        return;
    }
}
