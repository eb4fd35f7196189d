package com.ixvelio.bookmanager;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * ヘルプ画面。extra "id" のヘルプページ (assets/help_<id>.html) を表示する
 */
public class InterHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((WebView) findViewById(R.id.web_page)).loadUrl("file:///android_asset/help_" + getIntent().getIntExtra("id", 0) + ".html");
    }

    public void onClickClose(View view) {
        finish();
    }
}
