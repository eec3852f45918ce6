package com.obdaro.android.mln.app.ui.stream.video;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * A screen's one video player, handed from cell to cell: a SimpleExoPlayer and the TextureView it draws on, which
 * moves into the frame of the cell that has the player, with that cell's controller. The player starts muted;
 * {@link #enableAudio()} gives it sound and the audio focus. Captions stay off until {@link #toggleCC()}; the choice
 * holds from cell to cell.
 */
public class PlayerContainer {
    private static final AudioAttributes MOVIE_AUDIO = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build();

    private final DefaultTrackSelector trackSelector;
    private final SimpleExoPlayer player;
    private final TextureView textureView;
    /** The index of the player's caption renderer. */
    private final int textRenderer;
    @Nullable
    private PlayerControlView controller;
    @Nullable
    private OnAdTappedListener adTappedListener;
    private boolean errored;
    private long currentPosition;
    private boolean autoPlay;
    private int ccIndex = -1;
    private boolean ccOn;

    /** Passes the taps on a playing ad to the cell that has the player. */
    private final AdsLoader.EventListener adEventListener = new AdsLoader.EventListener() {
        @Override
        public void onAdTapped() {
            if (adTappedListener != null) {
                adTappedListener.onAdTapped();
            }
        }
    };

    public PlayerContainer(Context context) {
        trackSelector = new DefaultTrackSelector(context);
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setVolume(0f);
        textureView = new TextureView(context);
        int text = 0;
        while (player.getRendererType(text) != C.TRACK_TYPE_TEXT) {
            text++;
        }
        textRenderer = text;
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(textRenderer, true));
        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                MappingTrackSelector.MappedTrackInfo tracks = trackSelector.getCurrentMappedTrackInfo();
                ccIndex = tracks != null && tracks.getTrackGroups(textRenderer).length > 0 ? textRenderer : -1;
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SKIP && adTappedListener != null) {
                    adTappedListener.onAdSkipped();
                }
            }
        });
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /** A cell takes the player: the texture shows, whatever the cell before made of it. */
    public void viewHolderAttached() {
        textureView.setVisibility(View.VISIBLE);
    }

    /** The cell lets the player go: the texture leaves its frame. */
    public void viewHolderDetached() {
        if (textureView.getParent() != null) {
            ((ViewGroup) textureView.getParent()).removeView(textureView);
        }
    }

    /** Moves the texture into [parent], under the frame's other views. */
    public void setTextureParent(ViewGroup parent) {
        if (textureView.getParent() == parent) {
            return;
        }
        viewHolderDetached();
        parent.addView(textureView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addListener(Player.EventListener listener) {
        player.addListener(listener);
    }

    public void removeListener(Player.EventListener listener) {
        player.removeListener(listener);
    }

    /**
     * The cell's controller drives the player (a controller it replaces lets it go); [listener] hears the taps on
     * ads and their skips. Both null when the cell lets the player go.
     */
    public void setController(@Nullable PlayerControlView controller, @Nullable OnAdTappedListener listener) {
        if (this.controller != null && this.controller != controller) {
            this.controller.setPlayer(null);
        }
        this.controller = controller;
        adTappedListener = listener;
        if (controller != null) {
            controller.setPlayer(player);
        }
    }

    public void enableAudio() {
        player.setAudioAttributes(MOVIE_AUDIO, true);
        player.setVolume(1f);
    }

    public void releaseAudio() {
        player.setVolume(0f);
        player.setAudioAttributes(MOVIE_AUDIO, false);
    }

    /** Whether the player plays or is about to (buffering with play on). */
    public boolean playing() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    /** Whether the player has failed; the cell that takes it next shows its error. */
    public boolean getErrored() {
        return errored;
    }

    public void setErrored(boolean errored) {
        this.errored = errored;
    }

    /** Where the next cell's playback starts, in ms. */
    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    /** Whether a cell starts its video as soon as its source is ready. */
    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The caption renderer's index when the media has captions, else -1. */
    public int getCcIndex() {
        return ccIndex;
    }

    public boolean getCcOn() {
        return ccOn;
    }

    public void toggleCC() {
        ccOn = !ccOn;
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(textRenderer, !ccOn));
    }

    public void setTextOutput(SubtitleView output) {
        player.addTextOutput(output);
    }

    public void removeTextOutput(SubtitleView output) {
        player.removeTextOutput(output);
    }

    public AdsLoader.EventListener getAdEventListener() {
        return adEventListener;
    }

    /** Ends the player with its screen. */
    public void release() {
        setController(null, null);
        viewHolderDetached();
        player.release();
    }

    /** Hears the taps on a playing ad and its skip. */
    public interface OnAdTappedListener {
        void onAdTapped();

        void onAdSkipped();
    }
}
