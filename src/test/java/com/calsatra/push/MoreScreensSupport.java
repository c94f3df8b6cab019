package com.calsatra.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.activity.HomeController;

/** What the tests of the map, incident, trip and vehicle screens add to ScreensSupport. */
final class MoreScreensSupport {
    private MoreScreensSupport() {
    }

    /** Taps the home drawer's entry with this label, as a finger would (the menu takes touches, not clicks). */
    static void tapDrawerEntry(HomeController home, String label) {
        RecyclerView menu = home.findViewById(R.id.nav_drawer_recyclerview);
        menu.measure(0, 0);
        menu.layout(0, 0, 800, 2000);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.nav_item_text)).getText().toString())) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer entry " + label);
    }

    /** The view that shows this text, anywhere under root, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row that shows this text: the nearest view around it that takes taps. */
    static void tapRowOf(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            fail("nothing shows " + text);
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out on a tall screen so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }
}
