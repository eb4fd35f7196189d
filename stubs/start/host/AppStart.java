// Stand-in for the Android host, run by the README's start command: under Robolectric (Android
// SDK 35) it starts the local stand-in server, launches the app's launcher activity from the
// manifest as Android would (BuseyApplication, the theme), and prints what the main screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvelio.bookmanager.MainActivity;
import com.ixvelio.bookmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the local server, launches MainActivity with the package's launch intent, lets the main
 * looper run, then prints the action bar title, the visible button labels, each folder row's texts
 * and any activities that were started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Unlike a device, the main thread gets only forty idle passes about 25 ms apart; work
        // posted after them does not run before the output.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("==== " + activity.getApplication().getClass().getSimpleName() + " / "
                + activity.getClass().getSimpleName());
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        List<String> buttons = new ArrayList<>();
        collectButtons(activity.findViewById(R.id.mainview), buttons);
        System.out.println("buttons: " + String.join(" | ", buttons));
        ListView list = activity.findViewById(R.id.folderView);
        ListAdapter adapter = list.getAdapter();
        System.out.println("list rows: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + text(row, R.id.bookName) + "  " + text(row, R.id.authorInfo)
                    + "  " + text(row, R.id.etcInfo) + "  " + text(row, R.id.includeFile) + "  " + text(row, R.id.bdateText));
        }
        if (activity.findViewById(R.id.img_folder_null).getVisibility() == View.VISIBLE) {
            System.out.println("  (" + activity.getString(R.string.img_folder_null) + ")");
        }
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.toString()));
        }
    }

    private static void collectButtons(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            out.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectButtons(group.getChildAt(i), out);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
