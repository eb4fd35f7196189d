/*
 * Returns the default display's size in pixels as a Point, choosing how to read it from the
 * running API level.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/// <summary>
/// 画面表示関連クラス
/// </summary>
public class clsDisplay {

    /// <summary>
    /// 画面サイズ取得
    /// </summary>
    public Point getDisplaySize(Context cntx) {
        final Point obj = new Point();
        WindowManager wm = (WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE);

        // Display.getSize only exists from HONEYCOMB_MR2 (API 13), so older devices read width and
        // height through the separate getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display disp = wm.getDefaultDisplay();
            obj.x = disp.getWidth();
            obj.y = disp.getHeight();
        } else {
            wm.getDefaultDisplay().getSize(obj);
        }
        return obj;
    }

}
