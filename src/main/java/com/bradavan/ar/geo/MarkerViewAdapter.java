/*
 * Supplies the single view that GoogleMapManager turns into marker icons, along with the icon size
 * in pixels. One view instance serves every element: in default mode getView and getSelectedView
 * only swap its image between the red and blue marker drawables, so each result must be converted
 * to a bitmap before the next call. A view set through setMarkerView is returned unchanged for
 * every element.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bradavan.geo.R;

public class MarkerViewAdapter {
    /**
     * When false, both views are returned with their image as the caller left it.
     */
    public boolean isDefaultMarker = true;
    /**
     * Sizes are in dp and converted to pixels on each getWidth or getHeight call.
     */
    private int _width, _height;
    View _markerView;
    private Context _context;

    public MarkerViewAdapter(Context context, int width, int height) {
        _width = width;
        _height = height;
        _context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _markerView = inflater.inflate(R.layout.custom_marker, null);
    }

    public void setMarkerView(View customMarkerView){
        _markerView = customMarkerView;
    }

    protected View getMarkerView(){
        return _markerView;
    }

    public View getView(GeoElement geoElement) {
        if (isDefaultMarker){
            ImageView markerImage = (ImageView)getMarkerView().findViewById(R.id.image);
            markerImage.setImageResource(R.drawable.map_marker_red);
        }
        return getMarkerView();
    }

    public View getSelectedView(GeoElement geoElement) {
        if (isDefaultMarker){
            ImageView markerImage = (ImageView)getMarkerView().findViewById(R.id.image);
            markerImage.setImageResource(R.drawable.map_marker_blue);
        }
        return getMarkerView();
    }

    public int getWidth(){
        return (int) convertDpToPixel(_width,_context);
    }

    public int getHeight(){
        return (int) convertDpToPixel(_height,_context);
    }

    /**
     * Scales by densityDpi/160; for example, 48 dp at 480 dpi gives 48 × 3 = 144 px, truncated to
     * int by the callers.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Later getView or getSelectedView calls would fail on the null view.
     */
    public void destroy(){
        _markerView = null;
    }
}
