package com.bradavan.ar.rendering.audio;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A helper class used to manage the audio for an augmented video
 */
public class ExoPlayback  implements Player.Listener {

    /**
     * This is the context used to create the player, resolve the local media folder and build the
     * user agent.
     */
    private Activity mParentActivity;

    /**
     * The location of the audio (local file path or URL)
     */
    private String mAudioName = "";

    /**
     * The media player used to play the audio
     */
    private ExoPlayer mMediaPlayer = null;

    /**
     * Should the audio start playing as soon as it is ready?
     */
    private boolean mShouldPlayImmediately = true;
    /**
     * Should the audio loop?
     */
    private boolean mShouldLoop = false;
    /**
     * Should the audio play only once?
     */
    private boolean mShouldPlayOnce = false;
    /**
     * The seek position (in milliseconds) that this audio should start from. If -1 then no seek is done.
     */
    private long mSeekPosition = -1;
    /**
     * Has the audio reached the end and it has been programmed to play only once?
     */
    private boolean mHasPlayedOnce = false;

    /**
     * Mutex lock.
     */
    private ReentrantLock mMediaPlayerLock;
    /**
     * The state in which the audio currently is
     */
    private TexturePlayback.MEDIA_STATE mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;

    /**
     * Sets if the media player should play the audio immediately or wait
     * @param value <code>true</code> to play immediately, <code>false</code> to not play until specified.
     */
    public void SetShouldPlayImmediately(boolean value) {
        mShouldPlayImmediately = value;
    }
    /**
     * Gets the value that specifies if the media player should play the audio immediately or wait
     * @return <code>true</code> to play immediately, <code>false</code> to not play until specified.
     */
    public boolean GetShouldPlayImmediately() {
        return mShouldPlayImmediately;
    }

    /**
     * Specifies that this audio should be played once until the end
     * @param value	<code>true</code> to play once, <code>false</code> otherwise
     */
    public void SetShouldPlayOnce(boolean value) {
        mShouldPlayOnce = value;
    }
    /**
     * Gets if this audio should be played once from start to finish
     * @return	<code>true</code> to play once, <code>false</code> otherwise
     */
    public boolean GetShouldPlayOnce() {
        return mShouldPlayOnce;
    }

    /**
     * Sets if the audio is supposed to be looped or not
     * @param value	<code>true</code> to loop, <code>false</code> otherwise
     */
    public void SetLooping(boolean value) {
        if ( mMediaPlayer != null ) {
            if (value) {
                mMediaPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            else mMediaPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            // The flag is only recorded when a player exists. Looping set before load() is lost,
            // so call this after loading.
            mShouldLoop = value;
        }
    }
    /**
     * Gets if the audio is supposed to be looped or not
     * @return <code>true</code> to loop, <code>false</code> otherwise
     */
    public boolean GetLooping() {
        return mShouldLoop;
    }
    /**
     * Returns whether the media player is set to repeat the audio
     * @return <code>true</code> if repeating, <code>false</code> otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isLooping() {
        if ( mMediaPlayer != null ) {
            int mode = mMediaPlayer.getRepeatMode();
            // This reads the player's own repeat mode, while GetLooping() returns the stored flag.
            // The two can differ if the player's mode was changed elsewhere.
            return (mode == Player.REPEAT_MODE_ALL || mode == Player.REPEAT_MODE_ONE);
        }
        else return false;
    }
    /**
     * Gets if the audio has reached its end
     * @return <code>true</code> if finished, <code>false</code> otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean ReachedEnd() { return (mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END); }

    /**
     * Initializes this object with its parent activity.
	 * 
	 * @param activity the parent activity
	 *
	 * @return true if correctly initialized
     */
    @SuppressWarnings("WeakerAccess")
    public boolean init(Activity activity) {
        mParentActivity = activity;
        // The lock exists only after init(). load, unload, deinit and the other locking methods
        // all require init() to have been called first.
        mMediaPlayerLock = new ReentrantLock();
        return true;
    }

    /**
     * Destroys all the data about the currently loaded audio if any
     *
     * @return always <code>true</code>.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean deinit() {
        unload();
        return true;
    }

    /**
     *	This method prepares the audio to be played
     *
     * @param path The file name of the audio inside the local media folder
     * @param name The URL of the audio, used when no local copy exists
     * @param playImmediately Should the audio be played as soon as all resources are ready
     * @param seekPosition Unused
     *
     * @return <code>true</code> if the audio was initialized, <code>false</code> if something went wrong.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean load(String path, String name, boolean playImmediately, long seekPosition) {
        mMediaPlayerLock.lock();

        boolean nRet = false;
        // A second load is refused and returns false while a player exists or the audio is READY.
        // Call unload() first to switch to another source.
        if (mCurrentState != TexturePlayback.MEDIA_STATE.READY && mMediaPlayer == null) {
            try {
                Log.e("Bradavan AR Video","Loading video:" + path);

                // Create the track selector.
                BandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(mParentActivity);
                // Adaptive selection uses the bandwidth meter to choose among the available
                // tracks.
                ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                TrackSelector trackSelector = new DefaultTrackSelector(mParentActivity, videoTrackSelectionFactory);

                mMediaPlayer = new ExoPlayer.Builder(mParentActivity).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

                File mediaFolder = new File(RecognitionManager.getAppDataPath(mParentActivity),"media");
                File localFile = new File(mediaFolder,path);
                // A local copy under the app data "media" folder always takes precedence over the
                // URL in name.
                if (localFile.exists())
                    mAudioName = localFile.getAbsolutePath();
                else {
                    // Plain http URLs are upgraded to https
                    final char h = name.charAt(0);
                    final char t = name.charAt(1);
                    final char tt = name.charAt(2);
                    final char p = name.charAt(3);
                    final char s = name.charAt(4);
                    if (h == 'h' && t == 't' && tt == 't' && p == 'p') {
                        if (s == 's') {
                            mAudioName = name;
                        } else {
                            mAudioName = "https" + name.substring(4);
                        }
                    } else mAudioName = name;
                }

                // The user agent is built from the app's package name for network requests.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mParentActivity, Util.getUserAgent(mParentActivity,mParentActivity.getPackageName()));
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mAudioName)));
                // Prepare the player with the source.
                mMediaPlayer.prepare(mediaSource);

                // mCurrentState is driven entirely by the state callbacks from this registration.
                // Until the first one arrives, the audio stays NOT_READY and play, pause, seekTo
                // and the getters return early.
                mMediaPlayer.addListener(this);

                // This only records the flag. Playback actually begins through play() or the ready
                // callback.
                mShouldPlayImmediately = playImmediately;

                nRet = true;
            } catch (Exception e) {
                Log.e("Bradavan AR Video","Error while creating the MediaPlayer: " + e.toString());
                // The failed player is released, so a later load can build a new one.
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = null;
                mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;
                mMediaPlayerLock.unlock();
                e.printStackTrace();
                return false;
            }
            // The seekPosition argument is never stored. The seek later used by the ready callback
            // is reset to "none".
            mSeekPosition = -1;
        } else Log.e("Bradavan AR Video","Already loaded");

        mMediaPlayerLock.unlock();

        return nRet;
    }

    /**
     * Unload the audio and destroys the data structures relative to it.
     *
     * @return always <code>true</code>.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean unload() {
        mMediaPlayerLock.lock();

        // Stop playback and release the media player:
        if (mMediaPlayer != null)
        {
            try {
                mMediaPlayer.stop();
            }
            catch (Exception e)
            {
                Log.e("Bradavan AR Video","Could not start playback");
            }
            mMediaPlayer.release();
            // Clearing the reference is what lets the guard in load() accept a new source.
            mMediaPlayer = null;
        }

        mMediaPlayerLock.unlock();

        // NOT_READY makes every state-checking method return early until a new load reaches READY.
        mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;

        return true;
    }

    /**
     * Get the current state of this audio. 
	 * 
	 * @return The current audio state.
     */
    @SuppressWarnings("WeakerAccess")
    public TexturePlayback.MEDIA_STATE getStatus() {
        try
        {
            // Right after playback starts, the position is still at most 1 ms. In that case the
            // audio is reported as NOT_READY, so callers do not treat it as audible before it has
            // advanced.
            if (mMediaPlayer != null && mCurrentState == TexturePlayback.MEDIA_STATE.PLAYING && mMediaPlayer.getCurrentPosition() <= 1)
                return TexturePlayback.MEDIA_STATE.NOT_READY;
        }
        catch (Exception e)
        { }
        return mCurrentState;
    }

    /**
      * Gets the length of the currently loaded audio
      * @return -1 if something went wrong or the audio duration in milliseconds
     */
    @SuppressWarnings("WeakerAccess")
    public long getLength() {
        long length = -1;

        // Duration is only queried once the player has left NOT_READY or ERROR. Before that, -1 is
        // returned.
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return length;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
            length = mMediaPlayer.getDuration();

        mMediaPlayerLock.unlock();

        return length;
    }
    /**
     * Plays the audio at the specified position
     *
     * @param position The position at which the audio should be started.
     * @return <code>true</code> if the audio can be started, <code>false</code> otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean play(long position) {
        // Checked before taking the lock, so a not-ready or failed audio returns false without
        // blocking.
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
        {
            Log.e("Bradavan AR Video","Cannot play this video if it is not ready");
            return false;
        }
        mMediaPlayerLock.lock();

        if (position != -1)
        {
            try
            {
                mMediaPlayer.seekTo(position);
            }
            catch (Exception e)
            {
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video","Could not seek to position");
                return false;
            }
        }
        else
        {
            // With no explicit position, ended audio is rewound to the start only when looping was
            // requested. Otherwise play() resumes from wherever the player is.
            if (mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END && mShouldLoop )
            {
                try
                {
                    mMediaPlayer.seekTo(0);
                }
                catch (Exception e)
                {
                    mMediaPlayerLock.unlock();
                    Log.e("Bradavan AR Video","Could not seek to position");
                    return false;
                }
            }
        }

        if (mHasPlayedOnce && mShouldPlayOnce) {
            mMediaPlayerLock.unlock();
            return true;
        }

        try
        {
            mMediaPlayer.setPlayWhenReady(true);
        }
        catch (Exception e)
        {
            mMediaPlayerLock.unlock();
            Log.e("Bradavan AR Video","Could not start playback");
            return false;
        }
        mCurrentState = TexturePlayback.MEDIA_STATE.PLAYING;

        mMediaPlayerLock.unlock();

        return true;
    }

    /**
     * Pause the audio. If currently not playing, this will have no effect. The audio can be resumed from the current position by a call to play. 
	 *
	 * @return true if the audio was paused successfully, false if something went wrong or the audio was not playing at the time. 
     */
    @SuppressWarnings("WeakerAccess")
    public boolean pause() {
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return false;

        boolean nRet = false;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null && mCurrentState == TexturePlayback.MEDIA_STATE.PLAYING)
        {
            try
            {
                mMediaPlayer.setPlayWhenReady(false);
            }
            catch (Exception e)
            {
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video","Could not pause playback");
                return false;
            }
            mCurrentState = TexturePlayback.MEDIA_STATE.PAUSED;
            nRet = true;
        }
        mMediaPlayerLock.unlock();

        return nRet;
    }

    /**
     * Stops playing the current audio
     *
     * @return <code>true</code> if the operation was successful, <code>false</code> otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean stop() {
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return false;

        boolean nRet = false;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            // STOPPED is set before the player is stopped. The idle callback that follows can then
            // replace it with NOT_READY.
            mCurrentState = TexturePlayback.MEDIA_STATE.STOPPED;

            try
            {
                mMediaPlayer.stop();
            }
            catch (Exception e)
            {
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video","Could not stop playback");
                return false;
            }
            nRet = true;
        }

        mMediaPlayerLock.unlock();

        return nRet;
    }

    /**
     * Move the playback position to the specified position. Will modify the current location of the audio and will either start or buffer the audio at the new location depending on the current playback state. 
	 *
	 * @param position The position in milliseconds that the audio will be moved too.
	 *
     * @return <code>true</code> if the operation was successful, <code>false</code> otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean seekTo(long position) {
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return false;

        boolean nRet = false;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.seekTo(position);
            }
            catch (Exception e)
            {
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video","Could not seek to position");
                return false;
            }
            nRet = true;
        }

        mMediaPlayerLock.unlock();

        return nRet;
    }

    /**
     * This function returns the current audio's play progress in milliseconds
     *
     * @return the current play position, -1 if an error happens
     */
    @SuppressWarnings("WeakerAccess")
    public long getCurrentPosition() {
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return -1;

        long pos = -1;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
            pos = mMediaPlayer.getContentPosition();

        mMediaPlayerLock.unlock();

        return pos;
    }

    /**
     * Set the audio volume of the media player
     *
     * @param volume The new volume to set between 0.0f and 1.0f
     * @return <code>true</code> if the operation was successful or <code>false</code> if the audio
     *         is not ready or there is no media player
     */
    @SuppressWarnings("WeakerAccess")
    public boolean setVolume(float volume) {
        if (mCurrentState == TexturePlayback.MEDIA_STATE.NOT_READY || mCurrentState == TexturePlayback.MEDIA_STATE.ERROR)
            return false;

        boolean nRet = false;

        mMediaPlayerLock.lock();

        // The volume is passed straight to the player with no clamping, so callers must keep it
        // within 0.0f to 1.0f.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setVolume(volume);
            nRet = true;
        }

        mMediaPlayerLock.unlock();

        return nRet;
    }

    /**
     * Buffering percentage for internet audio
     */
    private int mCurrentBufferingPercentage = 0;

    /**
     * This function returns the current buffering percentage for internet audio
     *
     * @return a value between 0 and 100
     */
    @SuppressWarnings("WeakerAccess")
    public int getCurrentBufferingPercentage() {
        return mCurrentBufferingPercentage;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY) {
            // Every READY report overwrites PLAYING or PAUSED. For example, after a seek buffers
            // and becomes ready again, the state reads READY until play() runs again.
            mCurrentState = TexturePlayback.MEDIA_STATE.READY;
        }
        else if (playbackState == Player.STATE_BUFFERING) {
            mCurrentState = TexturePlayback.MEDIA_STATE.BUFFERING;
        }
        else if (playbackState == Player.STATE_IDLE) {
            // ExoPlayer goes idle after stop() or before prepare. Both are mapped to NOT_READY,
            // which the other methods treat as "not playable".
            mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;
        }
        else if (playbackState == Player.STATE_ENDED) {
            mCurrentState = TexturePlayback.MEDIA_STATE.REACHED_END;
            mHasPlayedOnce = true;
        }

        if (playWhenReady && playbackState == Player.STATE_READY) {
            // The ExoPlayer callback re-enters play() while the player is ready and set to play.
            // The lock is reentrant, so this works even when the callback runs on a thread that
            // already holds it. play() then turns READY into PLAYING. mSeekPosition is -1 here, so
            // no seek is done.
            play(mSeekPosition);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Only source errors tear the player down. Other error types leave both the player and
        // mCurrentState untouched.
        if (error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
            Log.e("Bradavan AR Video","Error whit the audio source. Unloading the media player");
            unload();
            // unload() itself sets NOT_READY, so ERROR must be assigned after it. Otherwise the
            // failure would look like a plain unloaded state.
            mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    public void onSeekProcessed() {

    }
}
