/*
 * Bottom transport bar of the full player, made up of a seek bar with elapsed and remaining time,
 * play/pause, rewind/forward, and a playlist popup. It reads everything from the AudioPlayer
 * singleton and listens to it while attached. Position callbacks redraw progress, except while a
 * seek or scan is active. The user's drag and long-press scans drive the player in the other
 * direction, through seekTo, scanPosition and endScan. updateProgress is the central redraw and
 * always finishes by updating the buffer bar and the play button. The tint is reapplied only on
 * the first refresh or while Preparing; the controls are redrawn on every refresh.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.touch.ControlTouchListener;

/**
 * One instance handles clicks, seek-bar changes, playlist-library events and AudioPlayer
 * callbacks. Attach and detach manage the two listener registrations.
 */
public class MediaBottomControls extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaylistLibrary.Listener, AudioPlayer.PlayerListener
{
    //region ##### Instance Variables ###############################

    private ViewDataBinding binding;
    /**
     * Last playback state seen by refresh. It starts as Idle so the first refresh applies the
     * tint.
     */
    private PlaybackState state = PlaybackState.Idle;
    /**
     * Created lazily by showPlaylistPopup and reused afterwards. updateControls refreshes it, and
     * it is dismissed on detach.
     */
    private PlaylistPopupWindow playlistPopup;

    //endregion #### End Instance Variables ########################

    //region ##### Private Methods #################################

    private void updateProgress(int msToShow)
    {
        // msToShow is the position in ms to display. It may be the player's position, a drag
        // position or lastPlayedPosition.
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        if (audioPlayer != null)
        {
            PlaylistItem item = audioPlayer.getCurrentItem();
            int duration = 0;

            SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
            TextView elapsedTime = (TextView) findViewById(R.id.nowplaying_elapsed);
            TextView elapsedTimeScrub = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
            TextView remainingTime = (TextView) findViewById(R.id.nowplaying_remaining);
            final boolean isActivelyPlaying = audioPlayer.isActivelyPlaying();
            // Dims the time labels while the user has stopped or the stream is preparing or
            // seeking, but not during a scan.
            boolean isLoadingStream = (audioPlayer.userStopped ||
                    audioPlayer.getState() == PlaybackState.Preparing || audioPlayer.getState() == PlaybackState.Seeking) &&
                    !audioPlayer.isScanActive();
            // A started item whose player reports no positive duration is treated as a stream
            // without a length. The seek bar is then pinned full and no remaining time is shown.
            boolean streamLocked = item != null && audioPlayer.getState() == PlaybackState.Started && audioPlayer.getDuration() <= 0;

            // While playing, the player's own duration is used. Otherwise the media item's
            // duration is read as seconds and converted. Example: 95.5 s becomes 95500 ms.
            if (item != null)
            {
                if (isActivelyPlaying)
                {
                    // get the true length
                    duration = audioPlayer.getDuration();
                }
                else if (item.getActiveMediaItem() != null)
                {
                    // fall back to the media item's reported duration
                    duration = (int) (item.getActiveMediaItem().duration * 1000.0);
                }
            }

            // remaining is computed before the placeholder max is applied, so an unknown duration
            // gives a negative value. Example: duration 0 and msToShow 5000 give -5000.
            int remaining = duration - msToShow;

            // if duration is not yet known, set a low max to prevent
            // the drag handle from being shown
            if (duration < 1000)
            {
                // Example: a reported duration of 800 ms is replaced, and the bar max becomes
                // 100000.
                duration = 100000;
            }
            seek.setMax(duration);

            ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
            assert rewindButton != null;
            ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
            assert forwardButton != null;

            // A user stop counts as preparing, so time text is replaced by -1 and the transport
            // buttons are disabled.
            final boolean preparing = audioPlayer.isPreparing() || audioPlayer.userStopped;

            // transport controls are only usable once the player is in a playable state
            boolean enableTransport = !preparing &&
                (audioPlayer.getState() == PlaybackState.Paused || audioPlayer.getState() == PlaybackState.Prepared || audioPlayer.getState() == PlaybackState.Started || audioPlayer.getState() == PlaybackState.Seeking);

            // Rewind and forward are dimmed to 20% alpha whenever they are disabled.
            forwardButton.setEnabled(enableTransport);
            rewindButton.setEnabled(enableTransport);

            forwardButton.setAlpha(enableTransport ? 1.0f : 0.2f);
            rewindButton.setAlpha(enableTransport ? 1.0f : 0.2f);

            if (streamLocked)
            {
                seek.setProgress(duration);
            }
            else
            {
                seek.setProgress(msToShow);
            }

            // The formatter receives -1 instead of a real time while preparing. The remaining time
            // also gets -1 when the stream has no length.
            String elapsedString = FormatUtil.formatDuration(preparing ? -1 : msToShow, true);
            String remainingString = FormatUtil.formatDuration(!preparing && !streamLocked ? remaining : -1, false);

            elapsedTime.setText(elapsedString);
            elapsedTimeScrub.setText(elapsedString);
            remainingTime.setText(remainingString);
            float alpha = isLoadingStream ? 0.2f : 1.0f;
            elapsedTime.setAlpha(alpha);
            remainingTime.setAlpha(alpha);

            // These two run after every progress redraw, so buffer bar and play button never lag
            // behind the time labels.
            updateBufferProgress();
            updatePlayButton();
        }
    }

    private void updateScrubIndicator(SeekBar bar)
    {
        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);

        // mimic the default horizontal seek bar position logic but using the scrubber bar width instead of the whole seek bar
        // this works since the scrubber bar has the thumb drag snapped to it
        double relativePosition = (double) bar.getProgress() / (double) bar.getMax();
        // Traces the thumb along the track, which is the bar width minus the scrubber drawable
        // width. Example: progress 30000 of 120000 gives 0.25. On a 500 px bar with a 40 px
        // scrubber, that is 115 px into a 460 px track, plus both left offsets. The indicator's
        // half width is then subtracted and half the scrubber width added, centering it over the
        // thumb.
        int scrubberWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth();
        View seek = findViewById(R.id.seek_bar);
        double seekBarPadding = (seek != null ? seek.getLeft() : 0);
        double seekBarPaddingLeft = bar.getLeft() + seekBarPadding;
        double scrubberContainerPadding = (bar.getWidth() - scrubberWidth);
        int newX = (int) (relativePosition * scrubberContainerPadding + seekBarPaddingLeft) - scrubIndicator.getWidth() / 2;
        newX += scrubberWidth / 2;

        scrubIndicator.setX(newX);
    }

    //endregion #### End Private Methods ##########################

    //region ##### Public Methods #################################

    public void refresh()
    {
        PlaybackState oldState = state;
        state = AudioPlayer.getInstance().getState();
        // The tint is reapplied only on the first refresh or while Preparing. Controls and play
        // button are redrawn on every call.
        if (oldState == PlaybackState.Idle || state == PlaybackState.Preparing)
        {
            applyTint();
        }
        updateControls();
        updatePlayButton();
    }

    //endregion #### End Public Methods ############################

    //region ##### Super Methods ###################################

    public MediaBottomControls(Context context)
    {
        // Delegates to the two-argument constructor, so initView runs exactly once.
        this(context, null);
    }

    public MediaBottomControls(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        initView();
    }

    public MediaBottomControls(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * This constructor is available only on API 21 and up.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaBottomControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!isInEditMode())
        {
            // Both registrations are undone in onDetachedFromWindow. The layout editor skips them.
            AudioPlayer.addListener(this);
            PlaylistLibrary.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (!isInEditMode())
        {
            // The popup is dismissed first so it does not outlive the view it is anchored to.
            if (playlistPopup != null)
            {
                playlistPopup.dismiss();
            }
            AudioPlayer.removeListener(this);
            PlaylistLibrary.removeListener(this);
        }
    }

    //endregion #### End Super Methods #############################

    //region ##### Listener Methods ################################

    @Override
    public void onClick(View view)
    {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();

        // While the user has stopped playback, play taps are swallowed, which matches
        // updatePlayButton disabling and hiding the button in that state.
        if (audioPlayer.userStopped)
        {
            switch (view.getId())
            {
                case R.id.nowplaying_play:
                {
                    return;
                }
            }
        }

        switch (view.getId())
        {
            case R.id.nowplaying_play:
            {
                // The play button is redrawn right away instead of waiting for a player callback.
                audioPlayer.togglePlayPause();
                updatePlayButton();
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        // Only drags by the user redraw here. Calls to setProgress from updateProgress report
        // fromUser false, so they do not loop back into this method.
        if (fromUser)
        {
            updateProgress(progress);

            updateScrubIndicator(bar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Scanning stays set for the whole drag and is cleared in onStopTrackingTouch after the
        // seek has been issued.
        AudioPlayer.getInstance().setScanning(true);

        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);
        assert scrubIndicator != null;
        scrubIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        ViewUtils.setVisibleAnimated(findViewById(R.id.now_playing_scrub_indicator), false, getContext());

        // The bar's max and progress are in ms, so the progress can be passed straight to seekTo.
        AudioPlayer.getInstance().seekTo(seekBar.getProgress());

        // The play button is redrawn only when the target lies beyond the buffered range.
        if (AudioPlayer.getInstance().getBufferedMs() < seekBar.getProgress())
        {
            updatePlayButton();
        }

        AudioPlayer.getInstance().setScanning(false);
    }

    // AudioPlayer.Listener

    @Override
    public void onPlayerStateChanged(PlaybackState state)
    {
    }

    @Override
    public void onPositionChanged(PlaylistItem item, int positionMs, int durationMs)
    {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Player position updates are ignored while seeking or scanning, so they do not overwrite
        // the position the user is dragging or scanning to.
        if (audioPlayer.getState() != PlaybackState.Seeking &&
                !audioPlayer.isScanActive() &&
                !AudioPlayer.getInstance().isScanningActive())
        {
            updateProgress(positionMs);
        }
    }

    @Override
    public void onScan(AudioPlayer player)
    {
        // During a scan, onPositionChanged is suppressed, so the scan callback supplies the
        // displayed position instead.
        updateProgress(player.getPosition());
    }

    @Override
    public void onBufferedChanged(int percent)
    {
        updateBufferProgress();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, AudioPlayer player)
    {
        // Only refresh if there is no current item or the current item was deleted
        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();

        // With no current item, the controls are also refreshed, because the deleted item may have
        // been the last one.
        if (currentItem == null || currentItem.matches(item))
        {
            updateControls();
            updatePlayButton();
        }
    }

    @Override
    public void onSeekComplete(AudioPlayer player)
    {
        // The play button is redrawn before progress, and updateProgress redraws it again at its
        // end.
        updatePlayButton();
        updateProgress(player.getPosition());
    }

    //endregion #### End Listener Methods #########################

    //region ##### PlaylistLibrary Listener Methods ################################

    @Override
    public void onItemUpdated(PlaylistItem item)
    {
    }

    @Override
    public void onLibraryChanged()
    {
    }

    //endregion #### End PlaylistLibrary Listener Methods #########################

    //region ##### Private Methods ################################

    private void bindPlayButtonListener()
    {
        // Only the play button is bound here. Rewind and forward use the touch listener from
        // setupTransportButtons.
        int[] buttonIds = {R.id.nowplaying_play};
        for (int id : buttonIds)
        {
            View button = findViewById(id);
            if (button != null)
            {
                button.setOnClickListener(this);
            }
        }
    }

    private void initView()
    {
        if (isInEditMode())
        {
            ViewUtils.inflatePreview(R.layout.media_bottom_controls, this, getContext());
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated into this view, so the findViewById calls elsewhere reach its
            // children.
            binding = DataBindingUtil.inflate(inflater, R.layout.media_bottom_controls, this, true);
            // 7 is the layout's binding variable id for the audio player
            binding.setVariable(7, AudioPlayer.getInstance());

            // Applies the default margin percentage to the bound layout.
            ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

            ImageButton button = (ImageButton) findViewById(R.id.media_playlist_button);
            if (button != null)
            {
                // The popup is created or refreshed first and then shown anchored at the tapped
                // button.
                button.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showPlaylistPopup();
                        if (playlistPopup != null)
                        {
                            playlistPopup.showAt(v);
                        }
                    }
                });
            }

            // Handlers and the seek bar's thumb offset and padding are set up before refresh, so
            // the first progress redraw works on a fully configured bar.
            bindPlayButtonListener();
            setupTransportButtons();
            setupSeekBar();
            refresh();
        }
    }

    private void showPlaylistPopup()
    {
        View playlistButton = findViewById(R.id.media_playlist_button);
        if (playlistButton != null)
        {
            // An existing popup is dismissed and its list refreshed instead of being rebuilt. The
            // caller then shows it again.
            if (playlistPopup != null)
            {
                playlistPopup.dismiss();
                playlistPopup.refreshPlaylist();
            }
            else
            {
                // A new popup is 93% of the screen width and aligned to the end edge. It is
                // shifted up by the controls' height so it opens above the bar.
                int width = (int)(ScreenUtils.getScreenWidth() * 0.93f);
                playlistPopup = new PlaylistPopupWindow(getContext(), width, Gravity.END);
                playlistPopup.setVerticalOffset(-TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.nowplaying_ui_controls_height));
            }
        }
    }

    private void setupSeekBar()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);

        // Half the scrubber drawable width is used as both thumb offset and horizontal padding, so
        // the thumb stays fully inside the bar at 0 and at max. Example: a 32 px drawable gives 16
        // px on each side.
        int thumbWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth() / 2;
        seekBar.setThumbOffset(thumbWidth);
        seekBar.setPadding(thumbWidth, 0, thumbWidth, 0);

        seekBar.setOnSeekBarChangeListener(this);
    }

    private void applyTint()
    {
        // The default tint is white at 70% alpha.
        int tintColor = ColorUtils.withAlpha(Color.WHITE, 0.7f);
        // in video mode, use the brand's primary color if it stands out from black
        if (AudioPlayer.getInstance().videoMode)
        {
            ColorPalette currentPalette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
            int primary = currentPalette != null && currentPalette.primary != null ? ColorUtils.parseColor(currentPalette.primary) : Color.TRANSPARENT;
            // The brand color replaces the default only when it parsed to something other than
            // transparent and differs enough from black.
            if (primary != Color.TRANSPARENT && ColorUtils.isDistinctColor(primary, Color.BLACK))
            {
                tintColor = primary;
            }
        }
        ViewUtils.tintSeekBar((SeekBar) findViewById(R.id.nowplaying_seek), tintColor);
    }

    private void setupTransportButtons()
    {
        // One listener serves both buttons and dispatches on the view id. A tap steps once, a long
        // press scans until it ends.
        ControlTouchListener touchListener = new ControlTouchListener(getContext())
        {
            @Override
            public void onTap(View sender)
            {
                switch (sender.getId())
                {
                    case R.id.nowplaying_rewind:
                    {
                        AudioPlayer.getInstance().rewind();
                        break;
                    }
                    case R.id.nowplaying_forward:
                    {
                        AudioPlayer.getInstance().fastForward();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // After any tap, updateControls redraws progress, skip icons and the playlist
                // state.
                updateControls();
            }

            @Override
            public void onLongPressStart(View sender)
            {
                switch (sender.getId())
                {
                    case R.id.nowplaying_rewind:
                    {
                        // true scans backward on the rewind button and false scans forward.
                        AudioPlayer.getInstance().scanPosition(true);
                        break;
                    }
                    case R.id.nowplaying_forward:
                    {
                        AudioPlayer.getInstance().scanPosition(false);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                updatePlayButton();
            }

            @Override
            public void onLongPressTick(View sender)
            {

            }

            @Override
            public void onLongPressEnd(View sender)
            {
                // Both buttons end a scan the same way, whichever one started it.
                AudioPlayer.getInstance().endScan();
            }
        };

        ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindButton != null)
        {
            rewindButton.setOnTouchListener(touchListener);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardButton != null)
        {
            forwardButton.setOnTouchListener(touchListener);
        }
    }

    private void updateBufferProgress()
    {
        SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
        int bufferingMs = AudioPlayer.getInstance().getBufferedMs();

        // Uses the bar's max, which may be the 100000 placeholder, not the real duration.
        int duration = seek.getMax();

        // Treat as fully buffered when within 2% of the end.
        if (bufferingMs > duration || (duration - bufferingMs) < (0.02 * duration))
        {
            // Example: max 120000 with 118000 buffered leaves a gap of 2000, below 2% (2400), so
            // the bar shows full.
            bufferingMs = seek.getMax();
        }

        seek.setSecondaryProgress(bufferingMs);
    }

    private void updateControls()
    {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        PlaylistItem item = audioPlayer.getCurrentItem();

        // The controls are made visible once there is an item or a user stop. Nothing here ever
        // hides them again.
        if (item != null || audioPlayer.userStopped)
        {
            View controls = findViewById(R.id.bottom_controls);
            if (controls != null)
            {
                controls.setVisibility(View.VISIBLE);
            }
        }

        if (!audioPlayer.userStopped && item != null)
        {
            // Dragging is allowed only when the player reports a positive duration.
            findViewById(R.id.nowplaying_seek).setEnabled(audioPlayer.getDuration() > 0);
            if (audioPlayer.getState() != PlaybackState.Seeking &&
                    !audioPlayer.isScanActive() &&
                    !audioPlayer.isScanningActive())
            {
                // The item's last played position is shown unless a seek or scan owns the bar.
                updateProgress(item.lastPlayedPosition);
            }
        }

        // The playlist button appears only when the playlist has more than one item.
        ViewUtils.setVisible(findViewById(R.id.media_playlist_button), AudioPlayer.getInstance().getPlaylistSize() > 1);

        if (playlistPopup != null)
        {
            playlistPopup.refreshPlaylist();
        }

        updateSkipButtons();
    }

    private void updateSkipButtons()
    {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // With several items, or after a user stop, previous and next icons are shown. Otherwise
        // the 15 rewind and fast-forward icons are used. Only the images change; the tap handler
        // calls the same methods either way.
        boolean multiItem = audioPlayer.getPlaylist().size() > 1 || audioPlayer.userStopped;
        ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindButton != null)
        {
            rewindButton.setImageResource(multiItem ?
                    R.drawable.nowplaying_button_previous : R.drawable.nowplaying_button_rewind_15);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardButton != null)
        {
            forwardButton.setImageResource(multiItem ?
                    R.drawable.nowplaying_button_next : R.drawable.nowplaying_button_fastforward_15);
        }
    }

    private void updatePlayButton()
    {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        final ImageButton playButton = (ImageButton) findViewById(R.id.nowplaying_play);
        PlaybackState state = audioPlayer.getState();
        // A user stop always counts as waiting. Outside a scan, preparing, seeking or buffering
        // also count. While waiting, the loading view replaces the disabled button.
        boolean waitingOnStream = audioPlayer.userStopped ||
                (!audioPlayer.isScanActive() &&
                        (state == PlaybackState.Preparing ||
                        state == PlaybackState.Seeking ||
                        audioPlayer.isBuffering()));

        playButton.setEnabled(!waitingOnStream);

        // While waiting, the pause image is set, even though the loading view hides the button.
        if (waitingOnStream || audioPlayer.isActivelyPlaying())
        {
            playButton.setImageResource(R.drawable.nowplaying_button_pause);
        }
        else
        {
            playButton.setImageResource(R.drawable.nowplaying_button_play);
        }

        // The loading view and the play button are swapped, so exactly one of them is visible.
        ViewUtils.setVisible(findViewById(R.id.nowplaying_play_loading), waitingOnStream);
        ViewUtils.setVisible(playButton, !waitingOnStream);
    }

    //endregion #### End Private Methods ##########################
}
