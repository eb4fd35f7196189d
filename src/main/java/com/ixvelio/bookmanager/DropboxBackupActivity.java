/*
 * Screen that links the app to a Dropbox account and starts a backup. onCreate loads a saved token
 * through clsDropboxUtl and loads a local HTML page into a WebView. After the page finishes
 * loading and on every resume, the token state sets the button label and is pushed into the page
 * through JavaScript calls. Pressing start checks the network: no connection shows a toast, no
 * token starts OAuth, a non-Wi-Fi connection asks for confirmation first, and otherwise a progress
 * dialog is shown while DropboxBackupAsyncLoader runs.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dropbox.core.android.Auth;

import org.json.JSONObject;

/**
 * クラウドバックアップ画面のクラス
 */
public class DropboxBackupActivity extends AppCompatActivity implements clsDropboxUtl.OnUserNameChangeListener {

    private WebView wView;
    private DbHelper helper = null;
    /**
     * Created on first use by showWaitDialog and handed to the loader, which shares this same
     * dialog instance.
     */
    private ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registers this activity so user name changes from clsDropboxUtl reach onUserNameChange,
        // which forwards them into the page.
        utl = new clsDropboxUtl(this);
        utl.setOnUserNameChangeListener(this);
        //保存されているアクセストークンの取得
        utl.init();

        helper = new DbHelper(this);

        initWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Dropbox連携アプリから戻ってきたときOAuth連携からトークンを受け取る
        getAccessToken();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 開始ボタン処理
     * トークンが存在すればバックアップ、なければ連携を開始
     * @param view
     */
    public void onClickStart(View view){
        // An empty network kind is treated as no connection; any kind other than "WIFI" goes
        // through the confirmation dialog before a backup starts.
        String netKind = utl.isInternetConnectEnabled();
        if(netKind.equals("")){
            Toast.makeText(this,getResources().getString(R.string.err_dropbox_connect),Toast.LENGTH_LONG).show();
        }else{
            if(utl.tokenExists()){
                //既に接続済み
                if(!netKind.equals("WIFI")){
                    checkAndStart();

                }else{
                    //バックアップを開始する
                    StartExec();
                }
            }else{
                cloudLogin();
            }
        }
    }
    /**
     * 閉じるボタン処理
     * @param view
     */
    public void onClickClose(View view){
        finish();
    }

    private clsDropboxUtl utl;
    /**
     * WebViewの初期化処理
     */
    private void initWebView(){

        wView = findViewById(R.id.web_page);
        WebSettings settings = wView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes JsInterface to page script as "webapi"; only its @JavascriptInterface method,
        // dropboxLogin, is callable from the page.
        wView.addJavascriptInterface(new JsInterface(),"webapi");
        wView.loadUrl("file:///android_asset/cloud_backup.html");
        // The page functions called by showLink and setAppName exist only once the HTML has
        // loaded, so those calls wait for onPageFinished.
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                showLink();

                setAppName();
            }
        });
    }

    /**
     * バックアップ処理を開始する
     */
    private void StartExec(){

        // The dialog is shown before the loader starts, and the loader receives that same
        // instance.
        showWaitDialog(R.string.msg_backup_executing);

        new DropboxBackupAsyncLoader(this, helper, pdialog
                                    , new clsOrientationUtil(this),utl
                                    ).execute("");
    }

    /**
     * Wi-Fi以外であればメッセージを表示する。
     * OKの場合はバックアップを開始する
     */
    private void  checkAndStart(){

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("");
        ad.setIcon(R.mipmap.caution);
        ad.setMessage(getResources().getString(R.string.msg_dropbox_not_wifi));
        ad.setPositiveButton(getResources().getString(R.string.btn_dropbox_not_wifi_ok),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        StartExec();
                    }
                }
        );
        // A null listener means Cancel only dismisses the dialog, and no backup starts.
        ad.setNegativeButton(getResources().getString(R.string.btn_dropbox_not_wifi_cancel),null);
        ad.show();
    }

    /**
     * Dropboxログイン処理
     */
    public void cloudLogin(){
        // The OAuth result returns through onResume, where getAccessToken picks up the token.
        Auth.startOAuth2Authentication(this, getResources().getString(R.string.dropbox_appkey));
    }

    /**
     * OAuth連携からアクセストークンを取得
     */
    private void getAccessToken(){
        // Non-null only right after the OAuth flow returns; otherwise the token already stored in
        // utl is kept.
        String accessToken = Auth.getOAuth2Token();
        if(accessToken != null){
            utl.setAccessToken(accessToken);
            utl.init();
        }
        //接続ボタンの表示、非表示を切り替える
        showLink();

    }
    /**
     * トークンの有無により、接続ボタンの表示を切り替える
     */
    private void showLink(){
        // Sends 1 when a token exists and 0 otherwise, which drives both the button label and the
        // page.
        if(utl.tokenExists()){
            setLinkVisible(1);
        }else{
            setLinkVisible(0);
        }
    }

    /**
     * 連携済なら1(連携済の場合表示しない)、なければ0をWebViewに通知する
     * @param sw
     */
    private void setLinkVisible(final int sw){
        // Posts to the UI thread because the Button and WebView may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String label;
                if(sw == 0) {label = getResources().getString(R.string.btn_dropbox_login);}
                else{label = getResources().getString(R.string.btn_dropbox_start);}
                Button btn = findViewById(R.id.btn_start);
                btn.setText(label);

                WebView wView = findViewById(R.id.web_page);
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append("setLinkVisible("+sw+");");
                wView.loadUrl(builder.toString());
            }
        });
    }

    public void setAppName(){
        String appName = getResources().getString(R.string.app_name);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wView = findViewById(R.id.web_page);
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                // Calls the page's setAppname with the app_name resource placed inside single
                // quotes.
                builder.append("setAppname('"+appName+"');");
                wView.loadUrl(builder.toString());
            }
        });
    }

    @Override
    public void onUserNameChange(final String email, final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wView = findViewById(R.id.web_page);
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                //JavaScriptの文字列リテラルとしてエスケープして渡す
                builder.append("setUser("+JSONObject.quote(email)+","+JSONObject.quote(name)+");");
                wView.loadUrl(builder.toString());
            }
        });
    }

    public class JsInterface {

        @JavascriptInterface
        public void dropboxLogin(){
            cloudLogin();
        }

        public void JsInterface(){}
    }

    /**
     * Reuses one non-cancelable dialog across runs, so the user cannot dismiss it during a backup;
     * each call resets the message and sets progress to 0 of 100.
     */
    private  void showWaitDialog(int id){
        if(pdialog == null){
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setCancelable(false);	//キャンセル不可
        }

        pdialog.setMessage(getResources().getString(id));
        pdialog.setProgress(0);
        pdialog.setMax(100);
        pdialog.show();

    }
}
