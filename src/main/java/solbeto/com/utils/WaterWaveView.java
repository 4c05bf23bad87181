/*
 * Custom view that draws progress as a circle filled from the bottom. The percentage from max and
 * progress sets the water line, and a clipped rectangle below that line is the water. A stroked
 * circle and centered text are drawn on top. The setters only store values and request a redraw.
 */
package solbeto.com.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Caching progress: a round tank that fills with water up to the level reached, with the
 * percentage written in the middle.
 */
public class WaterWaveView extends View {
    private int max = 100;
    private int progress = 0;
    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waterPaint.setColor(Color.parseColor("#4FC3F7"));
        borderPaint.setColor(Color.parseColor("#0277BD"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        textPaint.setColor(Color.parseColor("#01579B"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    /**
     * May be called from any thread.
     */
    public void setProgressSync(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    private int getPercent() {
        // Integer percent, capped at 100, and a non-positive max gives 0. For example, progress 37
        // of max 200 gives 3700 / 200 = 18.
        return max <= 0 ? 0 : Math.min(100, progress * 100 / max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Four pixels in from the smaller side keep the 6-pixel stroke, which spreads 3 pixels
        // each way, inside the view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 4;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circle.reset();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        // The water line runs from the circle's bottom at 0% to its top at 100%. In a 200x200
        // view, radius 96 at 50% gives 100 + 96 - 96 = 100, the center.
        float level = cy + radius - 2 * radius * getPercent() / 100f;
        canvas.drawRect(0, level, getWidth(), getHeight(), waterPaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
        textPaint.setTextSize(radius / 2);
        canvas.drawText(getPercent() + "%", cx, cy + radius / 6, textPaint);
    }
}
