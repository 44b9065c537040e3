/*
 * Binds a video surface, an aspect-ratio frame and a subtitle view to whatever player AudioPlayer
 * currently exposes. updateAttachState derives ATTACHED or DETACHED from AudioPlayer's enabled
 * flag, videoMode, current item and video readiness. It then calls setPlayer to hook up or release
 * the surface and the shared VideoOutputListener. setPlayer unhooks the previous player's
 * listeners and surface before hooking the new one, so through this method the surface serves one
 * player at a time. The listener forwards cues to the subtitle view, sizes the aspect-ratio frame
 * and marks the playlist loaded.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.i.b_2;
import com.google.android.exoplayer2.i.k;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import java.util.List;

public class MediaVideoFrame extends FrameLayout {
    /**
     * NONE is the starting state. It is also set right after a new ATTACHED when playback is
     * neither paused nor started, so the next call sees a change again.
     */
    public enum AttachState {
        NONE, ATTACHED, DETACHED
    };

    private ViewDataBinding binding;
    private t player;
    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private AttachState attachState = AttachState.NONE;
    private VideoOutputListener listener;

    // ==========================================================================================
    // CON/DESTRUCTION

    public MediaVideoFrame(Context context) {
        super(context);
        this.setupViews();
    }

    public MediaVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupViews();
    }

    private void setupViews() {
        // In the layout editor the plain layout is inflated without data binding, so binding,
        // listener and the child view fields stay null.
        if (this.isInEditMode()) {
            ViewUtils.inflateLayout(R.layout.media_video_frame, this, this.getContext());
        }
        else {
            this.binding = DataBindingUtil.inflate((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_video_frame, this, true);
            this.binding.setVariable(7, AudioPlayer.getInstance());
            ViewUtils.applyMarginPercent(this.binding, R.dimen.sdw_margin_percent_default);

            // One listener instance serves both callback interfaces, so setPlayer registers and
            // unregisters the same object for each.
            this.listener = new VideoOutputListener();

            this.aspectRatioFrame = (AspectRatioFrameLayout) this.findViewById(R.id.exo_content_frame);
            this.surfaceView = (SurfaceView) this.findViewById(R.id.surface_view);
            this.subtitleView = (SubtitleView) this.findViewById(R.id.exo_subtitles);
            // The subtitle view may be absent from the layout; every later use checks for null.
            if (this.subtitleView != null) {
                this.subtitleView.b();
                this.subtitleView.a();
            }
        }
    }

    // ==========================================================================================
    // PUBLIC METHODS

    private t getPlayer() {
        return this.player;
    }

    public void updateAttachState() {
        // update subtitles
        ViewUtils.setVisible(this.subtitleView, AudioPlayer.getInstance().isCaptionsOn());

        // ATTACHED needs all four conditions: enabled false, videoMode on, a current item, and
        // video ready. Any one failing yields DETACHED.
        final AttachState newAttachState = (!AudioPlayer.getInstance().enabled && AudioPlayer.getInstance().videoMode && AudioPlayer.getInstance().getCurrentItem() != null && AudioPlayer.getInstance().isVideoReady())
                ? AttachState.ATTACHED
                : AttachState.DETACHED;

        final AttachState oldAttachState = this.attachState;
        this.attachState = newAttachState;

        if (this.attachState == AttachState.ATTACHED && this.attachState != null && this.getPlayer() != AudioPlayer.getInstance().getPlayer()) {
            // surface view needs to be reset whenever attach state changes, but not if it is the same player
            this.setPlayer(AudioPlayer.getInstance().getPlayer());
        }
        else if (this.attachState == AttachState.DETACHED && this.getPlayer() != null) {
            this.setPlayer(null);
        }

        // a newly attached frame only keeps the ATTACHED state while playback is paused or started
        if (!AudioPlayer.getInstance().enabled && oldAttachState != this.attachState) {
            final PlaybackState state = AudioPlayer.getInstance().getState();
            // Example: old DETACHED, new ATTACHED, state Prepared. The player stays hooked up but
            // attachState becomes NONE. A later call with state Started compares NONE to ATTACHED,
            // so this check runs again and ATTACHED is kept.
            if (this.attachState == AttachState.ATTACHED
                    && state != PlaybackState.Paused
                    && state != PlaybackState.Started) {
                this.attachState = AttachState.NONE;
            }
        }
    }

    public void setPlayer(t player) {
        // Passing the same player, including null when already null, is a no-op, so this method
        // never registers the listener twice on one player.
        if (this.player == player) {
            return;
        }

        // The old player's listeners and surface are unhooked before the field is replaced.
        if (this.player != null) {
            this.player.b((k.a_2) this.listener);
            this.player.b((t.b_2) this.listener);
            this.player.b(this.surfaceView);
        }
        this.player = player;
        if (player != null) {
            player.a(this.surfaceView);
            player.a((t.b_2) this.listener);
            player.a((k.a_2) this.listener);
        }
    }

    // ==========================================================================================
    // HELPER CLASSES

    private final class VideoOutputListener implements t.b_2, k.a_2 {
        @Override
        public void a(List<b_2> cues) {
            if (MediaVideoFrame.this.subtitleView != null) {
                MediaVideoFrame.this.subtitleView.a(cues);
            }
        }

        @Override
        public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (MediaVideoFrame.this.aspectRatioFrame != null) {
                // Example: 1920x1080 with pixel ratio 1.0 gives about 1.778. A height of 0 falls
                // back to 1 instead of dividing by zero.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                MediaVideoFrame.this.aspectRatioFrame.setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void a() {
            // Marks AudioPlayer's playlist as loaded when the player fires this callback.
            AudioPlayer.getInstance().setPlaylistLoaded(true);
        }
    }
}
