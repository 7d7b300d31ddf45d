/*
 * Playback has an order: init creates the lock that almost every other method takes, so it comes
 * first; setupSurfaceTexture must give a texture before load if the video is to play on it; load
 * only starts an asynchronous prepare, and onPrepared then marks the video READY and may start it.
 * mCurrentState is shared: the caller's methods and the MediaPlayer callbacks both write it, and
 * getStatus and the isXxx checks read it. updateVideoData runs on the GL thread each frame, and
 * deinit releases the player and the texture.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.bradavan.ar.recognition.RecognitionManager;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays a video through a MediaPlayer onto a SurfaceTexture bound to the renderer's external GL
 * texture, from the local media folder or from a url. It tracks the playback state that the
 * native renderer reads back each frame.
 */
public class TexturePlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * The playback states, with the codes the native renderer reads.
     */
    public enum MEDIA_STATE {
        /**
         * Each constant passes its code to the constructor, so reordering the constants keeps the
         * codes, but changing a number changes what the native side reads.
         */
        NOT_READY(0), READY(1), PLAYING(2), PAUSED(3), STOPPED(4), ERROR(5), REACHED_END(6), BUFFERING(7), UNLOADED(8);

        private final int type;

        MEDIA_STATE(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }

    /**
     * Where a video can be played: on its texture (and fullscreen), or only fullscreen, which
     * here means without a texture to draw on.
     */
    public enum MEDIA_TYPE {
        ON_TEXTURE_FULLSCREEN, FULLSCREEN
    }

    /**
     * A sentinel meaning "do not seek": play then keeps the position, or rewinds only from
     * REACHED_END.
     */
    public static final int CURRENT_POSITION = -1;

    private MediaPlayer mMediaPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    private Activity mParentActivity = null;
    /**
     * Created in init; it guards mMediaPlayer between the caller's thread and the MediaPlayer
     * callbacks, so any locking method called before init fails on a null lock.
     */
    private ReentrantLock mMediaPlayerLock = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    /**
     * The state to return to once buffering reaches 100 percent.
     */
    private MEDIA_STATE mStateBeforeBuffering = MEDIA_STATE.READY;
    private MEDIA_TYPE mVideoType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    /**
     * load stores the request here and in mSeekPosition, and onPrepared acts on it, because the
     * player cannot start before it is prepared.
     */
    private boolean mShouldPlayImmediately = false;
    /**
     * Kept across loads: load applies it to each new player, and SetLooping records it even when
     * no player exists.
     */
    private boolean mShouldLoop = false;
    private int mSeekPosition = CURRENT_POSITION;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public boolean init(Activity activity) {
        mParentActivity = activity;
        mMediaPlayerLock = new ReentrantLock();
        return true;
    }

    public boolean deinit() {
        unload();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        return true;
    }

    /**
     * Binds a new SurfaceTexture to the given external GL texture. Fails with no texture yet (an
     * id of 0 or less, before the GL surface exists).
     */
    public boolean setupSurfaceTexture(int textureId) {
        if (textureId <= 0)
            return false;
        // Replacing the texture releases the old one, so a player still drawing to it must be
        // moved with updateSurfaceTextureID.
        if (mSurfaceTexture != null)
            mSurfaceTexture.release();
        mSurfaceTexture = new SurfaceTexture(textureId);
        return true;
    }

    /**
     * Moves playback onto another GL texture, such as after the GL context was recreated.
     */
    public boolean updateSurfaceTextureID(int textureId) {
        if (!setupSurfaceTexture(textureId))
            return false;
        mMediaPlayerLock.lock();
        // A player loaded as FULLSCREEN keeps having no surface, even now that a texture exists.
        if (mMediaPlayer != null && mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN)
            mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
        mMediaPlayerLock.unlock();
        return true;
    }

    /**
     * Latches the newest frame into the texture; called from the GL thread.
     */
    public void updateVideoData() {
        if (mSurfaceTexture != null)
            mSurfaceTexture.updateTexImage();
    }

    public boolean load(String mediaId, String url, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition) {
        mMediaPlayerLock.lock();
        // Only one video at a time: the caller must unload before loading another.
        if (mMediaPlayer != null) {
            Log.e("Bradavan AR Video", "Already loaded");
            mMediaPlayerLock.unlock();
            return false;
        }
        // Without a texture the video can only be played fullscreen.
        mVideoType = (requestedType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN && mSurfaceTexture != null)
                ? MEDIA_TYPE.ON_TEXTURE_FULLSCREEN : MEDIA_TYPE.FULLSCREEN;
        // For example, ON_TEXTURE_FULLSCREEN requested before any texture was set up becomes
        // FULLSCREEN, so isPlayableOnTexture returns false for this video.
        try {
            mMediaPlayer = new MediaPlayer();
            // A file with this name in the app's local media folder takes priority over the url.
            File local = new File(new File(RecognitionManager.getAppDataPath(mParentActivity), "media"), mediaId);
            mMediaPlayer.setDataSource(local.exists() ? local.getAbsolutePath() : url);
            if (mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN)
                mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setLooping(mShouldLoop);
            // Until onPrepared sets READY, isLoaded is false, so play, stop, seekTo and
            // getCurrentPosition refuse.
            mCurrentState = MEDIA_STATE.NOT_READY;
            mShouldPlayImmediately = playOnTextureImmediately;
            mSeekPosition = seekPosition;
            // Returns at once; readiness arrives through onPrepared, or failure through onError.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure leaves no player, the state ERROR and the lock released, so a later load
            // can try again.
            Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: " + e);
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = MEDIA_STATE.ERROR;
            mMediaPlayerLock.unlock();
            return false;
        }
        mMediaPlayerLock.unlock();
        return true;
    }

    public boolean unload() {
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Set even when nothing was loaded, so getStatus reads UNLOADED after any unload.
        mCurrentState = MEDIA_STATE.UNLOADED;
        mMediaPlayerLock.unlock();
        return true;
    }

    public MEDIA_STATE getStatus() {
        return mCurrentState;
    }

    /**
     * Prepared (or playing, paused, ...), and not failed or unloaded.
     */
    private boolean isLoaded() {
        // READY, PLAYING, PAUSED, STOPPED, REACHED_END and BUFFERING all count as loaded.
        return mCurrentState != MEDIA_STATE.NOT_READY && mCurrentState != MEDIA_STATE.ERROR
                && mCurrentState != MEDIA_STATE.UNLOADED;
    }

    private boolean isUsable() {
        // Unlike isLoaded, this holds while the player is still preparing, since it checks only
        // that a player exists and has not failed.
        return mMediaPlayer != null && mCurrentState != MEDIA_STATE.ERROR;
    }

    public boolean isPlayableOnTexture() {
        return isUsable() && mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    }

    public boolean isPlayableFullscreen() {
        return isUsable() && mVideoType == MEDIA_TYPE.FULLSCREEN;
    }

    public boolean isPlaying() {
        mMediaPlayerLock.lock();
        boolean playing = mMediaPlayer != null && mMediaPlayer.isPlaying();
        mMediaPlayerLock.unlock();
        return playing;
    }

    public boolean isLooping() {
        return mShouldLoop;
    }

    public void SetLooping(boolean looping) {
        mShouldLoop = looping;
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null)
            mMediaPlayer.setLooping(looping);
        mMediaPlayerLock.unlock();
    }

    public boolean ReachedEnd() {
        return mCurrentState == MEDIA_STATE.REACHED_END;
    }

    /**
     * Starts playing, first seeking to seekPosition unless it is CURRENT_POSITION. A video that
     * is not ready yet, or has failed, does not start.
     */
    public boolean play(boolean fullScreen, int seekPosition) {
        // Checked before taking the lock, on the state the callbacks keep.
        if (!isLoaded())
            return false;
        mMediaPlayerLock.lock();
        if (mMediaPlayer == null) {
            mMediaPlayerLock.unlock();
            return false;
        }
        // A negative seek other than CURRENT_POSITION is clamped: a seekPosition of -5 seeks to 0.
        if (seekPosition != CURRENT_POSITION)
            mMediaPlayer.seekTo(Math.max(seekPosition, 0));
        else if (mCurrentState == MEDIA_STATE.REACHED_END)
            mMediaPlayer.seekTo(0);
        mMediaPlayer.start();
        mCurrentState = MEDIA_STATE.PLAYING;
        mMediaPlayerLock.unlock();
        return true;
    }

    public boolean pause() {
        mMediaPlayerLock.lock();
        boolean result = false;
        // Only a running player is paused; a prepared but idle one returns false and keeps its
        // state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = MEDIA_STATE.PAUSED;
            result = true;
        }
        mMediaPlayerLock.unlock();
        return result;
    }

    /**
     * Pauses and rewinds to the start, so the player can be started again without a new prepare.
     */
    public boolean stop() {
        if (!isLoaded())
            return false;
        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
            // Because stop rewinds, a later play with CURRENT_POSITION starts from 0.
            mMediaPlayer.seekTo(0);
            mCurrentState = MEDIA_STATE.STOPPED;
            result = true;
        }
        mMediaPlayerLock.unlock();
        return result;
    }

    public boolean seekTo(int millis) {
        if (!isLoaded())
            return false;
        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(millis);
            result = true;
        }
        mMediaPlayerLock.unlock();
        return result;
    }

    public boolean setVolume(float volume) {
        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
            result = true;
        }
        mMediaPlayerLock.unlock();
        return result;
    }

    public int getCurrentPosition() {
        // -1 stands for "no position" both before preparation and after unload or an error.
        if (!isLoaded())
            return -1;
        mMediaPlayerLock.lock();
        int position = mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : -1;
        mMediaPlayerLock.unlock();
        return position;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released by unload are ignored by comparing it with the
        // current one.
        if (mp != mMediaPlayer)
            return;
        mCurrentState = MEDIA_STATE.READY;
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // Autostart goes through play with the seek position stored by load; CURRENT_POSITION
        // starts where the player is.
        if (mShouldPlayImmediately)
            play(false, mSeekPosition);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Any later size change overrides the size read in onPrepared.
        mVideoWidth = width;
        mVideoHeight = height;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp != mMediaPlayer)
            return;
        // The state is saved only on entering BUFFERING: PLAYING, then 40 percent, then 70 percent
        // keeps PLAYING saved, and 100 percent restores it.
        if (percent < 100) {
            if (mCurrentState != MEDIA_STATE.BUFFERING)
                mStateBeforeBuffering = mCurrentState;
            mCurrentState = MEDIA_STATE.BUFFERING;
        } else if (mCurrentState == MEDIA_STATE.BUFFERING) {
            mCurrentState = mStateBeforeBuffering;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With looping on, the player starts over, so the state stays PLAYING.
        if (!mShouldLoop)
            mCurrentState = MEDIA_STATE.REACHED_END;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != mMediaPlayer)
            return false;
        Log.e("Bradavan AR Video", "Error while playing the video (" + what + ", " + extra + ")");
        // unload leaves UNLOADED, so ERROR is set after it; returning true marks the error
        // handled, so MediaPlayer does not follow it with onCompletion.
        unload();
        mCurrentState = MEDIA_STATE.ERROR;
        return true;
    }
}
