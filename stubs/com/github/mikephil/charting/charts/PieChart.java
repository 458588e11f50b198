// Stand-in for MPAndroidChart's PieChart (the library is not served here): a plain view that draws
// its data set's slices, hole, centre text and values; no touch handling or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {

    /**
     * The chart never draws its description, while MPAndroidChart draws the description text in a
     * corner unless it is disabled.
     */
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private boolean drawEntryLabels = true;
    private boolean drawHoleEnabled = true;
    private int holeColor = Color.WHITE;
    private float transparentCircleRadius = 55;
    private final float[] extraOffsets = new float[4];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text != null ? text : "";
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHoleEnabled = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** The radius is in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** This view does not turn under a finger. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Offsets are in dp around the chart. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry e : entries) total += Math.max(e.getValue(), 0);
        float dp = getResources().getDisplayMetrics().density;
        RectF box = new RectF(extraOffsets[0] * dp, extraOffsets[1] * dp, getWidth() - extraOffsets[2] * dp, getHeight() - extraOffsets[3] * dp);
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float r = Math.min(box.width(), box.height()) / 2 - set.getSelectionShift() * dp;
        // Values drawn outside need room for their lines around the pie.
        if (outside) r /= 1 + set.getValueLinePart1Length() + set.getValueLinePart2Length();
        float cx = box.centerX(), cy = box.centerY();
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = 270;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float sweep = 360 * Math.max(entries.get(i).getValue(), 0) / total;
            float gap = (float) Math.toDegrees(set.getSliceSpace() * dp / r);
            paint.setColor(set.getColor(i));
            if (sweep > gap) canvas.drawArc(oval, angle + gap / 2, sweep - gap, true, paint);
            angle += sweep;
        }
        // The hole always takes half the radius, as this stub offers no way to change it, unlike
        // MPAndroidChart's setHoleRadius.
        float holeR = drawHoleEnabled ? r / 2 : 0;
        if (drawHoleEnabled) {
            paint.setColor(holeColor);
            paint.setAlpha(100);
            // The transparent ring takes the hole colour here, while MPAndroidChart gives it its
            // own colour through setTransparentCircleColor.
            canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeR, paint);
            paint.setColor(centerTextColor);
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            // Spans and line breaks in the centre text are lost to toString and a single drawText
            // call, while MPAndroidChart lays the text out with a StaticLayout inside the hole.
            canvas.drawText(centerText.toString(), cx, cy + paint.getTextSize() / 3, paint);
        }
        // Entry labels, when on, go before the value at the value's place.
        paint.setTextSize(set.getValueTextSize() * dp);
        paint.setStrokeWidth(dp);
        angle = 270;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            PieEntry e = entries.get(i);
            float sweep = 360 * Math.max(e.getValue(), 0) / total;
            double mid = Math.toRadians(angle + sweep / 2);
            angle += sweep;
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            String text = set.getValueFormatter().getFormattedValue(e.getValue());
            if (drawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty()) text = e.getLabel() + " " + text;
            float tx, ty;
            if (outside) {
                float r0 = r * set.getValueLinePart1OffsetPercentage() / 100, r1 = r * (1 + set.getValueLinePart1Length());
                tx = cx + r1 * cos + (cos >= 0 ? 1 : -1) * r * set.getValueLinePart2Length();
                ty = cy + r1 * sin;
                paint.setColor(set.isUsingSliceColorAsValueLineColor() ? set.getColor(i) : Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx + r0 * cos, cy + r0 * sin, cx + r1 * cos, ty, paint);
                canvas.drawLine(cx + r1 * cos, ty, tx, ty, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                tx += (cos >= 0 ? 1 : -1) * 2 * dp;
            } else {
                float rt = (r + holeR) / 2;
                tx = cx + rt * cos;
                ty = cy + rt * sin;
                paint.setTextAlign(Paint.Align.CENTER);
            }
            paint.setColor(set.getValueTextColor(i));
            canvas.drawText(text, tx, ty + paint.getTextSize() / 3, paint);
        }
    }
}
