package cn.jiguang.av;

import android.view.WindowManager;

/**
 * Window attributes for API 29 and above.
 */
public final class DisplayCutoutMode {
    private DisplayCutoutMode() {
    }

    /** Lets the window's content extend into the display cutout on the short edges. */
    public static void setShortEdges(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
