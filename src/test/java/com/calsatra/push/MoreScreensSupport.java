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

    /** Lays a list out on a tall screen so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }
}
