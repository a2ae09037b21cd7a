// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the map view, a plain
// FrameLayout that draws no tiles. It owns one MapboxMap and hands it to getMapAsync callbacks on
// the main looper, takes the lifecycle calls (they start and stop the map's LocationComponent),
// and turns a tap on itself into a map click at the tapped position.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
    private boolean destroyed;
    private float downX;
    private float downY;

    public MapView(@NonNull Context context) {
        super(context);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        // The callback is always posted, even once the map is ready; the SDK calls back at once
        // when its map is already loaded.
        mainHandler.post(() -> {
            if (!destroyed) callback.onMapReady(mapboxMap);
        });
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onStart() {
        mapboxMap.getLocationComponent().onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.getLocationComponent().onStop();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        mapboxMap.getLocationComponent().onDestroy();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void addOnDidFinishLoadingStyleListener(@NonNull OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    void onStyleLoaded() {
        for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) {
            listener.onDidFinishLoadingStyle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    mapboxMap.performMapClick(mapboxMap.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())));
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
