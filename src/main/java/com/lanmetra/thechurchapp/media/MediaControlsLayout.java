/*
 * Overlays video playback with top and bottom controls, and fades them out after a period of
 * inactivity. The layout is inflated through data binding and bound to the AudioPlayer singleton.
 * refreshViews and onWindowFocusChanged feed updateControlsState, which decides whether an
 * auto-hide may be queued. ControlsHandler later runs that delayed work: message 1 starts the fade
 * after 3000 ms, and message 2 passes false to the activity's setFullscreen 1000 ms after the
 * controls hide. A tap either fades the controls quickly or restores them. onAnimationEnd commits
 * the hidden state, then resetAnimator snaps every alpha back to 1.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as its own animator listener and click listener, so the whole layout surface toggles the
 * controls.
 */
public final class MediaControlsLayout extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener {
    /**
     * Last player state seen by refreshViews, used to detect transitions. It starts at Idle, so
     * the first refresh always picks the audio or video views.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    /**
     * The handler reaches the layout only through a weak reference, so queued messages are dropped
     * once the layout is collected.
     */
    private Handler handler = new ControlsHandler(this);
    private AnimatorSet controlsAnimator = null;
    /**
     * Logical visibility of the controls. It turns false as soon as a fade starts, before the
     * views actually become invisible.
     */
    private boolean controlsVisible = true;
    private Rect windowRect = null;
    /**
     * Static, so it is shared by every instance; it keeps the previous system UI flags so that
     * changed bits can be computed.
     */
    private static int lastSystemUiVisibility = 0;
    private ViewDataBinding binding;

    // region Construction
    public MediaControlsLayout(Context context) {
        super(context);

        initialize();
    }
    // endregion

    // region -- Inner Classes --
    private static class ControlsHandler extends Handler {
        private final WeakReference<MediaControlsLayout> layoutRef;

        ControlsHandler(MediaControlsLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaControlsLayout layout = layoutRef.get();
            if(layout != null) {
                switch(msg.what) {
                    // Handle auto-hide
                    case 1:
                        // Waits if the first child fade is already running. The duration must be
                        // set again here because resetAnimator leaves it at 0.
                        if(layout.canAutoHide() && !((Animator)layout.controlsAnimator.getChildAnimations().get(0)).isStarted()) {
                            layout.controlsAnimator.setDuration(750);
                            layout.fadeOutControls();
                        }
                        break;

                    // Hide the activity controls
                    case 2:
                        // The fullscreen switch is skipped while the controls are being forced
                        // visible.
                        if(!layout.shouldSuppressControls()) {
                            layout.setActivityControlsVisible(false);
                        }
                        break;
                }
            }
        }
    }
    // endregion

    // region Private
    private void scheduleMessage(int messageKey, int delay, boolean schedule) {
        // Any pending message with the same key is cancelled first, so rescheduling restarts the
        // delay; for example, scheduling at t and again at t+2s fires at t+5s. A message is queued
        // only while the player is Started and has video.
        handler.removeMessages(messageKey);
        if(schedule && AudioPlayer.getInstance().getState() == PlaybackState.Started && AudioPlayer.getInstance().hasVideo()) {
            Message msg = handler.obtainMessage(messageKey);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    private Animator createFadeAnimator(View target) {
        // Fades alpha from 1 to 0; the views stay transparent until resetAnimator reverses them.
        return ObjectAnimator.ofFloat(target, "alpha", 1, 0);
    }

    private void applyControlsVisibility(boolean isVisible) {
        ViewUtils.setVisibility(findViewById(R.id.top_controls), isVisible, View.INVISIBLE, false);
        ViewUtils.setVisibility(findViewById(R.id.bottom_controls), isVisible, View.INVISIBLE, false);
        // The top gradient additionally requires video mode.
        ViewUtils.setVisibility(findViewById(R.id.media_top_gradient), isVisible && AudioPlayer.getInstance().videoMode, View.INVISIBLE, false);
        ViewUtils.setVisibility(findViewById(R.id.media_bottom_gradient), isVisible, View.INVISIBLE, false);
    }

    /**
     * updateControlsState runs after the flag is stored, so auto-hide is only rescheduled when the
     * controls are shown. The pending fullscreen message is cancelled so that an older hide cannot
     * override a show.
     */
    private void setControlsShown(boolean isShown) {
        controlsVisible = isShown;
        applyControlsVisibility(isShown);
        updateControlsState();
        scheduleHideOverlay(false);

        if(isShown) {
            setActivityControlsVisible(true);
        } else {
            scheduleHideOverlay(true);
        }
    }

    private void scheduleHideOverlay(boolean schedule) {
        scheduleMessage(2, 1000, schedule);
    }

    /**
     * Only a FullscreenFragmentActivity context supplies a decor view. Pending bindings are
     * executed immediately, so the new rect applies before drawing.
     */
    private void updateWindowRect() {
        View view = null;

        if(getContext() instanceof FullscreenFragmentActivity) {
            view = ((FullscreenFragmentActivity)getContext()).getWindow().getDecorView();
        }

        if(view != null) {
            windowRect = ScreenUtils.getWindowRect(view);

            if(binding != null) {
                // Binding variable id of the window rect
                binding.setVariable(14, windowRect);
                binding.notifyPropertyChanged(14);
                binding.executePendingBindings();
            }
        }
    }

    private void setActivityControlsVisible(boolean isVisible) {
        // The flag goes straight to setFullscreen; in any other context this does nothing.
        if(getContext() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity)getContext()).setFullscreen(isVisible);
        }
    }
    // endregion

    // region -- Initialization --
    private void initialize() {
        // Edit mode inflates without binding or animator, so binding stays null, which
        // updateWindowRect checks.
        if(isInEditMode()) {
            ViewUtils.inflate(R.layout.media_layout, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater, R.layout.media_layout, this, true);
        // Binding variable id of the audio player
        binding.setVariable(7, AudioPlayer.getInstance());

        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        setClipChildren(false);
        setClipToPadding(false);

        // This must follow inflation because the animator looks up child views by id.
        setupAnimator();
        refreshViews();
    }

    private void setupAnimator() {
        setOnClickListener(this);

        Animator topControlsFadeOut = createFadeAnimator(findViewById(R.id.top_controls));
        Animator bottomControlsFadeOut = createFadeAnimator(findViewById(R.id.bottom_controls));
        Animator topGradientFadeOut = createFadeAnimator(findViewById(R.id.media_top_gradient));
        Animator bottomGradientFadeOut = createFadeAnimator(findViewById(R.id.media_bottom_gradient));

        controlsAnimator = new AnimatorSet();
        controlsAnimator.playTogether(topControlsFadeOut, bottomControlsFadeOut, topGradientFadeOut, bottomGradientFadeOut);
        controlsAnimator.setDuration(750);
        controlsAnimator.setInterpolator(new AccelerateInterpolator());
        controlsAnimator.addListener(this);

        setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // XOR leaves only the flags that changed. If the hide-navigation bit was set
                // before and is clear now, the navigation bar has returned and the controls are
                // shown.
                int change = lastSystemUiVisibility ^ visibility;
                lastSystemUiVisibility = visibility;
                if((change & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                        && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    setControlsShown(true);
                }
            }
        });

        setControlsShown(true);
    }

    /**
     * Zero-duration reversal snaps each child's alpha back to 1 at once. The set's duration is
     * also left at 0, so every later fade must set its own duration.
     */
    private void resetAnimator() {
        if(controlsAnimator != null) {
            controlsAnimator.removeListener(this);
            controlsAnimator.setDuration(0);

            List<Animator> children = controlsAnimator.getChildAnimations();
            for(Animator child : children) {
                child.setDuration(0);
                ((ObjectAnimator)child).reverse();
            }
        }
    }

    /**
     * While controls are suppressed, the views and activity controls are forced visible without
     * changing controlsVisible.
     */
    private void updateControlsState() {
        scheduleAutoHide(false);

        if(shouldSuppressControls()) {
            applyControlsVisibility(true);
            setActivityControlsVisible(true);
        }

        if(canAutoHide()) {
            scheduleAutoHide(true);
        }
    }
    // endregion

    // region -- Controls State --
    private boolean canAutoHide() {
        // Auto-hide requires active video playback, no suppression, and controls that are
        // currently shown.
        return isPlaybackActive() && !shouldSuppressControls() && controlsVisible;
    }

    /**
     * Any single condition is enough to keep the controls on screen, including a lost window focus
     * or an open playlist popup.
     */
    private boolean shouldSuppressControls() {
        return !hasWindowFocus()
                || AudioPlayer.getInstance().isBuffering()
                || AudioPlayer.getInstance().isScanningActive()
                || AudioPlayer.getInstance().isPopupShowing()
                // Don't auto-hide when we're not actually playing media
                || AudioPlayer.getInstance().getState() != PlaybackState.Started;
    }

    private boolean isPlaybackActive() {
        PlaybackState state = AudioPlayer.getInstance().getState();
        // Video mode alone is not enough; the current item must also have video.
        return AudioPlayer.getInstance().getCurrentItem() != null
                && AudioPlayer.getInstance().videoMode
                && AudioPlayer.getInstance().hasVideo()
                && state == PlaybackState.Started;
    }

    public void scheduleAutoHide(boolean schedule) {
        scheduleMessage(1, 3000, schedule);
    }

    /**
     * Each child is refreshed only if it is present in the inflated layout.
     */
    public void refreshViews() {
        MediaVideoFrame videoFrame = (MediaVideoFrame)findViewById(R.id.video_frame);
        if(videoFrame != null) {
            videoFrame.updateAttachState();
        }

        MediaBackgroundView backgroundView = (MediaBackgroundView)findViewById(R.id.media_background_view);
        if(backgroundView != null) {
            backgroundView.refresh();
        }

        MediaInfoView infoView = (MediaInfoView)findViewById(R.id.media_info_view);
        if(infoView != null) {
            infoView.refresh();
        }

        MediaTopControls topControls = (MediaTopControls)findViewById(R.id.top_controls);
        if(topControls != null) {
            topControls.updatePlaybackState();
        }

        MediaBottomControls bottomControls = (MediaBottomControls)findViewById(R.id.bottom_controls);
        if(bottomControls != null) {
            bottomControls.refresh();
        }

        PlaybackState oldPbState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();

        // Show/hide the video or audio views when a playlist item starts loading.
        if(oldPbState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            // For example, video mode without video gives preferAudio true, which hides the video
            // frame and shows the background and info views.
            boolean preferAudio = !(AudioPlayer.getInstance().videoMode && AudioPlayer.getInstance().hasVideo());

            ViewUtils.setVisible(findViewById(R.id.video_frame), !preferAudio);
            ViewUtils.setVisible(findViewById(R.id.media_background_view), preferAudio);
            ViewUtils.setVisible(findViewById(R.id.media_info_view), preferAudio);

            ImageView bottomGradient = (ImageView)findViewById(R.id.media_bottom_gradient);
            if(bottomGradient != null) {
                bottomGradient.setImageResource(AudioPlayer.getInstance().videoMode ?
                        R.drawable.nowplaying_bottom_controls_gradient_dark :
                        R.drawable.nowplaying_bottom_controls_gradient_light);
            }
        }

        // The shutter covers the video until the playlist has loaded.
        ViewUtils.setVisible(findViewById(R.id.video_shutter_view), !AudioPlayer.getInstance().isPlaylistLoaded());
        updateControlsState();
    }

    public void fadeOutControls() {
        // Marking the controls hidden first lets onAnimationEnd commit the hidden state unless
        // suppression intervenes.
        controlsVisible = false;
        scheduleAutoHide(false);

        List<Animator> animations = controlsAnimator.getChildAnimations();
        if(!animations.get(0).isStarted()) {
            // Leave this view as the only listener
            controlsAnimator.removeAllListeners();
            controlsAnimator.addListener(this);
            controlsAnimator.start();
        }
    }
    // endregion

    // region -- AnimatorListener --
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // If the controls must not be hidden, show them again.
        if(shouldSuppressControls()) {
            controlsVisible = true;
        }

        setControlsShown(controlsVisible);
        resetAnimator();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
    // endregion

    // region View Overrides
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {
            // Waits for the first pass with a non-zero width, removes itself, and then computes
            // the window rect. Returning true lets the frame draw.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if(getWidth() > 0) {
                        if(getViewTreeObserver().isAlive()) {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        updateWindowRect();
                    }
                    return true;
                }
            });
        }
    }
    // endregion

    // region -- Input Handling --
    @Override
    public void onClick(View view) {
        // While controls are visible, a tap runs a fast 250 ms fade. Otherwise it clears any
        // leftover animator state and shows them.
        if(isPlaybackActive() && AudioPlayer.getInstance().getState() == PlaybackState.Started) {
            if(controlsVisible) {
                controlsAnimator.setDuration(250);
                fadeOutControls();
            } else {
                resetAnimator();
                setControlsShown(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Window focus is one of the suppression conditions, so the controls state is recomputed.
        updateControlsState();
    }
    // endregion
}
