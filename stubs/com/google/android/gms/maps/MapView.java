// Stand-in for Google Maps' MapView (play-services-maps is not served here): no tiles, it draws
// the map's shapes and markers fitted to the view, so a screenshot shows where they are.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double minLat, minLng, scale;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap();
        setWillNotDraw(false);
    }

    /**
     * These lifecycle calls do nothing here, while the real view needs them forwarded to run its
     * map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** As on a real map, the callback runs later on the main thread, never inside this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFFE5E3DF);
        List<LatLng> all = new ArrayList<>();
        for (Polygon p : map.getPolygons()) all.addAll(p.getPoints());
        for (Polyline p : map.getPolylines()) all.addAll(p.getPoints());
        for (Marker m : map.getMarkers()) all.add(m.getPosition());
        if (all.isEmpty()) return;
        double maxLat = -90, maxLng = -180;
        minLat = 90;
        minLng = 180;
        for (LatLng p : all) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        float pad = 24 * getResources().getDisplayMetrics().density;
        // The view always fits every shape and marker into itself, so camera moves and zoom sent
        // to the map change nothing in this drawing.
        scale = Math.min((getWidth() - 2 * pad) / Math.max(maxLng - minLng, 1e-4), (getHeight() - 2 * pad) / Math.max(maxLat - minLat, 1e-4));
        canvas.save();
        canvas.translate((float) (getWidth() - (maxLng - minLng) * scale) / 2, (float) (getHeight() + (maxLat - minLat) * scale) / 2);
        for (Polygon p : map.getPolygons()) {
            Path path = new Path();
            for (LatLng point : p.getPoints()) {
                if (path.isEmpty()) path.moveTo(x(point), y(point));
                else path.lineTo(x(point), y(point));
            }
            // Polygons get only their fill, without the outline Google Maps draws in the stroke
            // colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(p.getFillColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline p : map.getPolylines()) {
            paint.setColor(p.getColor());
            paint.setStrokeWidth(p.getWidth());
            for (int i = 1; i < p.getPoints().size(); i++) {
                LatLng a = p.getPoints().get(i - 1), b = p.getPoints().get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD32F2F);
        for (Marker m : map.getMarkers()) canvas.drawCircle(x(m.getPosition()), y(m.getPosition()), pad / 3, paint);
        canvas.restore();
    }

    private float x(LatLng p) {
        return (float) ((p.longitude - minLng) * scale);
    }

    private float y(LatLng p) {
        return (float) (-(p.latitude - minLat) * scale);
    }
}
