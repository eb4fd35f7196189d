/*
 * Restores data from Dropbox: an HTML page from the app assets shows the status and a login link,
 * and a native button starts the work. OAuth login is started from the button or from the page
 * through a JavaScript bridge. onResume then picks up the returned token, stores it in the Dropbox
 * helper and refreshes both the button label and the page. Pressing start checks connectivity,
 * asks for an extra confirmation on non-Wi-Fi connections and a second one before restoring, then
 * runs DropboxRestoreAsyncLoader with a progress dialog.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dropbox.core.android.Auth;

import org.json.JSONObject;

public class DropboxRestoreActivity extends AppCompatActivity implements clsDropboxUtl.OnUserNameChangeListener {


    private ProgressDialog pdialog;

    private WebView wView;                      // WebView

    private clsDropboxUtl utl;

    // DB関連
    private DbHelper helper = null;
    private Boolean result = false;
    private MainFolderViewAdapter viewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_restore);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        utl = new clsDropboxUtl(this);
        utl.setOnUserNameChangeListener(this);
        utl.init();

        // DBH生成
        helper = new DbHelper(this);

        initWebView();
    }

    // アクティビティ開始時呼び出し
    @Override
    protected void onStart() {
        super.onStart();
    }

    // アクティビティ終了時呼び出し
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume, including the return from the Dropbox login screen, so a token
        // obtained there is stored and the page is updated.
        getAccessToken();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    // アクティビティ破棄時呼び出し
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ロード開始ボタン
    public void onClickStart(View view) {
        // An empty string means there is no connection; any value other than "WIFI" adds a
        // confirmation before the restore confirmation.
        String connectResult = utl.isInternetConnectEnabled();
        if (connectResult.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.err_dropbox_connect), Toast.LENGTH_LONG).show();
        } else {
            if (utl.tokenExists()) {
                if (!connectResult.equals("WIFI")) {
                    checkWifiAndStart();
                } else {
                    checkClearAndStart();
                }
            } else {
                // Without a stored token, the button starts login instead of the restore, which
                // matches the label set in setLinkVisible.
                cloudLogin();
            }
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    private void initWebView() {

        wView = findViewById(R.id.web_page);

        // JavaScriptとの連携許可
        wView.getSettings().setJavaScriptEnabled(true);
        // Exposes dropboxLogin to page script as webapi.dropboxLogin().
        wView.addJavascriptInterface(new JsInterface(), "webapi");

        // WebViewの表示
        wView.loadUrl("file:///android_asset/cloud_restore.html");
        // 他のアプリを開かない
        wView.setWebViewClient(new WebViewClient() {
            // Called once the asset page has loaded, so its JavaScript functions exist when
            // setLinkVisible and setAppname are called.
            @Override
            public void onPageFinished(WebView view, String url) {
                // ページ読み込み終わった後の処理
                showLink();
                setAppName();
            }
        });
    }

    public class JsInterface {
        public void JsInterface() {
        }

        @JavascriptInterface
        public void dropboxLogin() {
            cloudLogin();
        }
    }

    // 処理開始
    private void StartExec() {

        showWaitDialog(R.string.msg_restore_executing);     // pdialog生成＆表示
        clsOrientationUtil clsOri = new clsOrientationUtil(this);
        // A new loader is built for each run, since an AsyncTask can be executed only once; the
        // shared dialog, helper and Dropbox utility are passed in.
        DropboxRestoreAsyncLoader async = new DropboxRestoreAsyncLoader(this, helper, pdialog, clsOri, utl);
        async.execute("");
        //  バックグランド処理へ

    }

    // 終了時処理
    public void setResult(Boolean _result) {

        result = _result;
        if (result) {
        }

    }

    private void checkWifiAndStart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setIcon(R.mipmap.caution);
        builder.setMessage(getResources().getString(R.string.msg_dropbox_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.btn_dropbox_not_wifi_ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkClearAndStart();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.btn_dropbox_not_wifi_cancel), null);
        builder.show();
    }

    private void checkClearAndStart() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setIcon(R.mipmap.caution);
        builder.setMessage(getResources().getString(R.string.msg_restore_verify));
        builder.setPositiveButton(getResources().getString(R.string.btn_dropbox_not_wifi_ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartExec();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.btn_dropbox_not_wifi_cancel), null);
        builder.show();

    }

    public void cloudLogin() {

        // Dropboxログイン
        Auth.startOAuth2Authentication(this, getResources().getString(R.string.dropbox_appkey));

    }

    private void getAccessToken() {

        // Returns null when no login has just completed, which leaves any stored token as it is.
        String accesstoken = Auth.getOAuth2Token();
        if (accesstoken != null) {
            utl.setAccessToken(accesstoken);
            // init is called again after the token changes.
            utl.init();
        }
        showLink();


    }

    private void showLink() {

        if (utl.tokenExists()) {
            setLinkVisible(1);
        } else {
            setLinkVisible(0);
        }
    }

    /**
     * sw is 0 without a token and 1 with one; the same value is passed to the page's
     * setLinkVisible function.
     */
    private void setLinkVisible(final int sw) {

        // Wrapped in runOnUiThread because the button and the WebView must be touched on the UI
        // thread, whatever thread calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                // 処理
                String btnLabel;

                if (sw == 0) {
                    btnLabel = getResources().getString(R.string.btn_dropbox_login);

                } else {
                    btnLabel = getResources().getString(R.string.btn_dropbox_start);
                }
                Button btnStart = findViewById(R.id.btn_start);
                btnStart.setText(btnLabel);
                WebView webView = findViewById(R.id.web_page);
                webView.loadUrl("javascript:setLinkVisible(" + sw + ");");

            }
        });
    }


    // アプリ名設定
    public void setAppName() {

        // The name is read before posting and inserted into a single-quoted JavaScript string for
        // the page's setAppname.
        final String appName = getResources().getString(R.string.app_name);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.web_page);
                webView.loadUrl("javascript:setAppname('" + appName + "');");
            }
        });
    }

    // ユーザ名設定
    @Override
    public void onUserNameChange(final String email, final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.web_page);
                // 値はJavaScriptの文字列リテラルとしてエスケープして渡す
                webView.loadUrl("javascript:setUser(" + JSONObject.quote(email) + "," + JSONObject.quote(name) + ");");
            }
        });
    }

    // プログレスバー表示
    private void showWaitDialog(int messageId) {

        // The dialog is created once and reused on later runs; its message, progress and maximum
        // are reset each time.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setCancelable(false); // ダイアログ表示時にキャンセル不可設定を追加
        }
        pdialog.setMessage(getResources().getString(messageId));
        pdialog.setProgress(0);
        pdialog.setMax(100);
        pdialog.show();

    }
}
