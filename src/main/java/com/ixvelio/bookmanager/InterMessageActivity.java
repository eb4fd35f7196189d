/*
 * Shows a single web page in a WebView under a toolbar. onCreate loads whatever getPageUrl
 * returns, so a subclass changes the page only by overriding that method.
 */
package com.ixvelio.bookmanager;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 自社サーバのお知らせメッセージ画面。extra "url" のページを表示する
 */
public class InterMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((WebView) findViewById(R.id.web_page)).loadUrl(getPageUrl());
    }

    //  表示するページ（ページを表示する他の画面はここを差し替える）
    protected String getPageUrl() {
        // Loads the string extra "url" as given.
        return getIntent().getStringExtra("url");
    }

    /**
     * The public void signature taking a View lets a layout bind this as its click handler.
     */
    public void onClickClose(View view) {
        finish();
    }
}
