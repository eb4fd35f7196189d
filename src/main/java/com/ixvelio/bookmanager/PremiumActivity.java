/*
 * Lets the user remove ads through a Google Play in-app purchase or by sending a purchase key to a
 * server, and grants a one-time batch of premium points. onCreate reads the saved no-ads flag. If
 * the flag is not yet set, it connects the billing client, fetches the product details and enables
 * the buy button once they arrive. A successful acknowledged purchase and a server reply of "true"
 * both end in setKakinBuy, which stores the flag and switches the visible layout. Points and flags
 * live in the default SharedPreferences held in the static sp, which onCreate assigns before any
 * other method reads it.
 */
package com.ixvelio.bookmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation"})
public class PremiumActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<String>, PurchasesUpdatedListener,
        ConsumeResponseListener {
    // Preference keys for the point total, the time of its last change, and the no-ads flag, which
    // is 1 once bought and reads as -1 when absent.
    public final static String PREF_PREMIUM_POINT ="ini_value_premium_point";
    public final static String PREF_PREMIUM_TIME = "ini_value_premium_time";
    public final static String PREF_KAKIN_NO_ADV = "ini_value_kakin_no_adv";

    // Flag that updatePointsCount sets to 1 on the first positive point grant.
    public final static String PREF_FREE_BACKCOLOR ="ini_value_premium_backcolor";

    // Loader ID for the purchase key check; onCreateLoader builds a loader only for this value.
    private final int LOADER_ID_BUYKEY = 1;

    // Built once by showWaitDialog and reused. onLoadFinished dismisses it, so it must exist
    // before a loader result arrives.
    private ProgressDialog pdialog;
    // Static, so each new instance's onCreate replaces it.
    static SharedPreferences sp;
    // Becomes true when the stored no-ads flag is 1 or a purchase has just completed; it decides
    // which layout showView displays.
    private boolean mIsNoAdv = false;
    private LoaderManager manager = null;

    private BillingClient billingClient;
    private int premium_point;
    private static final int RC_REQUEST = 10001;
    // Filled by the product details query, which enables the buy button right after storing it;
    // buyPremiumTicket builds the purchase from it.
    ProductDetails productDetailInfo;

    // Created with the activity on the main thread, so runnables posted to it run on the UI
    // thread; setEnabledBuyButton relies on this.
    final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        manager = getLoaderManager();

        //ユーザ.カキン情報 読み込み処理
        int kakin_info_val = sp.getInt(PREF_KAKIN_NO_ADV, -1);
        // A stored 1 means ads are already removed, and the billing check is then skipped, leaving
        // billingClient null. An absent value (-1) or 0 starts the billing connection.
        mIsNoAdv = (kakin_info_val == 1)? true : false;
        if (kakin_info_val <= 0){
            checkKakin();
        }

        //プレミアムポイント 読み込み処理
        premium_point = sp.getInt(PREF_PREMIUM_POINT, 0);

        //画面の表示処理
        showView();

        //各種ボタンイベント設定
        int button_ids[] = {R.id.btn_premium_free_point, R.id.btn_premium_ticket_buy, R.id.btn_premium_purchase_key};
        // All three buttons share one listener class that dispatches on the view ID.
        for (int button_id : button_ids) {
            findViewById(button_id).setOnClickListener(new ButtonClickListener());
        }
    }

    @Override
    protected void onStart() {
        //GoogleAnalytics アクセス解析用
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        //GoogleAnalytics アクセス解析用
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the point count each time the screen returns to the foreground, from the field
        // rather than from preferences.
        showPointsCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingClient is only built when the stored flag was not 1, so it can be null here.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        ParchaseKeyHttpAsyncLoader loader = null;
        String url;
        switch(id) {
            case LOADER_ID_BUYKEY:
                // The URL comes from the bundle built by checkPremiumPurchaseKey, and forceLoad
                // starts the request right away; any other ID yields null.
                url = args.getString("url");
                loader = new ParchaseKeyHttpAsyncLoader(this, url);
                loader.forceLoad();
                break;
            default:
                return null;
        }
        return loader;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onLoadFinished(Loader<String> loader, String res) {
        // null is treated as a communication failure, the exact text "true" as an accepted key,
        // and anything else as a rejected key. The wait dialog is closed in every case.
        if (res == null){
            Toast.makeText(this, getResources().getString(R.string.err_premium_purchase_com), Toast.LENGTH_LONG).show();
        } else if (res.equals("true")){
            //課金処理
            setKakinBuy();
        } else {
            Toast.makeText(this, getResources().getString(R.string.err_premium_purchase_key), Toast.LENGTH_LONG).show();
        }
        pdialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    private void updatePointsCount(int points) {
        // Re-reads the stored total before adding, so the sum builds on preferences rather than
        // the field. For example, stored 10 plus 72 gives 82, saved together with the current
        // time.
        premium_point = sp.getInt(PREF_PREMIUM_POINT, 0);
        premium_point += points;
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(PREF_PREMIUM_POINT, premium_point);
        ed.putLong(PREF_PREMIUM_TIME, System.currentTimeMillis());

        //iniファイル[ランダム背景色使用]有効設定
        //取得したポイントが"0"より多い且つ[ランダム背景色使用]が未設定の場合
        if ((points > 0) && (sp.getInt(PREF_FREE_BACKCOLOR, 0) == 0)) {
            ed.putInt(PREF_FREE_BACKCOLOR, 1);
        }
        ed.apply();
    }

    private void showPointsCount() {
        // Runs on the UI thread so callers on other threads can use it; it shows the field, not
        // the stored value.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.point_amount)).setText(premium_point + "");
            }
        });
    }

    private void setUsedFreePoint() {
        //クリックされたら、以降、非表示に
        updatePointsCount(72);  //&& "フリーポイント使用フラグ"を有効にする
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("ini_value_premium_used_free_point", 1);
        edit.apply();
        showView();
        showPointsCount();
    }

    /**
     * 「広告有り」「広告なし」の表示処理
     */
    private void showView() {
        // Exactly one of the two layouts ends up visible. In the ads state, the free point row
        // shows only while the used flag is 0 or absent.
        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout lay_01 = (LinearLayout)findViewById(R.id.lay_01);  // 広告無し状態画面
                LinearLayout lay_free_point = (LinearLayout)findViewById(R.id.lay_02);	// 広告有り状態画面

                if (mIsNoAdv) {
                    lay_free_point.setVisibility(View.GONE);
                    lay_01.setVisibility(View.VISIBLE);
                } else {
                    lay_01.setVisibility(View.GONE);
                    lay_free_point.setVisibility(View.VISIBLE);

                    //「プレミアム使用済みフラグ」
                    int f = sp.getInt("ini_value_premium_used_free_point", 0);
                    ((LinearLayout)findViewById(R.id.lay_premium_free_point)).setVisibility(f == 0? View.VISIBLE: View.GONE);
                }
            }
        });
    }

    class ButtonClickListener implements View.OnClickListener {

        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_premium_free_point:
                    setUsedFreePoint();
                    break;
                case R.id.btn_premium_ticket_buy:
                    buyPremiumTicket();
                    break;
                case R.id.btn_premium_purchase_key:
                    //キーボードを閉じる
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String key = ((EditText)findViewById(R.id.txt_premium_purchase_key)).getText().toString();
                    // An empty key is rejected locally with a short toast, and no request is made.
                    if (key.length() == 0) {
                        Toast.makeText(PremiumActivity.this, getResources().getString(R.string.err_premium_purchase_key), Toast.LENGTH_SHORT).show();
                    } else {
                        checkPremiumPurchaseKey(key);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void checkPremiumPurchaseKey(String key) {
        // The key is URL-encoded so characters such as spaces or & cannot break the query appended
        // to the configured base URL; "a b&c" becomes "a%20b%26c".
        String url = getResources().getString(R.string.purchase_key_url) + "&key=" + Uri.encode(key);
        // The wait dialog is shown before the loader starts because onLoadFinished dismisses it.
        Bundle args = new Bundle();
        args.putString("url", url);

        //waitダイアログの処理
        showWaitDialog();

        //ローダーが初期化されてたら、破棄する
        if (manager.getLoader(LOADER_ID_BUYKEY) != null) {
            // initLoader with a live ID reuses the old loader and its arguments, so without this
            // destroy a second key would never be sent and the earlier result would come back.
            manager.destroyLoader(LOADER_ID_BUYKEY);
        }
        //HTTPローダの呼び出し
        manager.initLoader(LOADER_ID_BUYKEY, args, this);
    }

    private void showWaitDialog() {
        // A cancelable dialog; cancelling hides it but does not stop the running loader.
        if (pdialog == null){
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String message = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(message);
        }
        pdialog.show();
    }

    /**
     * 課金エンジンのセットアップ
     * 購入履歴の照会
     */
    private void checkKakin() {
        // Purchase updates come to this activity's onPurchasesUpdated. Enabling pending purchases
        // lets a PENDING state reach handlePurchase.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup leads to the product query. A disconnect disables the buy
                // button, and nothing here reconnects.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getKakinHistory();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                setEnabledBuyButton(false);
            }
        });
    }

    private void buyPremiumTicket() {
        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        // The first subscription offer's token is set only for an INAPP product that also carries
        // subscription offers; otherwise only the product details are passed.
        if (BillingClient.ProductType.INAPP.equals(productDetailInfo.getProductType()) && productDetailInfo.getSubscriptionOfferDetails() != null) {
            productList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailInfo)
                            .setOfferToken(productDetailInfo.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );
        }
        else {
            productList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailInfo)
                            .build()
            );
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
        // launchBillingFlow opens the Play purchase screen, and the purchase outcome arrives later
        // in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        int responseCode = billingResult.getResponseCode();

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK code with a null list falls to the generic error alert, as does every code other
        // than USER_CANCELED.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            alert("キャンセルされました。");
        }
        else {
            alert("不明なエラーが発生しました。");
        }
    }

    private void handlePurchase(Purchase purchase) {
        @Purchase.PurchaseState int purchaseState = purchase.getPurchaseState();
        // Only a purchased, not yet acknowledged purchase is acknowledged and unlocks ad removal.
        // An already acknowledged one changes nothing here, and the pending and unspecified states
        // only show a message.
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // setKakinBuy runs inside the acknowledge callback, so the no-ads flag is
                        // stored only after Play confirms the acknowledgement.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            alert("購入を承認しました。" + billingResult.getDebugMessage());
                            setKakinBuy();
                        }
                    }
                });
            }
        }
        else if (purchaseState == Purchase.PurchaseState.PENDING) {
            alert("購入の承認が保留中です。");
        }
        else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            alert("購入の承認が不特定の状態です。");
        }
    }

    private void getKakinHistory() {
        // Queries the details of the single one-time product whose ID is kept in resources. The
        // first entry returned is kept and enables the buy button; an empty list or a failed query
        // leaves the button as it was.
        String productId = getResources().getString(R.string.kakin_sku_no_adv);
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList.size() > 0) {
                        productDetailInfo = productDetailsList.get(0);
                        setEnabledBuyButton(true);
                    }
                }
                else {
                    int responseCode = billingResult.getResponseCode();
                }
            }
        });
    }

    @SuppressLint("CommitPrefEdits")
    private void setKakinBuy() {
        // The in-memory flag is always set. The preference is written and the layout switched only
        // while the stored value is still 0 or absent, so a stored 1 is left alone.
        mIsNoAdv = true;		//確認済みフラグを有効に
        if (sp.getInt(PREF_KAKIN_NO_ADV, -1) <= 0){
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(PREF_KAKIN_NO_ADV, (mIsNoAdv? 1: 0));
            ed.apply();

            showView();
        }
    }

    private void setEnabledBuyButton(Boolean enabled) {
        // The worker thread only posts back to mHandler, so setEnabled itself runs on the UI
        // thread.
        new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        ((Button) findViewById(R.id.btn_premium_ticket_buy)).setEnabled(enabled);
                    }});
            }}).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    private void alert(String message) {
        // A plain dialog whose single neutral button has no listener and only dismisses it.
        String title = getResources().getString(R.string.msg_ok);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(message);
        ad.setNeutralButton(title, null);
        ad.create().show();
    }

    public void onConsumeResponse(BillingResult bResult, String outToken) {

    }
}
