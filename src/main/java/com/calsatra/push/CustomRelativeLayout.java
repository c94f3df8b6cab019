package com.calsatra.push;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsatra.push.utils.AndroidUtilities;

public class CustomRelativeLayout extends RelativeLayout {

    private Rect windowVisibleFrame = new Rect();
    public OnKeyboardHeightListener listener;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Measured only when a listener is set, and reported on every layout even if the value has
        // not changed.
        if (listener != null) {
            final View rootView      = getRootView();
            // Height available without a keyboard. For example, root 2000 minus insets of 100 is
            // 1900; a visible frame of 1200 then gives a keyboard height of 700.
            final Integer visibleMax = rootView.getHeight() - AndroidUtilities.stableBottomInset - AndroidUtilities.getStableBottomInset(rootView);
            getWindowVisibleDisplayFrame(windowVisibleFrame);
            final int visibleValue     = windowVisibleFrame.bottom - windowVisibleFrame.top;
            final int keyboardHeight   = visibleMax - visibleValue;
            listener.onKeyboardHeightChanged(keyboardHeight);
        }
    }

    public interface OnKeyboardHeightListener {
        void onKeyboardHeightChanged(int paramInt);
    }

}
