package com.calsatra.push;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Custom {@link AppCompatTextView}
 */
public class ArimoBoldTextView extends AppCompatTextView {
    /**
     * {@inheritDoc}
     */
    public ArimoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after super so this typeface replaces any typeface set from layout attributes.
        init();
    }

    /**
     * Applies the custom bold typeface.
     */
    public void init() {
        setTypeface(TypefaceLoader.getBoldTypeface());
    }
}
