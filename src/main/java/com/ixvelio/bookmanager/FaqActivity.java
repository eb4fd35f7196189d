/*
 * Shows a list of questions fetched from the URL in the faq_url resource and, when one is tapped,
 * fetches and shows its answer in a dialog. Both requests go through the same loader callbacks:
 * loader id 1 fetches the list with "&type=1", and id 2 fetches one answer with "&type=2&id=<id>".
 * onLoadFinished chooses the parse type and the display by that id. The tapped question's title is
 * saved before the answer request, so the dialog can use it when the answer arrives.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * よくある質問画面。質問の一覧を自社サーバから取得し、タップした質問の回答を表示する
 */
@SuppressWarnings({"deprecation"})
public class FaqActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    private final int LOADER_ID_LIST = 1;      // 質問一覧 (ParseFaqData type 1)
    private final int LOADER_ID_ANSWER = 2;    // 回答 (ParseFaqData type 2)

    private LoaderManager manager = null;
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<>();
    private SimpleAdapter adapter;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        manager = getLoaderManager();

        adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
                new String[]{"title", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.faq_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            title = (String) list.get(position).get("title");
            // The id is URL-encoded before it goes into the query string.
            load(LOADER_ID_ANSWER, "&type=2&id=" + Uri.encode((String) list.get(position).get("id")));
        });

        load(LOADER_ID_LIST, "&type=1");
    }

    private void load(int loader_id, String param) {
        Bundle args = new Bundle();
        args.putString("url", getResources().getString(R.string.faq_url) + param);
        // An existing loader is destroyed first. Otherwise initLoader would reuse it and its old
        // arguments, so a second tap would not fetch the newly chosen answer.
        if (manager.getLoader(loader_id) != null) {
            manager.destroyLoader(loader_id);
        }
        manager.initLoader(loader_id, args, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        //  本文をそのまま取得するローダ（購入キー確認と共用）
        ParchaseKeyHttpAsyncLoader loader = new ParchaseKeyHttpAsyncLoader(this, args.getString("url"));
        // forceLoad starts the request at once, since nothing else calls it.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String res) {
        // index 0 is the header; the items follow
        ArrayList<LinkedHashMap<String, Object>> data = null;
        // A null body, meaning the request failed, skips parsing and falls through to the error
        // toast.
        if (res != null) data = new ParseFaqData(res, loader.getId() == LOADER_ID_LIST ? 1 : 2).getContent();
        // Entry 0 is the header, so a size of 1 or less means no items and counts as a server
        // error.
        if (data == null || data.size() <= 1) {
            Toast.makeText(this, getResources().getString(R.string.err_faq_server), Toast.LENGTH_LONG).show();
            return;
        }
        if (loader.getId() == LOADER_ID_LIST) {
            // Items are appended to the adapter's backing list rather than replacing it.
            list.addAll(data.subList(1, data.size()));
            adapter.notifyDataSetChanged();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(title);
            // The answer text is HTML taken from the first item after the header.
            ad.setMessage(Html.fromHtml((String) data.get(1).get("html")));
            ad.setNeutralButton(getResources().getString(R.string.msg_ok), null);
            ad.create().show();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }
}
