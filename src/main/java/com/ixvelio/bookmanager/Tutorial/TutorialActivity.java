package com.ixvelio.bookmanager.Tutorial;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvelio.bookmanager.R;

/**
 * チュートリアル画面（初回起動時とメニューから）
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((WebView) findViewById(R.id.web_page)).loadUrl("file:///android_asset/tutorial.html");
    }

    public void onClickClose(View view) {
        finish();
    }
}
