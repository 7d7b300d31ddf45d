/*
 * Draws geo-located markers over the camera view, lets the user select one by touch or by call,
 * and lights a blinking left or right arrow toward the selected marker when it is off screen.
 * updateUI compares each new set of GeoElements with the previous set by id, removes and creates
 * markers, then refreshes every icon, keeping _augmentedMarkers and the id map _markersHashMap in
 * step. onLocationChanged recomputes marker positions. onDraw sorts markers nearest first and
 * paints them farthest first through a static cache guarded by a static flag. onDestroy frees the
 * bitmaps and sets a flag that stops further drawing.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bradavan.ar.geo.ui.PaintableIcon;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AugmentedView extends View implements View.OnTouchListener{

	/**
	 * The set last passed to updateUI, kept so the next call can work out which elements were
	 * added or removed.
	 */
	private Set<GeoElement> _geoElements;
	private Location _location;
	/**
	 * Records whether the last touch, selection or rebind landed on a marker.
	 */
	private boolean _thereIsAMarkerClicked = false;
	
	/**
	 * The one selected marker. While set and visible in augmented reality, its icon is the
	 * selected bitmap and the arrows point toward it.
	 */
	private AugmentedMarker _markerClicked;
	/**
	 * Set by adjustForCollisions to the later marker of an in-view pair for which isGpsOnGps
	 * holds, so it ends holding the last such pair found.
	 */
	private AugmentedMarker _markerBehind;
	private GeoElement _geoElementClicked;
	
	/**
	 * Once onDestroy sets this, onDraw returns at once. No other method here checks it.
	 */
	private boolean destroyed = false;
	
	/**
	 * Static, so one flag is shared by every AugmentedView. compareAndSet in onDraw lets only one
	 * pass at a time fill and draw _cache.
	 */
	private static final AtomicBoolean _drawing = new AtomicBoolean(false);
	/**
	 * Static list of the markers copied in the last draw pass. It is shared across instances and
	 * emptied in onDestroy.
	 */
	private static final List<AugmentedMarker> _cache = new ArrayList<AugmentedMarker>();
	/**
	 * Static set of markers already handled in the current collision pass.
	 */
	private static final Set<AugmentedMarker> _updated = new HashSet<AugmentedMarker>();

	private Context _context;
	private IMarkerClickListener _markerClickListener;
	private MarkerViewAdapter _markerViewAdapter;
	private List<AugmentedMarker> _augmentedMarkers;
	/**
	 * Maps a GeoElement id to its marker. modifyAugmentedMarkerVisibility needs an entry for every
	 * element it is given.
	 */
	private HashMap<String, AugmentedMarker> _markersHashMap;
	private ArrowView _arrowView;
	private PaintableIcon _testPaintableIcon;
	private DisplayMetrics _metrics;
	/**
	 * Screen pixel size read once at construction, not the view's own size. onDraw uses the width
	 * to judge which screen edge the selected marker is nearer.
	 */
	private int _width, _height;
	/**
	 * Scratch field holding the marker most recently built by createGeoRecords.
	 */
	private AugmentedMarker _augmentedMarker;
	private Comparator<AugmentedMarker> _distanceSorter;  
	/**
	 * arrowView and its two arrow views must be non-null, because the animation starts on them
	 * right away.
	 */
	public AugmentedView(Context context,  MarkerViewAdapter markerViewAdapter, ArrowView arrowView, IMarkerClickListener markerClickListener) {
		super(context);
		
		_context = context;
		_markerClickListener = markerClickListener;
		_markerViewAdapter = markerViewAdapter;
		_arrowView = arrowView;
		_augmentedMarkers = new ArrayList<AugmentedMarker>();
		_markersHashMap = new HashMap<String, AugmentedMarker>();
		_testPaintableIcon = new PaintableIcon(null, 0, 0);
		
		
		destroyed = false;
		_metrics = _context.getResources().getDisplayMetrics();
		_width = _metrics.widthPixels;
		_height = _metrics.heightPixels;
		
		// Both arrows share one animation that fades from 0 to 1 over 500 ms and back, without
		// end. Whether an arrow is actually visible is set separately through setAlpha.
		final Animation anim = new AlphaAnimation(0.0f, 1.0f);
	    anim.setDuration(500);
	    anim.setInterpolator(new LinearInterpolator());
	    anim.setRepeatCount(Animation.INFINITE);
	    anim.setRepeatMode(Animation.REVERSE);
	    _arrowView._arrowLeft.startAnimation(anim);	
	    _arrowView._arrowRight.startAnimation(anim);	
	    
	    _distanceSorter = new Comparator<AugmentedMarker>() {

			@Override
			public int compare(AugmentedMarker object1,
					AugmentedMarker object2) {
				// Ascending distance, so index 0 is the nearest marker after sorting.
				return Double.compare(object1.distance, object2.distance);
			}

		};
		this.setOnTouchListener(this);	
	}
	
	/**
	 * No cache is consulted here: each call asks the adapter for a fresh view, selected or normal,
	 * and turns it into a bitmap with createBitmapFromView.
	 */
	public Bitmap getBitmapFromCache(GeoElement geoElement, boolean selected){
			View bitmapView = null;
	 	    if (selected) {
	 	        bitmapView = _markerViewAdapter.getSelectedView(geoElement);
	 	    } else {
	 	        bitmapView = _markerViewAdapter.getView(geoElement);
	 	    }
	
		return createBitmapFromView(_context, bitmapView);
	}
	
	/**
	 * Hit-tests markers in list order, which onDraw last sorted nearest first, so the nearer of
	 * two overlapping markers wins. A hit on a new marker returns the old one to its normal icon
	 * and gives the new one the selected icon, but only for elements shown in augmented reality.
	 * The listener hears about every hit, including a repeat on the same marker. A miss clears the
	 * selection, hides both arrows and reports a deselection. If there are no markers, nothing
	 * happens.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
            if (!_augmentedMarkers.isEmpty())
            {
                _thereIsAMarkerClicked = false;
                for (AugmentedMarker aMarker : _augmentedMarkers){
                    if (aMarker.handleClick(event.getX(), event.getY())) {

                        if (_markerClicked != aMarker)
                        {
                            if(_markerClicked != null)
                            {	
                            	if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
                            	{
                            		_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),false));
                            	} 
                            }

                            _markerClicked = aMarker;

                            if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
                          	{
                          		_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),true));
                          	} 
                            
                            _geoElementClicked = _markerClicked.getGeoElement();
                        }
                        // On a repeat hit, _geoElementClicked still holds the element from the
                        // earlier hit, so the listener gets the same element again.
                        _markerClickListener.onAugmentedOrMapClickListener(_geoElementClicked, this.getClass());
                        _thereIsAMarkerClicked = true; 
                        break;
                    }                   
                }
                if (!_thereIsAMarkerClicked)
                {
                    if(_markerClicked != null)
                    {
                    	if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
                    	{
                    		_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),false));
                    	} 
                    	_markerClicked = null;
                    	_geoElementClicked = null;
                    	_arrowView._arrowRight.setAlpha(0.0f);		    			
		    			_arrowView._arrowLeft.setAlpha(0.0f);
                    }
                    // Sent on every miss, even when nothing was selected before.
                    _markerClickListener.onAugmentedOrMapMarkerDeselected(this.getClass()); 
                }
            }
            // Returning false leaves the event unconsumed, so it falls through to the view's own
            // touch handling.
            return false;
    }
	
	/**
	 * Selects from code using GeoElement.equals, which compares ids. It swaps the icons like a
	 * touch does, but it neither calls the click listener nor changes the arrows. An element with
	 * no marker leaves the selection unchanged.
	 */
	public void selectMarker(GeoElement elem){
		 for (AugmentedMarker aMarker : _augmentedMarkers){
			 if(aMarker.getGeoElement().equals(elem)){
				 
				 if (_markerClicked != aMarker)
                 {
                     if(_markerClicked != null)
                     {	
                     	if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
                     	{
                     		_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),false));
                     	} 
                     }

                     _markerClicked = aMarker;
                     
                     
                     
                     if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
                   	{
                   		_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),true));
                   	} 
                     
                     _geoElementClicked = _markerClicked.getGeoElement();
                 }
                 _thereIsAMarkerClicked = true; 
                 break;
			 }
		 }
	}
	
	/**
	 * Rebinds the selection by id to the current marker object, for when markers have been
	 * rebuilt. As on the other paths, only elements shown in augmented reality get the selected icon.
	 */
	public void resetSelected()
    {
    	if(_markerClicked != null)
    	{
	    	for(AugmentedMarker marker : _augmentedMarkers)
	    	{
	    		if(TextUtils.equals(marker.getGeoElement().getId(), _markerClicked.getGeoElement().getId()))
	    		{
	    			_markerClicked = marker;
	    			_geoElementClicked = marker.getGeoElement();
	    			
	    			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	    	    	_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),true));
	    	    	_thereIsAMarkerClicked = true;
	    		}
	    	}
    	}
    }
	
	/**
	 * Clears the selection and hides both arrows, even when nothing was selected. Unlike a missed
	 * touch, it sends nothing to the listener.
	 */
	public void deselectMarker()
	{
		if(_markerClicked!=null)
		{
			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
        	{
				_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(),false));
        	} 
        	_markerClicked = null;
        	_geoElementClicked = null;
		}
		
		_thereIsAMarkerClicked = false;
		_arrowView._arrowRight.setAlpha(0.0f);		    			
		_arrowView._arrowLeft.setAlpha(0.0f);
	}
	
 	@Override
    protected void onDraw(Canvas canvas)  {
    	
    	if(destroyed)
            return;
    	// The list is sorted on every frame, so draw order and touch hit order follow the current
    	// distances.
    	Collections.sort(_augmentedMarkers, _distanceSorter);
    	// While this static flag is off, neither the markers nor the arrows are updated.
    	if(GeoLocationManager._GeoLocAugmentationActive)
    	{
    		// If another pass holds the flag, marker drawing is skipped for this frame, but the
    		// arrow logic below still runs.
    		if(_drawing.compareAndSet(false, true)) //Copy the markers into the cache before drawing
            {
                _cache.clear();
                for (final AugmentedMarker marker : _augmentedMarkers) {
                    // shiftY is reset before update so every marker starts each frame with no
                    // vertical offset.
                    marker.shiftY = 0;
                    marker.update(canvas, 0, 0);
                    _cache.add(marker);
                }

                //Draw from the farthest to the nearest marker
                final ListIterator<AugmentedMarker> li = _cache.listIterator(_cache.size());
                while (li.hasPrevious())
                    li.previous().draw(canvas, this);
                

                _drawing.set(false);
            }
    		if(_markerClicked != null)
    		{
		    	// With positive Z, a marker in view hides both arrows. Otherwise the nearer screen
		    	// edge decides. For example, with width 1080 and X = -200, |−200| = 200 is less
		    	// than |−1280| = 1280, so the left arrow lights. With X = 1500, 1500 is more than
		    	// 420, so the right arrow lights.
		    	if(_markerClicked.getScreenPosition().Z > 0)
		    	{
		    		if(_markerClicked.isInView)
		    		{	
		    			_arrowView._arrowLeft.setAlpha(0.0f);		    			  		    			
		    			_arrowView._arrowRight.setAlpha(0.0f);		    			
		    		}
		    		else if(Math.abs(_markerClicked.getScreenPosition().X) < Math.abs(_markerClicked.getScreenPosition().X - _width)){		    		
		    			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	              		{
		    				_arrowView._arrowLeft.setAlpha(1.0f); 
	              		} 
		    			
		    			_arrowView._arrowRight.setAlpha(0.0f);		    			
		    			
		    		}
		    		else
		    		{
		    			_arrowView._arrowLeft.setAlpha(0.0f);
		    			
		    			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	              		{
		    				_arrowView._arrowRight.setAlpha(1.0f);
	              		} 
		    		}
		    	}
		    	else {
		    		// With Z not positive the test is reversed and isInView is not checked. With
		    		// width 1080 and X = 900, 900 is more than 180, so the left arrow lights.
		    		if(Math.abs(_markerClicked.getScreenPosition().X) > Math.abs(_markerClicked.getScreenPosition().X - _width))
		    		{
		    			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	              		{
		    				_arrowView._arrowLeft.setAlpha(1.0f);
	              		}
		    			
		    			
		    			_arrowView._arrowRight.setAlpha(0.0f);		    			
		    		}
		    		else
		    		{
		    			_arrowView._arrowLeft.setAlpha(0.0f);
		    			
		    			if(_markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	              		{
		    				_arrowView._arrowRight.setAlpha(1.0f);
	              		} 
		    			
		    		}
		    	}
		    	// Keeps the arrows above sibling views after the markers have been drawn.
		    	_arrowView.bringToFront();
    		}
    	}	
    }
    /**
     * Hides the whole arrow view, whatever alpha the arrows hold. showArrowView restores it.
     */
    public void hideArrowView(){
    	if(_arrowView != null)
    	{
    		_arrowView.setVisibility(View.GONE);
    	}
    }
    public void showArrowView(){
    	if(_arrowView != null)
    	{
    		_arrowView.setVisibility(View.VISIBLE);
    	}
    }
    
    //Search for overlapping markers
    private void adjustForCollisions(Canvas canvas, List<AugmentedMarker> collection){
        // The set is static and shared, so it is emptied at the start of each pass. Markers out of
        // view are marked handled at once and never compared.
        _updated.clear();
        for (int outer = 0; outer < collection.size(); ++outer) {
            final AugmentedMarker marker1 = collection.get(outer);
            if (!_updated.contains(marker1)) {
                if (!marker1.isInView) {
                    _updated.add(marker1);
                    continue;
                }
                for (int inner = outer + 1; inner < collection.size(); ++inner) {
                    final AugmentedMarker marker2 = collection.get(inner);
                    if (!_updated.contains(marker2)) {
                        if (!marker2.isInView) {
                            _updated.add(marker2);
                        }
                        else {
                            // Equal markers are only marked handled. Any other in-view pair for
                            // which isGpsOnGps holds overwrites _markerBehind.
                            if (marker1.equals(marker2)) {
                                _updated.add(marker2);
                            }
                            else if (marker1.isGpsOnGps(marker2)) {
                                this._markerBehind = marker2;
                            }
                        }
                    }
                }
                _updated.add(marker1);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight){
        super.onSizeChanged(width, height, oldwidth, oldheight);
    }
    
    /**
     * A null set is ignored. Differences are taken by GeoElement id, so an element with the same
     * id but changed fields is neither removed nor re-added. Its icon is still refreshed, because
     * the visibility pass below covers the whole new set. For example, old {A, B} and new {B, C}
     * removes A, creates C, then refreshes the icons of B and C.
     */
    public void updateUI(Set<GeoElement> geoElements)
    {
    	if(geoElements != null)
    	{
    		if(_geoElements != null)
    		{
    			Set<GeoElement> geoElementsToRemove = new HashSet<GeoElement>(_geoElements);
    			geoElementsToRemove.removeAll(geoElements);
    			
    			removeGeoRecords(geoElementsToRemove);
    			
    			Set<GeoElement> geoElementsToAdd = new HashSet<GeoElement>(geoElements);
    			geoElementsToAdd.removeAll(_geoElements);
    			
    			createGeoRecords(geoElementsToAdd, _location);
    		}
    		else
    		{
    			createGeoRecords(geoElements, _location);
    		}
    		// Keeps the caller's set object itself, and onDestroy clears that same object.
    		_geoElements = geoElements;
    		modifyAugmentedMarkerVisibility(geoElements);
    	}
    }
    
    /**
     * location is whatever onLocationChanged last stored, which may still be null before the first
     * fix.
     */
    private void createGeoRecords(Set<GeoElement> geoElements, Location location)
    {
    	if(geoElements != null)
    	{
	        for(GeoElement geoElement : geoElements)
	        {
	            _augmentedMarker = new AugmentedMarker(getContext(), geoElement, _markerViewAdapter, location);
	            
	            _augmentedMarker.base_orientation_x = 90;
	            _augmentedMarker.base_orientation_y = 0;
	            _augmentedMarker.base_orientation_z = 0;
	            _augmentedMarker.base_scale_x = 50;
	            _augmentedMarker.base_scale_y = 50;
	            _augmentedMarker.base_scale_z = 50;
	            _augmentedMarker.noAltitude = true;
	            
	            // Elements hidden from augmented reality get no icon here. The visibility pass
	            // that updateUI runs right after this gives them one.
	            if(geoElement.getVisibilityParam()==GeoElementVisibility.ON_ALL || geoElement.getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	            {
		            _augmentedMarker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement,false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
	            }
				_augmentedMarkers.add(_augmentedMarker);
				// A repeated id replaces the map entry, while the list keeps both markers.
				_markersHashMap.put(geoElement.getId(), _augmentedMarker);
	        }
    	}
    }
    
    private void modifyAugmentedMarkerVisibility(Set<GeoElement> geoElements)
    {
    	if(geoElements != null)
    	{
    		for(GeoElement geoElement : geoElements)
    		{
	        	// The lookup depends on createGeoRecords having already registered this id, which
	        	// updateUI does before calling here.
	        	AugmentedMarker marker = _markersHashMap.get(geoElement.getId());
	        	if(geoElement.getVisibilityParam()==GeoElementVisibility.ON_ALL || geoElement.getVisibilityParam()==GeoElementVisibility.ON_AUGMENTED_REALITY)
	    	    {
	        		// Matching by id rebinds the selection to the current marker object and gives
	        		// it the selected icon. Every other visible marker gets the normal icon.
	        		if(_markerClicked != null && TextUtils.equals(marker.getGeoElement().getId(), _markerClicked.getGeoElement().getId()))
		    		{
		    			_markerClicked = marker;
		    			_geoElementClicked = marker.getGeoElement();
		    			_thereIsAMarkerClicked = true;	    			
		    			
		    			marker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement,true), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
		    		}
	        		else
	        		{
	        			marker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement,false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
	        		}
	    	    }	
	        	else 
	        	{
    	    		// Hidden elements get a 1×1 bitmap, so the marker still holds an icon of
    	    		// minimal size rather than none.
    	    		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	        		
	        		marker.gpsSymbol = new PaintableIcon(bmp, 1, 1);	        		    	    			
	        	}
    		}
    	}
    }
    
    /**
     * The native marker is deleted by id even when no Java marker matched. A removed marker that is
     * selected is deselected first, and its id map entry goes with it.
     */
    private void removeGeoRecords(Set<GeoElement> geoElements)
    {
    	for(GeoElement geoElement : geoElements)
        {
    		//Search and remove the geoObject
    		for(int i = 0; i < _augmentedMarkers.size(); i++)
    		{
    			if(geoElement.equals(_augmentedMarkers.get(i).getGeoElement()))
    			{
    				if(_augmentedMarkers.get(i) == _markerClicked) deselectMarker();
    				// Stepping i back after a removal re-checks the element that moved into this
    				// index.
    				_augmentedMarkers.remove(i--);
    			}
    		}
    		_markersHashMap.remove(geoElement.getId());
    		GeoNativeWrapper.DeleteAugmentedMarker(geoElement.getId());
        }
    }
    
    /**
     * context must be an Activity because of the cast below. When the view measures to a positive
     * size, the bitmap comes from its R.id.image ImageView, which must hold a BitmapDrawable,
     * scaled to the adapter's size without filtering. Otherwise the view's drawing cache is
     * returned instead.
     */
    private Bitmap createBitmapFromView(Context context, View view) {
    	    	
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.measure(view.getWidth(), view.getHeight());
        view.layout(0, 0, view.getWidth(), view.getHeight());

        Bitmap bitmap = null;
        if(view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0)
        {
	        ImageView img = (ImageView) view.findViewById(R.id.image);
	        Bitmap rawBitmap = ( (BitmapDrawable) img.getDrawable() ).getBitmap();
	        bitmap = Bitmap.createScaledBitmap(rawBitmap, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
        }
        else
        {
        	bitmap = view.getDrawingCache();
        }
        return bitmap;
    }   
    
    /**
     * The location is stored so markers created later start from it, and every existing marker
     * recomputes its position from it now.
     */
    public void onLocationChanged(Location location)
    {
    	_location = location;
    	for(AugmentedMarker marker : _augmentedMarkers)
    	{
    		marker.calcRelativePosition(location);
    	}
    }
    
    public void onDestroy() 
    {
    	
        //Deallocate Bitmap icons and clean geoPoints
        if( _geoElements != null) {
        	 _geoElements.clear();
             _geoElements = null;
        }
        if (_augmentedMarkers != null) {

            for (AugmentedMarker marker : _augmentedMarkers) {
            	// Each marker's location pointer is replaced by a copy at most 2 px on a side. The
            	// gpsSymbol cast assumes every marker was given an icon, which the visibility pass
            	// provides for elements it has seen.
            	marker.setLocPointer(getResizedBitmap(marker.getLocPointer(), 2));
            	((PaintableIcon)marker.gpsSymbol).deallocateBitmap();
                marker.hide();
            }
            _augmentedMarkers.clear();
            _augmentedMarkers = null;
        }

        // _cache and _updated are static, so this also frees and hides markers that another
        // AugmentedView put there.
        if (_cache != null) {

            for (AugmentedMarker marker : _cache) {
            	if(marker.gpsSymbol != null){
            		((PaintableIcon)marker.gpsSymbol).deallocateBitmap();
            	}
                marker.hide();
            }
            _cache.clear();
        }

        if (_updated != null) {

            for (AugmentedMarker marker : _updated) {
            	if(marker.gpsSymbol != null){
            		((PaintableIcon)marker.gpsSymbol).deallocateBitmap();
            	}
                marker.hide();
            }
            _updated.clear();
        }
        if(_markerViewAdapter != null) {
        	_markerViewAdapter.destroy();
        }
        _markerViewAdapter = null;
        // Only onDraw checks this flag. The other methods still touch fields that are now null.
        destroyed = true;
    }
    
    
    /**
     * Fits the longer side to maxSize and keeps the aspect ratio. For example, 300×200 with
     * maxSize 2 gives ratio 1.5 and a result of 2×1, and 200×300 gives 1×2. A ratio below
     * 1/maxSize makes the width 0, which createScaledBitmap rejects.
     */
    public Bitmap getResizedBitmap(final Bitmap bitmap, final int maxSize) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final float ratio = (float)width / (float)height;
        final int finalWidth = (ratio > 1) ? maxSize : (int)((float)maxSize * ratio);
        final int finalHeight = (ratio > 1) ? (int)((float)maxSize / ratio) : maxSize;

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }
    /**
     * Scales by the smaller of the two ratios so the result fits inside maxSizeX×maxSizeY, and
     * each side is clamped to at least 1. For example, 400×200 into 100×100 takes the ratios 0.25
     * and 0.5, uses 0.25, and gives 100×50.
     */
    public static Bitmap scaleBitmap(final Bitmap bm, final int maxSizeX, final int maxSizeY) {

		final int width = bm.getWidth();
		final int height = bm.getHeight();

		final float ratioX = maxSizeX / (float)width;
		final float ratioY = maxSizeY / (float)height;
		final float middleRangeRatio = ( ratioX < ratioY ) ? ratioX : ratioY;
		int scaledX = (int)(middleRangeRatio * width);
		int scaledY = (int)(middleRangeRatio * height);

		if (scaledX <= 0)
			scaledX = 1;
		if (scaledY <= 0)
			scaledY = 1;

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(
				bm, scaledX,
				scaledY, true);

		Canvas tmpCanvas = new Canvas(resizedBitmap);

		return resizedBitmap;
	}
	
}
