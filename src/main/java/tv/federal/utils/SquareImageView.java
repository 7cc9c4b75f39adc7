/*
 * Image view that is always as tall as it is wide. When selected, it draws a 2dp red outline
 * rectangle around its bounds before drawing the image.
 */
package tv.federal.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    private final Paint selectionPaint;
    private int selectionBorderWidth;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionBorderWidth = (int) Utils.convertDpToPx(getContext(), 2);
        selectionPaint = new Paint();

        selectionPaint.setColor(Color.RED);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(selectionBorderWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the measured height follow the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isSelected()) {
            canvas.drawRect(-selectionBorderWidth,
                    -selectionBorderWidth,
                    getWidth() + selectionBorderWidth,
                    getHeight() + selectionBorderWidth,
                    selectionPaint);
        }
        // The outline is drawn first, so the image paints over any part of it that falls inside
        // the view.
        super.onDraw(canvas);
    }
}
