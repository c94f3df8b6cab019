package com.calsatra.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.calsatra.push.utils.AppUtils;

public class CircularTextView extends AppCompatTextView {
    int strokeColor;
    int solidColor;
    private float strokeWidth;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        final Paint circlePaint = new Paint();
        circlePaint.setColor(solidColor);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        final Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        final int h = this.getHeight();
        final int w = this.getWidth();
        // The larger side becomes the diameter. For example, 80x120 gives diameter 120 and radius
        // 60.
        final int diameter = h > w ? h : w;
        final int radius = diameter / 2;
        this.setHeight(diameter);
        this.setWidth(diameter);
        canvas.drawCircle(radius, radius, radius, strokePaint);
        // The fill circle is shrunk by strokeWidth and drawn over the stroke circle, leaving a
        // ring of strokeColor. super.draw runs last so the text sits on top.
        canvas.drawCircle(radius, radius, radius - strokeWidth, circlePaint);
        super.draw(canvas);
    }

    public void setSolidColor(String color) {
        solidColor = AppUtils.helper.parseColorSafely(color);
    }

    public void setStrokeColor(String color) {
        strokeColor = AppUtils.helper.parseColorSafely(color);
    }

    public void setStrokeWidth(int dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels. For example, 2 dp at density 3.0 gives 6 px.
        strokeWidth = dp * scale;
    }
}
