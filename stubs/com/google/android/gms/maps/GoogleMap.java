/*
 * Stand-in for Google Maps (Play services), which needs the Play services app of a device and
 * Google's map servers: the map keeps its markers and camera and shows them as text.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<LatLng> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float zoom;
    private TextView textView;

    void setTextView(TextView textView) {
        this.textView = textView;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        show();
    }

    public void clear() {
        markers.clear();
        show();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        show();
    }

    private void show() {
        if (textView == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Markers:");
        for (LatLng marker : markers) {
            text.append('\n').append(marker);
        }
        text.append("\nCamera: ").append(cameraTarget).append(" zoom ").append(zoom);
        textView.setText(text);
    }
}
