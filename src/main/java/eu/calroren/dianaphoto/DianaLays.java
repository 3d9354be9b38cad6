package eu.calroren.dianaphoto;

import android.widget.RelativeLayout;

/**
 * The screen's size in pixels, set by DianaActivity at start, and layout helpers built on it.
 */
public class DianaLays {
    public static int scrW, scrH;

    public static void setScrWH(int w, int h) {
        scrW = w;
        scrH = h;
    }

    /**
     * New layout params the size of the whole screen.
     */
    public static RelativeLayout.LayoutParams lpWhole() {
        return new RelativeLayout.LayoutParams(scrW, scrH);
    }
}
