/*
 * Wraps one GeoElement as an on-screen augmented-reality marker, using GeoNativeWrapper to
 * register its geographic position and turn user location and orientation into a distance and a
 * camera-space point. The constructor renders the adapter's view into a bitmap, and
 * calcRelativePosition refreshes the distance. Each frame update runs before draw: update decides
 * isInView, and draw paints the icon around the screen position. Click hit-testing maps the
 * painted symbol and text boxes through their transformation matrices into the private Box helper,
 * whose corner tests decide whether a point is on the marker.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bradavan.ar.geo.math.Point3D;
import com.bradavan.ar.geo.ui.PaintableCircle;
import com.bradavan.ar.geo.ui.PaintableGps;
import com.bradavan.ar.geo.ui.PaintableIcon;
import com.bradavan.ar.geo.ui.PaintableInfo;
import com.bradavan.ar.geo.ui.PaintableObject;
import com.bradavan.ar.geo.ui.PaintablePoint;
import com.bradavan.ar.geo.ui.PaintablePosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Objects;

public class AugmentedMarker implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("@#");
    private static boolean debugGpsPosition = false;
	// palette used to pick a random marker color
	private static int [] Colors = {
        0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff, 0xffffffff, 0xff800000, 0xff008000, 0xff000080,	0xff808000, 0xff800080, 0xff008080, 0xff808080,
        0xffff8000, 0xffff0080, 0xff00ff80,	0xffff8080, 0xff80ff00, 0xff8000ff, 0xff0080ff, 0xffffff80
	 };
	 
	/**
	 * Replaced in the constructor by a random entry from the palette, so the white default only
	 * holds before construction finishes.
	 */
	public int color = 0xffffffff;
	/**
	 * Distance to the user as returned by the native wrapper; refreshed by calcRelativePosition
	 * and copied into the GeoElement by getGeoElement.
	 */
	double distance = 0;
	private float currentAngle = 0;
	private boolean isOnRadar = true;
	/**
	 * Recomputed on every update call and checked together with isOnRadar by draw and handleClick.
	 */
	boolean isInView = false;
	boolean noAltitude = false;
	
	public String _iconImageName = "noimage";
	private Bitmap _iconImage = null;

	public final Point3D locationVector = new Point3D(0,0,0);
	
	/**
	 * Location on the screen coordination system.
	 */
	private final Point3D screenPositionVector = new Point3D();

	public final Point3D tmpVector = new Point3D();
	
	/**
	 * Relative to camera view.
	 */
	private Point3D locationXyzRelativeToCameraView = new Point3D();
	
    /**
     * Filled by setRealDeviceSizeInPixels and then read by getDisplayInches, so those two must run
     * in that order.
     */
    private int mWidthPixels;
	private int mHeightPixels;
	private double screenInches;
    private Bitmap LocPointer = null;
    private final StringBuilder textStr = new StringBuilder();
    private final Box box = new Box();
    
    PaintableObject gpsSymbol = null;
    private PaintablePosition symbolContainer = null;

    private PaintableInfo textBox = null;

    private PaintablePosition textContainer = null;
	
	private PaintablePoint positionPoint = null;
	private PaintablePosition positionContainer = null;
    
    // marker's text vertical shift
    float shiftY = 0;

    /**
     * Text offset: shiftY rotated by the negative device orientation, recomputed in draw.
     */
    private float tr_X = 0;
    private float tr_Y = 0;
    
    /**
     * Three-float buffer the native orientation call writes the marker's camera-view X, Y and Z
     * into.
     */
    private float [] _t_loc = new float [3];
    
	private MarkerViewAdapter _markerViewAdapter;
	private Context _context;
    private GeoElement _geoElement;
    /**
     * Scale defaults to 1 and orientation to 0 in the constructor; here they are only read by
     * toString.
     */
    float base_scale_x, base_scale_y, base_scale_z;
	float base_orientation_x, base_orientation_y, base_orientation_z;
	
	/**
	 * The marker must be registered with the native wrapper under its element id before
	 * UpdateUserPosition can return a distance for that id. The context is later cast to Activity
	 * when rendering the view, so an Activity is expected.
	 */
	public AugmentedMarker(Context context, GeoElement geoElement, MarkerViewAdapter markerViewAdapter, Location currentLocation) {
		_markerViewAdapter = markerViewAdapter;
		_context = context;
		_geoElement = geoElement;
		base_scale_x = base_scale_y = base_scale_z = 1.0f;
		base_orientation_x = base_orientation_y = base_orientation_z = 0.0f;
		
		color = GetRandomColor();
		
		//add this new augmentedMarker to the native geoSystem for positioning
		GeoNativeWrapper.AddAugmentedMarker(_geoElement.getId(), _geoElement.getGeoLocation().getLatitude(), _geoElement.getGeoLocation().getLongitude(), _geoElement.getGeoLocation().getAltitude());
		distance = GeoNativeWrapper.UpdateUserPosition(_geoElement.getId(), currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude());
				
		LocPointer = createDrawableFromView(context, markerViewAdapter.getView(geoElement));
		// Width and height must be set first because getDisplayInches divides them by the display
		// density.
		setRealDeviceSizeInPixels(); // mWidthPixels, mHeightPixels
		getDisplayInches();
	}

	/**
	 * Any failure (bad URL, I/O error, cast) yields null; try-with-resources closes the stream
	 * whether decoding succeeds or not.
	 */
	public static Bitmap LoadImageFromWebOperations(String url)
	{
		try {
            try (InputStream is = (InputStream) new URL(url).getContent()) {
                return BitmapFactory.decodeStream(is);
            }
		} catch (Exception e) {
			return null;
		}
	}
	
	 /**
	  * Math.random is in [0,1), so scaling by the palette length and truncating picks an index,
	  * e.g. 0.5 times 22 gives entry 11.
	  */
	 public static int GetRandomColor(){
		 float rnd = (float) Math.random();
		 return Colors[ (int) (rnd * Colors.length)];
	 }
	
	 private void getDisplayInches(){
		 DisplayMetrics dm = new DisplayMetrics();
		 ((WindowManager) (_context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(dm);

		 // Diagonal in inches from pixel size over dpi; for 1080x1920 at 480 dpi: 2.25 squared
		 // plus 4.0 squared is 21.06, whose root is about 4.59.
		 double x = Math.pow(mWidthPixels/dm.xdpi,2);
		 double y = Math.pow(mHeightPixels/dm.ydpi,2);
		 this.screenInches = Math.sqrt(x+y);
	 }
	 
	 /**
	  * Pushes the latest distance into the element so callers see a current value.
	  */
	 public GeoElement getGeoElement(){
		 this._geoElement.setDistance(this.distance);
		 return _geoElement;
	 }	
	 

	/**
	 * Lays the view out over the whole display. If it reports no positive measured size, the
	 * drawing cache bitmap is drawn into; otherwise a fresh ARGB_8888 bitmap of the measured size
	 * receives the view.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);         
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    
	    Bitmap bitmap;
	    

	    if(view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
	        bitmap = view.getDrawingCache();
	    } else {
	        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    }

	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}
	
	
	/**
	 * Loads a bitmap from the asset folder.
	 * @param srcName asset file name
	 * @return the decoded bitmap, or null if the asset cannot be opened
	 */
	public Bitmap LoadBitmapFromAsset(String srcName)
	{
		// An IOException is logged and returns null; a stream that opens but doesn't decode also
		// yields null from BitmapFactory.
		AssetManager assetManager = _context.getAssets();
		Bitmap bitmap = null;
		try (InputStream istr = assetManager.open(srcName)) {
	    	bitmap = BitmapFactory.decodeStream(istr);
	    } catch (IOException e) {
	        Log.e("Bradavan", "Cannot load image " + srcName+ " from asset folder!!!!");
	        return null;
	    }
		return bitmap;
	}
	
	/**
	 * JSON-like text using "=" rather than ":"; float fields are widened to double before
	 * concatenation.
	 */
	@Override
	public String toString() {
		return "{\"longitude\"=" + this._geoElement.getGeoLocation().getLongitude() + ", \"latitude\"=" + this._geoElement.getGeoLocation().getLatitude() + ", \"altitude\"=" + this._geoElement.getGeoLocation().getAltitude() + ", \"name\"=\""+ this._geoElement.getName() +"\", \"id\"=\"" + this._geoElement.getId() +"\", \"base_scale_x\"=" + (double) base_scale_x + ", \"base_scale_y\"=" + (double) base_scale_y + ", \"base_scale_z\"=" + (double) base_scale_z + ", \"base_orientation_x\"=" + (double) base_orientation_x + ", \"base_orientation_y\"=" + (double) base_orientation_y + ", \"base_orientation_z\"=" + (double) base_orientation_z + "}";
	}
	
	/**
	 * Returns one shared vector that the next call overwrites, so callers must copy it if they
	 * need to keep it.
	 */
	public Point3D getScreenPosition(){
		screenPositionVector.set(locationXyzRelativeToCameraView);
		return screenPositionVector;
	}

	
	
	/**
	 * Returns 0 once hide has cleared the bitmap.
	 */
	public float getHeight(){
		if (LocPointer == null) return 0;
		return this.LocPointer.getHeight();
	}
	
	public Bitmap getLocPointer() {
		return LocPointer;
	}
	
	/**
	 * Width is the wider of the icon and text containers, and 0 until both containers exist.
	 */
	public float getWidth(){		
		if (symbolContainer==null || textContainer==null ) return 0;
		float res = symbolContainer.getWidth();
		float resT =  textContainer.getWidth();
		if (resT > res) res = resT;
		return res;
	}

	/**
	 * Updates the distance between the marker and the user.
	 * @param currentLocation - user's position/loc
	 */
	public void calcRelativePosition(Location currentLocation) {
		// Same native call the constructor makes; the element id selects which registered marker
		// is updated.
		distance = GeoNativeWrapper.UpdateUserPosition(_geoElement.getId(), currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude());
	}
	
	/**
	 * Updates the marker's graphics data.
	 * @param canvas
	 * @param yawRadians
	 * @param pitchRadians
	 */
	public void update(final Canvas canvas, float yawRadians, float pitchRadians) {
		if (canvas==null) return;
		
		// Fills _t_loc with this marker's position relative to the camera, which getScreenPosition
		// later exposes.
		GeoNativeWrapper.UpdateUserOrientation(_geoElement.getId(), _t_loc);
		
		locationXyzRelativeToCameraView.X = _t_loc[0];
		locationXyzRelativeToCameraView.Y = _t_loc[1];
		locationXyzRelativeToCameraView.Z = _t_loc[2];
		
		// Reset before the early return so a marker behind the camera is never left marked visible
		// from an earlier frame.
		isInView = false;
		
		if (locationXyzRelativeToCameraView.Z < 0)
			return;

		// Square of side extent centred on the marker, padded by 25 pixels, tested for overlap
		// with the canvas.
		final float extent = Math.max(getWidth(), getHeight()) + 25;
		
		// Partly visible markers count as in view; e.g. on a 1080-wide canvas with extent 125, X =
		// 1130 passes since 1130 - 62.5 = 1067.5 is at most 1080.
		if (	locationXyzRelativeToCameraView.X + extent/2 >= -1
				&& locationXyzRelativeToCameraView.X
						- extent/2 <= canvas.getWidth()
				&& locationXyzRelativeToCameraView.Y + extent/2 >= -1
				&& locationXyzRelativeToCameraView.Y
						- extent/2 <= canvas.getHeight()) {
			isInView = true;
		}
		//test if the geoelement is within range
		if (this.distance > GeoNativeWrapper.GetMaxDistance()) {
			// Markers beyond the native maximum distance are hidden even when their square
			// overlaps the screen.
			isInView = false;
		}
	}
	
	/**
	 * Drops the symbol and bitmap so getHeight returns 0 and the next drawIcon builds a new
	 * symbol.
	 */
	public void hide(){
		gpsSymbol = null;
		LocPointer = null;
	}
	
	/**
	 * Only a visible marker on the radar can be hit; the point is then tested against the icon and
	 * text boxes.
	 */
	public boolean handleClick(float x, float y){
		if (isOnRadar && isInView) {
			return isPointOnMarker(x, y); 
		}
		return false;
	}
	
	private boolean isMarkerOnMarker(final AugmentedMarker marker, final boolean recursive){
		if (marker==null) return false;
		if (isPointOnMarker((float) marker.getScreenPosition().X, (float) marker.getScreenPosition().Y)) return true;
		if (isPaintableOnMarker(marker.gpsSymbol)) return true;
		if (isPaintableOnMarker(marker.textBox)) return true;
		if (recursive && marker.isMarkerOnMarker(this, false)) return true;
		return false;
	}
	
	/**
	 * Treats each icon as a circle with radius half its height, centred at its screen position
	 * plus its symbol offset.
	 */
	public boolean isGpsOnGps(final AugmentedMarker marker){
		if (marker==null) return false;
		if (marker.gpsSymbol==null) return false;
		if (gpsSymbol==null) return false;
		final float gpsR1 = marker.gpsSymbol.getHeight()/2;
		final float gpsX1 = (float) marker.getScreenPosition().X + marker.gpsSymbol.getX();
		final float gpsY1 = (float) marker.getScreenPosition().Y + marker.gpsSymbol.getY();
		final float gpsR2 = gpsSymbol.getHeight()/2;
		final float gpsX2 = (float) getScreenPosition().X + gpsSymbol.getX();
		final float gpsY2 = (float) getScreenPosition().Y + gpsSymbol.getY();
		final float a = gpsX1 - gpsX2, b = gpsY1 - gpsY2;
		final float d = (float) Math.sqrt(a*a+b*b);
		// Circles overlap when their centre distance is below the radius sum, e.g. radii 20 and 20
		// with centres 30 apart overlap.
		if (d<gpsR1+gpsR2) return true;
		return false;
	}
	
	private boolean isPaintableOnMarker(PaintableObject paintable){
		if (paintable==null) return false;
		box.set(paintable);
		final float ulx = box.ulX;
		final float uly = box.ulY;
		final float urx = box.urX;
		final float ury = box.urY;
		final float llx = box.llX; 
		final float lly = box.llY;
		final float lrx = box.lrX;
		final float lry = box.lrY;	
		if (isPointOnMarker(ulx, uly)) return true;
		if (isPointOnMarker(urx, ury)) return true;
		if (isPointOnMarker(llx, lly)) return true;
		if (isPointOnMarker(lrx, lry)) return true;
		return false;
	}

	/**
	 * Box is a single shared instance, so each set call overwrites the corners tested by the
	 * previous check.
	 */
	private boolean isPointOnMarker(float x, float y){
		
		// box-based comparison
		box.set(gpsSymbol);
		if (box.isPointInBox(x, y)) return true;
		box.set(textBox);
		if (box.isPointInBox(x, y)) return true;
		
		return false;
	}
	
	void setLocPointer(Bitmap locationPointer){
		LocPointer =  locationPointer;
	}
	
	/**
	 * 
	 * Draws a pointer/icon on Canvas
	 * @param canvas - current android's canvas
	 */
	void draw(Canvas canvas, View messageView) {
		
		if (canvas==null) return;
		
		if (isOnRadar && isInView) {
	
			// Rotates the horizontal shift by the negative orientation; with shiftY 10 and
			// orientation pi/2, tr_X is about 0 and tr_Y is -10.
			final double textAngleRadians = -GeoLocationManager.getDeviceOrientationAngleRadians();
			tr_X = (float) Math.cos(textAngleRadians) * shiftY;
			tr_Y = (float) Math.sin(textAngleRadians) * shiftY;
	
			drawIcon(canvas, messageView);
			
			if(debugGpsPosition){
			drawPosition(canvas, messageView);}
		}

	}

	/**
	 * The symbol is created once from LocPointer with the adapter's size, then moved up by half
	 * its height on each frame.
	 */
	private void drawIcon(Canvas canvas, View messageView){
		
		// check canvas existance
		Objects.requireNonNull(canvas);

		// init symbol
		if (gpsSymbol==null) gpsSymbol = new PaintableIcon(LocPointer, this._markerViewAdapter.getWidth(), this._markerViewAdapter.getHeight() );
		
		float rX=(float)getScreenPosition().X, rY=(float)getScreenPosition().Y;
		final float angle = 0.0f;
		final float scale = 1.0f;
		
		// set symbol's coordinates
		gpsSymbol.setCoordinates(0, -gpsSymbol.getHeight()/2 );
		
		// init symbolContainer
		if (symbolContainer==null){
			// Containers are created on first use and later reset in place instead of being
			// rebuilt on every frame.
			symbolContainer = new PaintablePosition(gpsSymbol, rX, rY, angle, scale);
		}
		else{
			symbolContainer.set(gpsSymbol, rX, rY, angle, scale);
		}
		
		// paint symbolContainer
		symbolContainer.paint(canvas, messageView);
		
	}
	
	private void drawText(Canvas canvas, View messageView){
		
		// check canvas existance
		Objects.requireNonNull(canvas);

		// set text
		textStr.setLength(0);
		if (distance<1000)
			textStr.append(_geoElement.getName()).append(" (").append(DECIMAL_FORMAT.format(distance)).append("m)");
		else
			textStr.append(_geoElement.getName()).append(" (").append(DECIMAL_FORMAT.format(distance/1000)).append("km)");

		// calculate text dimensions
		float height;
		height = canvas.getHeight()/30f;
		height = Math.round(height) + 1f;
		float margin = height / 2;
		margin = Math.round(margin) + 1f;

		// init text box
		if (textBox==null)
			textBox = new PaintableInfo(textStr.toString(), (int) margin, 300, this._iconImage, 100, 100);
		else
			textBox.set(textStr.toString(), (int) margin, 300);

		// set text to image
		float rX = (float) getScreenPosition().X + tr_X;
		float rY = (float) getScreenPosition().Y + tr_Y;
		
		textBox.setCoordinates(0, textBox.getHeight() / 2);
			
		// rotate marker if required, set 0 otherwise
		final float angle = GeoLocationManager._useMarkerAutoRotate ? 360f - GeoLocationManager.getDeviceOrientationAngle() : 0f;
		final float scale = 1.0f; 
		
		// init textContainer
		if (textContainer==null){
			textContainer = new PaintablePosition(textBox, rX, rY, angle, scale);
		}
		else{
			textContainer.set(textBox, rX, rY, angle, scale);
		}
		
		// paint marker text
		textContainer.paint(canvas, messageView);

	}

	private void drawPosition(Canvas canvas, View messageView){
		// check canvas existance
		Objects.requireNonNull(canvas);

		// Magenta debug point, drawn only while debugGpsPosition is true.
		if (positionPoint==null){
			positionPoint = new PaintablePoint(0xffff00ff, true);
		}
		
		float rX = (float) getScreenPosition().X;
		float rY = (float) getScreenPosition().Y;
		
		// keeps the last computed angle when auto-rotation is off
		if (GeoLocationManager._useMarkerAutoRotate) {
			currentAngle = 360f - GeoLocationManager.getDeviceOrientationAngle();
		}
		// Without auto-rotation currentAngle keeps the last computed value, starting at 0.
		final float angle = currentAngle;
		final float scale = 1.0f;
		
		if (positionContainer==null){
			positionContainer = new PaintablePosition(positionPoint, rX, rY, angle, scale);
		}
		else{
			positionContainer.set(positionPoint, rX, rY, angle, scale);
		}
		
		positionContainer.paint(canvas, messageView);
		
	}
	
	/**
	 * Starts from getMetrics sizes, which exclude window decorations, and then tries the
	 * full-screen size through reflection.
	 */
	private void setRealDeviceSizeInPixels() {
		// Get the real display size in pixels
		int currentapiVersion = Build.VERSION.SDK_INT;
 		WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    display.getMetrics(displayMetrics);
	    mWidthPixels = displayMetrics.widthPixels;
	    mHeightPixels = displayMetrics.heightPixels;
	    // includes window decorations (statusbar bar/menu bar)
	    if (currentapiVersion >= 14 && currentapiVersion < 17) 
	    {
	    	try {
	    		// API 14 to 16 expose raw sizes through these methods; any reflection failure
	    		// keeps the metrics values.
	    		mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
	    		mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
	    	} catch (Exception ignored) {
	    	}
	    }
	     // includes window decorations (statusbar bar/menu bar)
	    if (currentapiVersion >= 17) {
	    	try {
	    		Point realSize = new Point();
	    		// From API 17 getRealSize fills the point with the full display size, again
	    		// falling back silently to the metrics values.
	    		Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
	    		mWidthPixels = realSize.x;
	    		mHeightPixels = realSize.y;
	    	} catch (Exception ignored) {
	    	}
	    }
	}
	
	@Override
	public int compareTo(Object other) {
		// Orders markers by ascending distance; a null argument returns -1 and equal distances
		// compare as 0.
		final AugmentedMarker aug = (AugmentedMarker) other;
		if (aug == null)
		return -1;
		if (aug.distance == this.distance)
				return 0;
		else if (aug.distance > this.distance)
				return -1;
		return 1;
	}
	
	
	@Override
	public boolean equals (Object obj) {
		// Equality is by element id; a null id on this side makes every comparison false.
		if (obj == null || this._geoElement.getId() == null)
			return false;
		return this._geoElement.getId().equals(((AugmentedMarker)obj).getGeoElement().getId());
	}
	
	@Override
	public int hashCode() {
		// Hashes the same id equals compares, keeping both consistent for hashed collections.
		return  this._geoElement.getId().hashCode();
	}
	
	/**
	 * gpsSymbol is created as a PaintableIcon by drawIcon, so this cast expects drawIcon to have
	 * run.
	 */
	public void setIcon(Bitmap icon){
		((PaintableIcon)gpsSymbol).set(icon, this._markerViewAdapter.getWidth(), this._markerViewAdapter.getHeight());
	}
	
	
	
	/**
	 * Holds the four corners of a painted object in canvas coordinates, reused across hit tests.
	 */
	private static final class Box{
		
		private final float[] points = new float[]{0, 0};
		private final Matrix matrix = new Matrix();
		
		private float ulX = 0, ulY = 0;
		private float urX = 0, urY = 0;
		private float llX = 0, llY = 0;
		private float lrX = 0, lrY = 0;
		
		private void set(PaintableObject paintable){
			// A null paintable returns early and leaves the previous corners in place.
			if (paintable==null) return;
			float offsetX = paintable.getX();
			float offsetY = paintable.getY();
			// icon-based
			if (paintable instanceof PaintableGps || paintable instanceof PaintableCircle){ 
				// Icon-style paintables are anchored at their bottom centre, so the box starts
				// half a width left and a full height up.
				offsetX = -paintable.getWidth() / 2;
				offsetY = -paintable.getHeight();
			}
			// Each corner is mapped through a copy of the paintable's matrix so rotation, scale
			// and translation match what was drawn.
			matrix.set(paintable.matrix);
			points[0] = offsetX;
			points[1] = offsetY;
			matrix.mapPoints(points);
			ulX = points[0];
			ulY = points[1];
			points[0] = offsetX + paintable.getWidth();
			points[1] = offsetY;
			matrix.mapPoints(points);
			urX = points[0];
			urY = points[1];
			points[0] = offsetX;
			points[1] = offsetY + paintable.getHeight();
			matrix.mapPoints(points);
			llX = points[0];
			llY = points[1];
			points[0] = offsetX + paintable.getWidth();
			points[1] = offsetY + paintable.getHeight();
			matrix.mapPoints(points);
			lrX = points[0];
			lrY = points[1];
		}

	    /**
	     * Sign of the cross product: which side of the directed line from (x1,y1) to (x2,y2) the
	     * point lies on, 0 when on the line.
	     */
	    private static final byte side(float x1, float y1, float x2, float y2, float x, float y) {
	    	final float cross = (x2-x1)*(y-y1) - (y2-y1)*(x-x1);
	    	if (cross < 0) return -1;
			if (cross > 0) return 1;
			return 0;
	    }
	    
	    /**
	     * True when the point lies on opposite sides of two edges running the same way, meaning it
	     * sits between them.
	     */
	    private static final boolean between(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x, float y){
	    	final byte side1 = side(x1, y1, x2, y2, x, y);
	    	final byte side2 = side(x3, y3, x4, y4, x, y);
	    	return (side1 == side2 * -1);
	    }
	    
	    /**
	     * Inside when between top and bottom edges and between left and right edges; for box
	     * (0,0)-(10,10) and point (5,5) the sides are 1 and -1 both times, so it is inside.
	     */
	    private boolean isPointInBox(float x, float y){
	    	boolean bl = between(ulX, ulY, urX, urY, llX, llY, lrX, lrY, x, y);
	    	bl &= between(ulX, ulY, llX, llY, urX, urY, lrX, lrY, x, y);
	    	return bl;
	    }
		
		@Override
		public String toString() {
			return "ul=(" + ulX + ", " + ulY + ")" + " ur=(" + urX + ", " + urY + ")" + "\n" + "ll=(" + llX + ", " + llY + ")" + " lr=(" + lrX + ", " + lrY + ")";
		}
	}

}
