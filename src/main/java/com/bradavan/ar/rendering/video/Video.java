package com.bradavan.ar.rendering.video;

import android.app.Activity;

/**
 * Wraps a {@link TexturePlayback} helper and keeps track of the playback state
 * (seek position, looping, restart and load requests) of a single video.
 */

@SuppressWarnings("deprecation")
public class Video {

    // Movie for the Targets:
    private TexturePlayback mVideoPlayerHelper = null;
    /**
     * Starts at -1 and returns to -1 on close(). reset() and SeekTo() set it to 0, and
     * pause_video() stores the current position minus 100 ms.
     */
    private int mSeekPosition = -1;
    // Playable types identifier
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";
    private int glTexture = -1;
    // The In-App Playback type defaults to playback on texture
    public TexturePlayback.MEDIA_TYPE mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

    // A boolean to indicate whether the video was playing when its state was last saved:
    public boolean mWasPlaying;

    // A boolean to indicate whether playback should start once the video is loaded:
    public boolean mPlayOnStart;

    // a boolean to represent if this is video is active also in terms of current playback position or not
    public boolean mActive = false;

    // a boolean to indicate if the video is currently being played
    public boolean isPlaying = false;

    // the containing activity
    public Activity mActivity = null;

    public boolean mLoadRequested = false;

    // this field is to be used to store video ID used in target button
    public String mVideoID = "";

    // this field is to be used to store scene ID used in target button
    public String mSceneID = "";

    private boolean mLooping = false;

    private boolean mRestartOnDetection = false;

    private boolean mPlayOnlyOnce = false;


    public boolean isPlayableFullscreen() {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }

    /**
     * Exact string match against mMediaSource.
     */
    public boolean isPlayingMovie(String type) {
        return mMediaSource.compareTo(type) == 0;
    }

    /**
     * mPlayOnStart follows mWasPlaying, so a video that was playing when saved resumes playing
     * once it is loaded.
     */
    public void setData(int seekpos, boolean wasplaying) {
        mSeekPosition = seekpos;
        mWasPlaying = wasplaying;
        mPlayOnStart = mWasPlaying;
    }

    /**
     * Order matters here. close() resets mWasPlaying but leaves mPlayOnStart alone, and init()
     * reuses the stored activity and texture. The replacement therefore starts at 0 with the
     * previous play-on-start choice.
     */
    public void reset(String mediaID, String mediaURL) {
        close();
        init(mediaID, mediaURL, mActivity, glTexture);
        setData(0, mPlayOnStart);
    }

    // initialize the video player used for the target
    public void init(String mediaID, String mediaURL, Activity activity, int texture) {
        mVideoPlayerHelper = new TexturePlayback();
        mVideoPlayerHelper.init(activity);
        mActivity = activity;
        glTexture = texture;
        mMediaId = mediaID;
        mMediaUrl = mediaURL;
        mActive = true;
        mLoadRequested = true;
    }

    public void setGLTexture(int texture) {
        // glTexture only changes if the helper accepts the new texture ID. A rejected ID leaves
        // the old one in place so the next call retries. This throws if init() has not run.
        if (glTexture != texture) {
            if (mVideoPlayerHelper.updateSurfaceTextureID(texture))
                glTexture = texture;
        }
    }

    /**
     * Acts only when isPlaying is true. The helper is unloaded and a reload is flagged, so
     * checkReload() or createVideoSurface() restores it at the saved position.
     */
    public void pause_activity() {
        // we pause the request only if it was playing,
        // otherwise it means video playback is not requested yet
        if (isPlaying) {

            if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            if (mVideoPlayerHelper != null) {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }
            // this tells we want to start the video
            // as soon as it is ready to be played
            // since it has been unloaded
            isPlaying = false;
        }
    }

    public void createVideoSurface() {
        // If setupSurfaceTexture fails, for example before the GL surface exists, the request
        // falls back to fullscreen. A pending load is sent at most once because the flag is
        // cleared after load().
        if (mVideoPlayerHelper != null) {
            // we configure the surface texture to receive the video data (this is for ON_TEXTURE playback)
            if (!mVideoPlayerHelper.setupSurfaceTexture(glTexture))
                // this is in case this method is called before GL_Surface is created:
                mCanRequestType = TexturePlayback.MEDIA_TYPE.FULLSCREEN;
            else
                mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

            // by default we request playback on texture. If unavailable fullscreen playback will be
            // selected by load automatically
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void checkReload() {
        // reload the video if a load has been requested
        if (mVideoPlayerHelper != null && mLoadRequested) {
            mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
            // clear the request so that the load is not repeated
            mLoadRequested = false;
        }
    }

    public void pause_video() {

        // we pause the request only if it was playing,
        // otherwise it means video playback is not requested yet
        if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()
                && (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING
                || mVideoPlayerHelper.isPlaying())) {
            // Stores a position 100 ms before the pause point, so a resume replays a short
            // overlap. For example, a pause at 5000 ms resumes from 4900 ms. Near the start the
            // value can go negative.
            mSeekPosition = mVideoPlayerHelper.getCurrentPosition() - 100;
            mVideoPlayerHelper.pause();
        }

    }

    public boolean isVideoPlaying() {
        return (mVideoPlayerHelper != null &&
                mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
    }

    public boolean isVideoPlayingorNotReady() {
        return (mVideoPlayerHelper != null
                && (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING
                || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY));
    }

    public void play(boolean fullScreen) {
        if (mVideoPlayerHelper != null) {

            if (fullScreen) {
                // If it is fullscreen only then we play fullscreen
                if (mVideoPlayerHelper.isPlayableFullscreen())
                    isPlaying = mVideoPlayerHelper.play(true, TexturePlayback.CURRENT_POSITION);
            } else {
                // After pause() or fullstop() the helper is unloaded with mLoadRequested set. This
                // reloads it before trying to play on texture.
                if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.UNLOADED)
                    checkReload();

                if (mVideoPlayerHelper.isPlayableOnTexture()) {
                    if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED
                            || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY
                            || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED
                            || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END) {
                        // A video that reached its end, or one set to restart on detection, starts
                        // again from 0 instead of the saved position.
                        if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection)
                            mSeekPosition = 0;
                        isPlaying = mVideoPlayerHelper.play(false, mSeekPosition);
                    } else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                        // Tapping a video that is playing toggles it to paused. The same 100 ms
                        // rewind as pause_video() applies.
                        mSeekPosition = mVideoPlayerHelper.getCurrentPosition() - 100;
                        mVideoPlayerHelper.pause();
                    }
                } else {
                    // in-texture playback is not supported, fullscreen is forced
                    if (mVideoPlayerHelper.isPlayableFullscreen())
                        isPlaying = mVideoPlayerHelper.play(true, TexturePlayback.CURRENT_POSITION);
                    else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR) {
                        // retry loading after an error
                        mLoadRequested = true;
                        checkReload();
                    }
                }

            }
        }
    }

    public boolean update() {
        // Returns true whenever on-texture playback is possible, even if nothing is playing.
        // Returns false when there is no helper.
        if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()) {
            // To be called in the loop (management of the state)
            if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {

                // looping setting changed?
                if (((mLooping && !mVideoPlayerHelper.isLooping()) ||
                        (!mLooping && mVideoPlayerHelper.isLooping())))
                    mVideoPlayerHelper.SetLooping(mLooping);

                mVideoPlayerHelper.updateVideoData();
            }
            return true;
        }

        return false;
    }

    // Seeks the video to the given position
    public void SeekTo(int milliseconds) {
        mVideoPlayerHelper.seekTo(milliseconds);
        // After an explicit seek the saved position is zeroed, so a later play(false) passes 0
        // unless a pause stores a new one.
        mSeekPosition = 0;
    }

    public void SetVolume(float leftVolume) {
        mVideoPlayerHelper.setVolume(leftVolume);
    }

    public boolean IsVideoNull() {
        return (mVideoPlayerHelper == null);
    }

    public int GetStatusNumericType() {
        return mVideoPlayerHelper.getStatus().getNumericType();
    }

    public int GetVideoWidth() {
        return mVideoPlayerHelper.getVideoWidth();
    }

    public int GetVideoHeight() {
        return mVideoPlayerHelper.getVideoHeight();
    }

    public void close() {
        // Dropping the helper makes most accessors throw until init() runs again. Those that check
        // for null instead return false or do nothing.
        if (mVideoPlayerHelper != null) mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }

    /**
     * Only stores the state. Nothing loads or plays until checkReload() or createVideoSurface()
     * runs.
     */
    public void resume(int seek, boolean wasplaying) {
        mSeekPosition = seek;
        mWasPlaying = wasplaying;
    }

    /**
     * Unlike pause_video(), this unloads the helper and flags a reload. The position is read after
     * pausing, so mWasPlaying is normally false here.
     */
    public void pause() {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.pause();
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            // this tells we want to start the video
            // as soon as it is ready to be played
            // since it has been unloaded
            isPlaying = false;
        }

    }

    /**
     * Stops without unloading, so no reload is needed. Compare fullstop(), which also unloads and
     * flags a reload.
     */
    public void stop() {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            isPlaying = false;
        }
    }

    public void fullstop() {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            // this tells we want to start the video
            // as soon as it is ready to be played
            // since it has been unloaded
            isPlaying = false;
        }
    }

    public boolean ReachedEnd() {
        return (mVideoPlayerHelper.ReachedEnd());
    }

    /**
     * The value is kept even without a helper, and update() applies it again while playing.
     */
    public void SetLooping(boolean loop) {
        mLooping = loop;
        if (mVideoPlayerHelper != null)
            mVideoPlayerHelper.SetLooping(mLooping);
    }

    public void SetRestartOnDetection(boolean restart) {
        mRestartOnDetection = restart;
    }

    public boolean RestartOnDetection() {
        return mRestartOnDetection;
    }

    public void SetPlayOnlyOnce(boolean once) {
        mPlayOnlyOnce = once;
    }

    public boolean PlayOnlyOnce() {
        return mPlayOnlyOnce;
    }
}
