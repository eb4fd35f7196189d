/*
 * Pins an activity to the screen orientation it is currently showing and later hands the choice
 * back to the system. lockOrientation combines the configuration orientation with the display
 * rotation to tell devices whose natural orientation is landscape from portrait ones, then
 * requests the matching fixed SCREEN_ORIENTATION constant. unlockOrientation requests UNSPECIFIED.
 * Each instance keeps the Activity it was constructed with and acts only on that activity.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/// <summary>
/// OrientationUtilクラス
/// </summary>
// 画面の向きを固定化
public class clsOrientationUtil {

    private Activity activity;

    public clsOrientationUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 画面を現在の向きに固定します.
     */
    public void lockOrientation() {

        WindowManager windowManager = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // 回転0で横向きの端末（ナチュラルな向きが横）かどうかで割り当てを切り替える
        if (((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) &&
                ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))) ||
                ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT) &&
                        ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)))) {

            // Landscape-natural devices: rotation 0 maps to LANDSCAPE, 90 to REVERSE_PORTRAIT, 180
            // to REVERSE_LANDSCAPE and 270 to PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;

                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            // Portrait-natural devices: rotation 0 maps to PORTRAIT, 90 to LANDSCAPE, 180 to
            // REVERSE_PORTRAIT and 270 to REVERSE_LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }

    }

    /**
     * 画面回転を有効化する.
     */
    public void unlockOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
