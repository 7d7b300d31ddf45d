/*
 * Opens a camera with the chosen facing, configures its preview, and passes every preview frame to
 * the native AR code through two reusable callback buffers. A brightness-based refocus routine
 * also runs on those frames. Call onCreate before onResume: onCreate allocates the frame buffers
 * and surface that initCamera fills and binds. onResume opens and initialises the camera, and
 * onPause releases it. The frames counter picks the current buffer. Focus state is shared by three
 * paths: the timer thread raises _checkfocus, the preview callback reads and clears the flags, and
 * onTouch reads _isTracking.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class registers itself with setPreviewCallbackWithBuffer in initCamera, so onPreviewFrame
 * runs for each frame the camera writes into a queued buffer.
 */
public class CameraManager  implements Camera.PreviewCallback{
    
    // focus mode strings related to the camera device
    public static final String FOCUS_MODE_CENTER = "focus-center";
    /**
     * Both constants are app-level names, not platform focus modes. initCamera and setFocusMode
     * map each of them to FOCUS_MODE_AUTO and set _focusAtCenterActive, which starts the
     * half-second focus timer. The tap variant also sets _tapToFocusActive, which onTouch needs.
     */
    public static final String FOCUS_MODE_CENTER_W_TAP = "focus-center-with-tap-to-focus";

    /**
     * getZoomValue reports this constant, not the zoom the camera actually applied.
     */
    private final static int ZOOM_VALUE = 5;
    
    //camera device
    protected Camera _camera = null;
    /**
     * Set only by openCamera when a camera with the requested facing is found. Before that it
     * stays 0, which the orientation getters and calculateTapArea then use.
     */
    protected int _cameraID;
    
    //video frames
    protected ByteBuffer[] _frameData = null;
    /**
     * Never drawn by the code here. The preview needs a texture target to run, while the pixels
     * themselves arrive through the callback buffers.
     */
    protected SurfaceTexture _surface;
    /**
     * Counts delivered frames. frames % 2 picks the buffer expected to hold the current frame.
     */
    protected int frames = 0;
    
    //camera focus settings
    protected String saved_focus_mode = "infinity";
    /**
     * _isTracking remembers the native tracking state from the last focus check. _focusStep1 means
     * a scene change was seen and the code is waiting for the image to settle before it refocuses.
     */
    protected boolean _isTracking, _focusStep1;
    protected boolean _focusAtCenterActive, _tapToFocusActive;
    protected Timer _focusTimer;
    /**
     * Raised by the focus timer every 500 ms and cleared only when tracking is lost. Once set, the
     * focus check runs on every frame until then.
     */
    protected boolean _checkfocus;
    /**
     * Average brightness of five sampled rows. LastFocus holds the values from the last triggered
     * autofocus, and Prev holds the values from the previous checked frame.
     */
    protected float[] _avgRowsValuesLastFocus, _avgRowsValuesPrev;
    /**
     * Net count of steady frames. It rises on a steady frame and falls (never below 0) on an
     * unsteady one, and an autofocus fires at 8.
     */
    protected int _nframesSteady;
    
    //external processor
    protected ExternalComputerVisionProcessor externalProcessor = null;
    
    //current camera facing mode (EnableFrontCamera and EnableBackCamera have to be called before the camera is opened)
    private static int _camera_facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    //parent fragment needed to retrieve camera rotation
    protected Fragment _parent = null;
    
    /**
     * Does not open the camera. The parent fragment is kept only to reach its activity's display
     * for rotation and tap mapping.
     */
    public CameraManager(Fragment parent) {
        _camera = null;
        _surface = null;
        this.frames = 0;
        saved_focus_mode = "null";
        _parent = parent;
    }
    
    /**
     * Static, so it applies to every instance, but only at the next openCamera.
     */
    public static void  EnableFrontCamera(){
        _camera_facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
    
    public static void EnableBackCamera(){
        _camera_facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }
    
    /**
     * The processor is called from onPreviewFrame, on the preview callback thread, after the
     * native Process step.
     */
    public void SetExternalProcessor(ExternalComputerVisionProcessor processor) {
        externalProcessor = processor;
    }
    
    public void DisableExternalProcessor() {
        externalProcessor = null;
    }
    
    /**
     * Returns without doing anything if openCamera found no camera. All parameter choices are
     * collected into one Parameters object and applied with a single setParameters call before the
     * buffers are sized and the preview starts.
     */
    protected void initCamera() throws IOException  {
            
        if (_camera == null) {
            return;
        }
        _camera.setPreviewTexture(_surface);
        
        Parameters params = _camera.getParameters();
        // camera-specific initialization
        List<int[]> supportedPreviewFpsRanges = params.getSupportedPreviewFpsRange();
        // Picks the range with the highest maximum, and breaks ties by the highest minimum. With
        // ranges [15000,30000], [7000,24000] and [30000,30000], the result is [30000,30000].
        if(supportedPreviewFpsRanges.size() > 0){
            int best_max = 0;
            int best_min = 0;
            for(int i=0;i<supportedPreviewFpsRanges.size();i++){
                if( (supportedPreviewFpsRanges.get(i)[1]>best_max) 
                        || ((supportedPreviewFpsRanges.get(i)[1]==best_max) && (supportedPreviewFpsRanges.get(i)[0]>best_min))  ){
                    best_max = supportedPreviewFpsRanges.get(i)[1];
                    best_min = supportedPreviewFpsRanges.get(i)[0];
                }
            }
            params.setPreviewFpsRange(best_min, best_max);
        }
        
        List<String> focusModes = params.getSupportedFocusModes();
        // cancelAutoFocus is wrapped because the camera can throw here, and any failure is
        // ignored.
        try {
            _camera.cancelAutoFocus();
        } catch (Exception e) {
            //do nothing
        }
        _tapToFocusActive = false;
        _focusAtCenterActive = false;
        // Order of preference: the two centre modes, then the saved mode if the device lists it,
        // then continuous video, then auto. If none is supported, the device's current focus mode
        // is left as it is.
        if (CameraManager.FOCUS_MODE_CENTER.equals(saved_focus_mode)) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            _focusAtCenterActive = true;
        } else if (CameraManager.FOCUS_MODE_CENTER_W_TAP.equals(saved_focus_mode)) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            _tapToFocusActive = true; 
            _focusAtCenterActive = true;
        } else if (focusModes.contains(saved_focus_mode)) {
            params.setFocusMode(saved_focus_mode);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        
        // Unlocks exposure and white balance so both can keep adapting while tracking.
        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(false);
        }
        if (params.isAutoWhiteBalanceLockSupported()) {
            params.setAutoWhiteBalanceLock(false);
        }
        
        List<String> effects = params.getSupportedColorEffects();
        for (int i = 0; i < effects.size(); i++) {
            if (Camera.Parameters.EFFECT_NONE.equals(effects.get(i))) {
                params.setColorEffect(Camera.Parameters.EFFECT_NONE);
            }
        }

        List<String> antibanding = params.getSupportedAntibanding();
        for (int i = 0; i < antibanding.size(); i++) {
            if (Camera.Parameters.ANTIBANDING_OFF.equals(antibanding.get(i))) {
                params.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
            }
        }
        
        // The timer runs only while centre focus is active. Otherwise any existing timer is
        // stopped.
        if (!_focusAtCenterActive) {
            if (_focusTimer != null) {
                _focusTimer.cancel();
            }
        } else {
            createFocusTimer();
        }
        
        List<Size> supportedSizes = params.getSupportedPreviewSizes();
		
        // These native frame dimensions are kept as the request when no supported size qualifies.
        int width = ARNativeWrapper.CameraFrameWidth();
        int height = ARNativeWrapper.CameraFrameHeight();
        float minDistance = 9999.0f;

        if(supportedSizes.size()>0){

            for(int i=0;i<supportedSizes.size();i++){
                // Every candidate size is logged at error level.
                Log.e("BradavanSDK", "w="+supportedSizes.get(i).width+
                                " h="+supportedSizes.get(i).height);
                int w = supportedSizes.get(i).width;
                int h = supportedSizes.get(i).height;
                float ratio = (float)w/h;
                float targetRatio = 4.0f/3.0f;
                float currDistance = Math.abs(targetRatio-ratio);
                // Keeps the size closest to 4:3 whose width is between 640 and the native frame
                // width. Because the comparison is strict, the first of several equal matches
                // wins. With a native width of 1280 and sizes 1280x720 (distance 0.444) and
                // 640x480 (distance 0), the request is 640x480.
                if(currDistance<minDistance && w>=640 && w<=ARNativeWrapper.CameraFrameWidth()) {
                    width = w;
                    height = h;
                    minDistance = currDistance;
                }
            }
        }
        
        params.setPreviewSize(width,height);
        Log.e("BradavanSDK", "Requested resolution:"+width+" x "+height);
        
        List<String> scenemodes = params.getSupportedSceneModes();
        if (scenemodes != null) {
            for (int i = 0; i < scenemodes.size(); i++) {
                if (Camera.Parameters.SCENE_MODE_AUTO.equals(scenemodes.get(i))) {
                    params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                }
            }
        }
        
        List<String> whitebalancemodes = params.getSupportedWhiteBalance();
        if (whitebalancemodes != null) {
            for (int i = 0; i < whitebalancemodes.size(); i++) {
                if (Camera.Parameters.WHITE_BALANCE_AUTO.equals(whitebalancemodes.get(i))) {
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }
            }
        }
        
        if (params.isZoomSupported()) {
            int zoom = params.getMaxZoom();
            // Requests the fixed zoom step ZOOM_VALUE, or the maximum zoom when that is lower.
            params.setZoom(Math.min(ZOOM_VALUE, zoom));
        }
        _camera.setParameters(params);
        
        // The parameters are read back so the buffers match the preview size the camera reports,
        // not the requested one.
        params = _camera.getParameters();
        
        int imageWidth = params.getPreviewSize().width;
        int imageHeight = params.getPreviewSize().height;
        
        // Twelve bits per pixel, the size of the default NV21 preview format. For 640x480 that is
        // 640*480*3/2 = 460800 bytes per buffer.
        _frameData[0] = ByteBuffer.allocateDirect(imageWidth * imageHeight * 3 / 2);
        _frameData[1] = ByteBuffer.allocateDirect(imageWidth * imageHeight * 3 / 2);
        // The native side receives the size that was actually applied, along with the fixed
        // projection arguments.
        ARNativeWrapper.SetCameraOriginalSize(imageWidth, imageHeight);
        ARNativeWrapper.SetCameraFrameHeight(imageHeight);
        ARNativeWrapper.SetCameraFrameWidth(imageWidth);
        ARNativeWrapper.InitProjectionMatrix(60.f, 48.f);
        
        // Both buffers are queued so the camera can fill one while the other is processed. The
        // callback is set before startPreview so the first frame already goes to this object.
        _camera.addCallbackBuffer(_frameData[0].array());
        _camera.addCallbackBuffer(_frameData[1].array());
        _camera.setPreviewCallbackWithBuffer(this);

        _camera.startPreview();
    }

    protected void createFocusTimer() {
        // A new Timer is created on every call, replacing the one before. The scheduled task only
        // raises a flag, and the focus work itself runs on the preview thread.
        if (_focusTimer != null) _focusTimer.cancel();
        _focusTimer = new Timer();
        // Timer runs the task on its own background thread, first after 500 ms and then every 500
        // ms.
        _focusTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                _checkfocus = true;

            }
        }, 500, 500);
    }
    
    

    // Called when a new preview frame is ready.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        
        // The preview size is read from the camera parameters on every frame.
        Camera.Parameters params = camera.getParameters();
        int width = params.getPreviewSize().width;
        int height = params.getPreviewSize().height;
        
        // The camera writes into the queued array, which backs _frameData[frames % 2], so the
        // native code reads the new pixels through that buffer. The last flag is true only for the
        // front-facing camera.
        ARNativeWrapper.UpdateProcessImage(_frameData[this.frames % 2], width, height, _frameData[this.frames % 2].arrayOffset(), true, (_camera_facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
        
        //Start processing
        int result = ARNativeWrapper.Process();

        // isRecognitionRunning returns true here, so the processor call depends only on a
        // processor being set.
        if(isRecognitionRunning() && externalProcessor!=null) {
            //external processor
            externalProcessor.ProcessImage(_frameData[this.frames % 2], width, height, _frameData[this.frames % 2].arrayOffset(), true, getCurrentCameraOrientation());
        }
        // The model-view update runs only when Process returned a positive result.
        if(isRecognitionRunning()) {
            if(result >0) {
                //Determine the world modelview matrix
                ARNativeWrapper.UpdateModelViewMatrix();
            }
        }
        
        // The delivered array goes back into the queue. Without this the camera runs out of
        // buffers and drops frames.
        _camera.addCallbackBuffer(data);

        // After this increment, (frames+1) % 2 equals the index just processed, which is the
        // buffer that computeAvgRowsValues reads.
        this.frames++;
        
        // Both operands are boolean, so the non-short-circuit | gives the same result as ||. The
        // check runs on the timer's signal, and on every frame while a scene change is pending.
        if(_checkfocus | _focusStep1) {
            // When tracking is gained, the pending step is dropped and continuous video focus
            // takes over. When tracking is lost, the mode goes back to AUTO so the autoFocus calls
            // below take effect, and timer checks stop until the timer fires again.
            if (ARNativeWrapper.IsTracking()) {
                if (!_isTracking) {
                    _nframesSteady = 0;
                    _focusStep1 = false;
                    _isTracking = true;
                    try {
                        _camera.cancelAutoFocus();
                    } catch (Exception e) {
                    }
                    Camera.Parameters params2 = _camera.getParameters();
                    params2.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    _camera.setParameters(params2);		
                    
                }
            }else {
                if (_isTracking) {
                    Camera.Parameters params2 = _camera
                                    .getParameters();

                    params2.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    _camera.setParameters(params2);
                    _isTracking = false;
                    _checkfocus = false;
                }
                // Brightness is measured only while tracking is absent.
                computeAvgRowsValues();
            }
        }
        
    }
    
    /**
     * Sums luma bytes over columns w/5 to 4w/5 of rows at 30%, 40%, 50%, 60% and 70% of the
     * height. With w=640 and h=480, row 0 starts at index 640*144 = 92160, and j runs from 128 to
     * 511. Each sum is divided by the full width w, so the values are 0.6 of the sampled mean, and
     * the thresholds 10 and 3 apply on that scale.
     */
    protected void computeAvgRowsValues() {
        int w = ARNativeWrapper.ProcessWidth();
        int h = ARNativeWrapper.ProcessHeight();
        int pixelDistance = 1;
        float[] avgRowsValues = new float[_avgRowsValuesLastFocus.length];

        float deltaPeaks = 0;
        for (int i = 0; i < _avgRowsValuesLastFocus.length; i++) {

            avgRowsValues[i] = 0f;
            for (int j = w / 5; j < 4.0 * w / 5.0; j += pixelDistance) {
                    avgRowsValues[i] += (_frameData[(frames+1)%2].get((int) (w * (0.3 * h + h * 0.1 * i) + j)) & 0xff);
            }
            avgRowsValues[i] /= (float) w;
            
            deltaPeaks += Math.abs(avgRowsValues[i]
                            - _avgRowsValuesLastFocus[i]);

        }

        deltaPeaks /= _avgRowsValuesLastFocus.length;

        // Phase one waits until the mean change against the values from the last focus exceeds 10,
        // which marks a scene change. Phase two compares each frame with the previous one and
        // waits for the image to settle.
        if (!_focusStep1) {
            if (deltaPeaks > 10.0f) {
                _focusStep1 = true;
            }
        } else {
            deltaPeaks = 0;
            for (int i = 0; i < _avgRowsValuesLastFocus.length; i++) {
                deltaPeaks += Math.abs(avgRowsValues[i]
                                - _avgRowsValuesPrev[i]);
            }
            deltaPeaks /= _avgRowsValuesLastFocus.length;
            if (deltaPeaks < 3.0f) {
                _nframesSteady++;
                // For example, 8 steady frames in a row trigger the autofocus. A sequence of 5
                // steady, 2 unsteady and 5 steady frames also reaches 8, at its 12th frame.
                if (_nframesSteady >= 8) {

                    try {
                        _camera.cancelAutoFocus();
                    } catch (Exception e) {
                    }
                    List<Area> listfoc = new ArrayList<Area>();
                    // Camera focus coordinates run from -1000 to 1000, so this is the central
                    // 300x300 square, given the maximum weight of 1000.
                    Rect r = new Rect(-150, -150, 150, 150);

                    listfoc.add(new Area(r, 1000));

                    Camera.Parameters params2 = _camera
                                    .getParameters();
                    params2.setFocusAreas(listfoc);

                    try {
                        _camera.setParameters(params2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Focus runs with no completion callback. The current values become the
                        // new baseline, and phase one starts again.
                        _camera.autoFocus(null);
                    } catch (Exception e) {
                    }
                    _focusStep1 = false;
                    for (int i = 0; i < _avgRowsValuesLastFocus.length; i++) {
                        _avgRowsValuesLastFocus[i] = avgRowsValues[i];
                    }
                    _nframesSteady = 0;
                }

            }else {
                _nframesSteady = Math.max(_nframesSteady - 1, 0);
            }

        }
        // The previous-frame values are updated on every call, in both phases.
        for (int i = 0; i < _avgRowsValuesLastFocus.length; i++) {
            _avgRowsValuesPrev[i] = avgRowsValues[i];
        }
    }
    
    
    /**
     * Must run before onResume, because initCamera binds _surface and writes into _frameData. The
     * focus state reset here is reset again in onResume.
     */
    public void onCreate() {
        _frameData = new ByteBuffer[2];
        _surface = new SurfaceTexture(0);

        _avgRowsValuesLastFocus = new float[5];
        _avgRowsValuesPrev = new float[5];
        _checkfocus = false;
        _nframesSteady = 0;
        _focusStep1 = false;
        _isTracking = false;
        // This is true here only if setFocusMode turned centre focus on earlier.
        if (_focusAtCenterActive) {
            createFocusTimer();
        }
    }
    
    
    /**
     * Maps a screen tap to the top-left corner of a 300x300 focus rectangle in the camera's
     * -1000..1000 space. The rotation is taken from the current display and the sensor
     * orientation.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((WindowManager) _parent.getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(displaymetrics);
        int displayRotation = display.getRotation();
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(_cameraID, cameraInfo);
        int degrees = 0;
        switch (displayRotation) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        // For example, a sensor orientation of 90 with ROTATION_0 gives 90. Screen y then becomes
        // camera x, and mirrored screen x becomes camera y.
        int displayOrientation = (cameraInfo.orientation + 360 - degrees) % 360;
        int mappedX = 0;
        // map the tap point to camera coordinates (-1000..1000), offset by half of the 300x300 focus area
        switch (displayOrientation) {
        case 0:
            // Subtracting 150 centres the 300-wide square on the tap. Clamping the corner to 700
            // keeps the far edge at or below 1000. With heightPixels 1920 and y=960: 960*2000/1920
            // - 1000 - 150 = -150, giving a rectangle from -150 to 150.
            mappedX = clamp((int) x * 2000 / displaymetrics.widthPixels - 1000 - 150, -1000, 700);
            mappedX = clamp(mappedX, -1000, 700);
            
            y = clamp((int) y * 2000 / displaymetrics.heightPixels - 1000 - 150, -1000, 700);
            y = clamp((int) y, -1000, 700);
            
            x = mappedX;
            
            break;
        case 90:
            mappedX = clamp((int) y * 2000 / displaymetrics.heightPixels - 1000 - 150, -1000, 700);
            mappedX = clamp(mappedX, -1000, 700);
            
            y = clamp((int) (displaymetrics.widthPixels - x) * 2000 / displaymetrics.widthPixels - 1000 - 150, -1000, 700);
            y = clamp((int) y, -1000, 700);
            
            x = mappedX;
            
            break;
        case 180:
            x = clamp((int) (displaymetrics.widthPixels - x) * 2000 / displaymetrics.widthPixels - 1000 - 150, -1000, 700);
            x = clamp((int) x, -1000, 700);
            
            y = clamp((int) (displaymetrics.heightPixels - y) * 2000 / displaymetrics.heightPixels - 1000 - 150, -1000, 700);
            y = clamp((int) y, -1000, 700);
    
            break;
        // Covers 270 and any other value.
        default:
            mappedX = clamp((int) (displaymetrics.heightPixels - y) * 2000 / displaymetrics.heightPixels - 1000 - 150, -1000, 700);
            mappedX = clamp(mappedX, -1000, 700);
            
            y = clamp((int) x * 2000 / displaymetrics.widthPixels - 1000 - 150, -1000, 700);
            y = clamp((int) y, -1000, 700);
            
            x = mappedX;
            
            x = clamp((int) x, -1000, 700);
        }
        
        RectF rectF = new RectF(x, y, x + 300, y + 300);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));
    }
        
    
    /**
     * Acts only on finger-up while tap-to-focus is on. Taps are ignored while tracking, when
     * continuous video focus is in use. It always returns true, consuming the event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if(_tapToFocusActive) {
            
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                if (_isTracking) {
                    return true;
                }
                try {
                    _camera.cancelAutoFocus();
                } catch (Exception e1) {
                }
                List<Area> listMetering = new ArrayList<Area>();
                Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);

                listMetering.add(new Area(focusRect,
                                1000));

                Camera.Parameters params2 = _camera.getParameters();

                params2.setFocusAreas(listMetering);

                params2.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);
                _camera.setParameters(params2);
                try {
                    _camera.autoFocus(null);
                } catch (Exception e) {
                }
            }
           
       }
       return true; 
    }
    
    
    /**
     * Opens the first camera whose facing matches and returns null if there is none. In that case
     * _cameraID keeps its previous value.
     */
    protected Camera openCamera(){
        Camera retval = null;
        // Find the ID of the camera with the requested facing
        int cameraId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraManager._camera_facing) {
                cameraId = i;
                _cameraID = cameraId;
                retval = Camera.open(i);
                break;
            }
        }
        return retval;
    }

    /**
     * The camera is opened only when none is held, and initCamera returns early if opening failed.
     * The focus measurements are reset on every resume, so old baselines are discarded.
     */
    public void onResume() {
        
        if (_camera == null) {
            _camera = openCamera();
            try {
                initCamera();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        _avgRowsValuesLastFocus = new float[5];
        _avgRowsValuesPrev = new float[5];
        _checkfocus = false;
        _nframesSteady = 0;
        _focusStep1 = false;
        _isTracking = false;
    }
    
    /**
     * Drops the references only. The camera itself is released in onPause.
     */
    public void onDestroy() {
        _frameData = null;
        _surface = null;
    }

    public void onPause() {
        // initCamera starts the focus timer again on resume.
        if (_focusTimer != null) _focusTimer.cancel();
        // The callback is cleared before release, and the field is nulled so onResume opens the
        // camera again.
        if (_camera != null) {
            _camera.stopPreview();
            _camera.setPreviewCallbackWithBuffer(null);
            _camera.release();
            _camera = null;
        }
    }
    
    /**
     * Returns true only when it actually switched the flash to torch mode. It returns false with
     * no camera, without torch support, or when the torch is already on.
     */
    public boolean enableTorch() {
        if(_camera == null) {
            return false;
        }
        Parameters params = _camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();

        // Check if camera flash exists
        if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
            // Turn on the flash
            if (!Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                _camera.setParameters(params);
                return true;
            }else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Torch support must be listed even to turn the flash off. Returns true only when the mode
     * actually changed.
     */
    public boolean disableTorch() {
        if(_camera == null) {
            return false;
        }
            Parameters params = _camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();

            // Check if camera flash exists
            if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                // Turn off the flash
                if (!Parameters.FLASH_MODE_OFF.equals(params.getFlashMode())) {
                    params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    _camera.setParameters(params);
                    return true;
                }else {
                    return false;
                }
            } else {
                return false;
            }
    }
    
    /**
     * The mode is stored, so initCamera applies it again on the next resume; with no open camera
     * that is all. Note that _focusAtCenterActive is never cleared here, so once centre focus is on
     * it stays on.
     */
    public void setFocusMode(String focusmode) {
        // Each branch below fires only if the device supports the mode and it differs from the
        // current one. When the camera is already in AUTO, the centre branches are skipped, and
        // their flags are set only by the next initCamera.
        _tapToFocusActive = false;
        
        this.saved_focus_mode = focusmode;
        if(_camera == null) {
            return;
        }
        
        Parameters params = _camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        boolean changed = false;
        if(( "null".equals(focusmode) || 
                CameraManager.FOCUS_MODE_CENTER.equals(focusmode)) &&
                focusModes.contains(Parameters.FOCUS_MODE_AUTO)
                    && !Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            _focusAtCenterActive = true;
            changed = true;
        }else if (CameraManager.FOCUS_MODE_CENTER_W_TAP.equals(focusmode)
                && focusModes
                .contains(Parameters.FOCUS_MODE_AUTO)
                && !Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            _tapToFocusActive = true;
            _focusAtCenterActive = true;
            changed = true;
        }else if(Parameters.FOCUS_MODE_MACRO.equals(focusmode)
                && focusModes
                .contains(Parameters.FOCUS_MODE_MACRO)
                && !Parameters.FOCUS_MODE_MACRO.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_MACRO);
            changed = true;
        }else if(Parameters.FOCUS_MODE_INFINITY.equals(focusmode)
                && focusModes
                .contains(Parameters.FOCUS_MODE_INFINITY)
                && !Parameters.FOCUS_MODE_INFINITY.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
            changed = true;
        }else if(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusmode)
                && focusModes
                .contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                && !Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            changed = true;
        }else if(Parameters.FOCUS_MODE_AUTO.equals(focusmode)
                && focusModes
                .contains(Parameters.FOCUS_MODE_AUTO)
                && !Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
            params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            changed = true;
        }
        
        // The timer is restarted on every call while centre focus is active.
        if (!_focusAtCenterActive) {
            if (_focusTimer != null) {
                _focusTimer.cancel();
            }
        } else {
            createFocusTimer();
        }
        
        // The preview restarts only when a mode was changed. Otherwise the camera keeps its
        // parameters, though the saved mode still applies at the next resume.
        if(changed) {
            _camera.stopPreview();
            _camera.setParameters(params);
            _camera.startPreview();
        }
    }
    
    /**
     * Returns the platform mode string, so it reports "auto" even when a centre mode is saved.
     * Returns "" without a camera.
     */
    public String getFocusMode() {
        if(_camera == null) {
            return "";
        }
        Parameters params = _camera.getParameters();
        return params.getFocusMode();
    }

    //returns camera orientation
    public int getCameraOrientation() {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(_cameraID, info);
        return info.orientation;
    }
    
    /**
     * Combines the sensor angle with the display rotation, using mirrored arithmetic for the front
     * camera. Back camera at 90 with ROTATION_90: (90-90+360)%360 = 0. Front camera at 270 with
     * ROTATION_0: (360-270)%360 = 90.
     */
    public int getCurrentCameraOrientation() {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(_cameraID, info);
        Display display = _parent.getActivity().getWindowManager().getDefaultDisplay();
        int degrees = 0;
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360))%360;
        } else {  // back-facing
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Expects min <= max, and the upper bound is checked first.
     */
    private int clamp(int value, int min, int max){
        if(value>max) return max;
        if(value<min) return min;
        return value;
}

    /**
     * Returns true unconditionally, so the checks in onPreviewFrame rest on the processor and the
     * native result. A subclass can override this.
     */
    public boolean isRecognitionRunning() {
        return true;
    }
    
    /**
     * Returns the constant request, not the camera's current zoom.
     */
    public int getZoomValue() {
        return ZOOM_VALUE;
    }
    
}
