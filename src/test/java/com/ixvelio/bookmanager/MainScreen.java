package com.ixvelio.bookmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen as the tests drive it: start, its list rows, a row's tap and detail button. */
final class MainScreen {
    private MainScreen() {
    }

    /** Starts MainActivity and drops what the start opened (the tutorial on a first start). */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static ListView list(MainActivity main) {
        return main.findViewById(R.id.folderView);
    }

    private static View row(MainActivity main, int position) {
        ListView list = list(main);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as its non-empty texts (name, author, sales date and publisher, mode or count, buy date). */
    static List<String> rows(MainActivity main) {
        int[] ids = {R.id.bookName, R.id.authorInfo, R.id.etcInfo, R.id.includeFile, R.id.bdateText};
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
            View row = row(main, i);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                String text = ((TextView) row.findViewById(id)).getText().toString().trim();
                if (!text.isEmpty()) texts.add(text);
            }
            ret.add(String.join(" / ", texts));
        }
        return ret;
    }

    static void tap(MainActivity main, int position) {
        list(main).performItemClick(row(main, position), position, position);
    }

    /** Presses the row's detail button and picks the item of the dialog it opens. */
    static void detail(MainActivity main, int position, int item) {
        row(main, position).findViewById(R.id.btn_detail).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the latest dialog's edit field (when given) and presses its positive button. */
    static void confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    static String startedClass(MainActivity main) {
        Intent next = started(main);
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }
}
