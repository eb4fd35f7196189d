package com.ixvelio.bookmanager;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * プライバシーポリシー画面
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((WebView) findViewById(R.id.web_page)).loadUrl("file:///android_asset/privacy_policy.html");
    }

    public void onClickClose(View view) {
        finish();
    }
}
