// Stand-in for the Mapbox annotation plugin of Maps SDK 9 (a renderer that cannot run here): told
// when a symbol of a SymbolManager is clicked.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    void onAnnotationClick(Symbol symbol);
}
