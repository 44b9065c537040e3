/*
 * Shows showcase or prompt content from a ShowcaseContentHandler, given directly or taken from a
 * TriggerItem's handler, as a full-screen dialog fragment. onCreateView picks the layout from the
 * handler's style, fills the title, body, image and up to two action buttons from the handler's
 * items, and starts the enter animation once. A button click goes to chooseAction, which records
 * the chosen item and plays the exit animation; dismiss runs when that animation ends. onDismiss
 * then reports the trigger complete, clears the root instance's active showcase handler and
 * navigates to the chosen item. The instance is retained, so its fields outlive recreated views.
 */
package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.trigger.TriggerItem;

/**
 * A dialog that presents showcase content with optional action buttons
 */
public class ShowcaseDialog extends DialogFragment {
    /**
     * PRIMARY maps to handler item index 0 and SECONDARY to index 1; NONE closes without selecting
     * anything.
     */
    public enum Choice {
        NONE,
        PRIMARY,
        SECONDARY;
    }

    //---------------------------------------
    // Private members
    //---------------------------------------
    private LayoutAnimationController layoutAnimation = null;
    /**
     * Set only by the two-argument constructors; show() needs it to reach the fragment manager.
     */
    private Context context = null;
    private TriggerItem trigger = null;
    private ShowcaseContentHandler contentHandler = null;
    /**
     * Stays true once set, so a retained instance whose view is rebuilt does not replay the enter
     * animation.
     */
    private boolean entered = false;
    /**
     * Set after the first chooseAction so further clicks during the exit animation are ignored.
     */
    private boolean dismissing = false;
    /**
     * Read and cleared in onDismiss to decide where to navigate.
     */
    private NavigationItem selectedItem = null;
    /**
     * Root of the inflated layout; the idle handlers read it after onCreateView has returned.
     */
    private ViewGroup contentView = null;

    //---------------------------------------
    // Constructors
    //---------------------------------------

    public ShowcaseDialog() {
        // With neither a trigger nor a handler, onActivityCreated dismisses this instance straight
        // away.
        setRetainInstance(true);
    }

    /**
     * The content handler is resolved later from trigger.handler by getHandler.
     */
    public ShowcaseDialog(Context context, TriggerItem trigger) {
        setRetainInstance(true);
        this.context = context;
        this.trigger = trigger;
    }

    public ShowcaseDialog(Context context, ShowcaseContentHandler handler) {
        setRetainInstance(true);
        this.context = context;
        this.contentHandler = handler;
    }

    //---------------------------------------
    // Private methods
    //---------------------------------------

    private void chooseAction(final ShowcaseDialog.Choice choice) {
        // Example: with two items, SECONDARY gives index 1, and since size 2 > 1 the item at index
        // 1 is selected; with one item it selects nothing but the dialog still closes.
        if (!dismissing) {
            final ShowcaseContentHandler handler = getHandler();

            if (handler != null && handler.items != null) {
                int index = -1;

                if (choice == ShowcaseDialog.Choice.PRIMARY) {
                    index = 0;
                } else if (choice == ShowcaseDialog.Choice.SECONDARY) {
                    index = 1;
                }

                if (index >= 0 && handler.items.size() > index) {
                    this.selectedItem = handler.items.get(index);
                }
            }

            // The exit animation ends in dismiss(), so every accepted choice closes the dialog,
            // whether or not an item was selected.
            startExitAnimation();

            dismissing = true;
        }
    }

    private void startEnterAnimation() {
        // Needs contentView, so it may only run after inflation in onCreateView.
        final ViewGroup content = (ViewGroup)contentView.findViewById(R.id.showcase_content);

        if (content != null) {
            // The whole view stays hidden until the idle handler shows it, so content never
            // appears before its animation starts.
            contentView.setVisibility(View.INVISIBLE);

            // delay it because to trigger the layout animation on next layout pass
            context.getMainLooper();
            // Runs once when the thread's queue goes idle; returning false removes the handler
            // after that single call.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
            {
                @Override
                public boolean queueIdle()
                {
                    contentView.setVisibility(View.VISIBLE);

                    // This code is used to start a layout animation on an already-visible view.
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_enter);
                    // Holds the start 99 ms past the current animation time.
                    anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 99);
                    // LayoutAnimationController takes its per-child delay as a fraction of the
                    // animation duration; for a 330 ms animation this gives 0.1, so each child
                    // starts 33 ms after the one before it.
                    float delay = (float)33 / anim.getDuration();
                    layoutAnimation = new LayoutAnimationController(anim, delay);
                    content.setLayoutAnimation(layoutAnimation);
                    content.startLayoutAnimation();

                    ShowcaseHaloView halo = (ShowcaseHaloView)contentView.findViewById(R.id.halo);
                    // The halo only has a target to highlight when the dialog came from a trigger.
                    if (halo != null && trigger != null) {
                        halo.highlightRect = trigger.targetViewRect;
                        halo.fadeIn();
                    }
                    return false;
                }
            });
        }
    }

    private void startExitAnimation() {
        // getView() returns the contentView given back by onCreateView.
        final ViewGroup content = (ViewGroup)getView().findViewById(R.id.showcase_content);

        if (content != null) {
            // delay it because to trigger the layout animation on next layout pass
            context.getMainLooper();
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
            {
                @Override
                public boolean queueIdle()
                {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_exit);
                    // Keeps the children in their final exit state until the dialog is dismissed.
                    anim.setFillAfter(true);
                    anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33);
                    float delay = (float)33 / anim.getDuration();
                    layoutAnimation = new LayoutAnimationController(anim, delay);
                    // Reverse order makes the last child leave first, mirroring the enter
                    // sequence.
                    layoutAnimation.setOrder(LayoutAnimationController.ORDER_REVERSE);
                    content.clearAnimation();
                    content.setLayoutAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Defers dismiss() to the next idle moment instead of calling it
                            // inside the animation callback.
                            context.getMainLooper();
                            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
                            {
                                @Override
                                public boolean queueIdle()
                                {
                                    dismiss();
                                    return false;
                                }
                            });
                        }
                    });

                    ShowcaseHaloView halo = (ShowcaseHaloView)getView().findViewById(R.id.halo);
                    if (halo != null) {
                        halo.fadeOut();
                    }

                    content.setLayoutAnimation(layoutAnimation);
                    content.startLayoutAnimation();
                    return false;
                }
            });
        }
    }

    //---------------------------------------
    // Public methods
    //---------------------------------------

    public ShowcaseContentHandler getHandler() {
        // A handler passed in directly takes precedence over the trigger's; the cast expects the
        // trigger's handler to be a ShowcaseContentHandler.
        ShowcaseContentHandler handler = null;

        if (this.contentHandler != null) {
            handler = this.contentHandler;
        } else if (this.trigger != null) {
            handler = (ShowcaseContentHandler)this.trigger.handler;
        }

        return handler;
    }

    public void show() {
        // Any other kind of context makes this a no-op, and the dialog is never added.
        if (context instanceof FragmentActivity) {
            FragmentTransaction transaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
            transaction.add(this, "ShowcaseDialog");
            // Allowing state loss lets the dialog be added even after the activity saved its
            // state, at the cost that the transaction may not be restored.
            transaction.commitAllowingStateLoss();
        }
    }

    //---------------------------------------
    // Overrides - DialogFragment
    //---------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Covers the no-argument constructor, which leaves nothing to display.
        if (trigger == null && contentHandler == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window animations are off because the layout animations handle entry and exit.
        return new Dialog(getActivity(), R.style.TransparentTheme_NoWindowAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup the view
        final ShowcaseContentHandler handler = getHandler();
        // The showcase layout is the default; only the PROMPT style switches to the prompt layout.
        int layoutResourceId = R.layout.showcase;

        if (handler != null) {
            if (handler.getStyle() == ShowcaseContentHandler.Style.PROMPT) {
                layoutResourceId = R.layout.prompt;
            }
        }

        contentView = (ViewGroup)ViewUtils.inflate(layoutResourceId, null, getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no handler, the bare layout is returned with no text or buttons bound.
        if (handler == null) {
            return contentView;
        }

        // Don't clip the card to its outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && layoutResourceId == R.layout.prompt) {
            View cardView = contentView.findViewById(R.id.card);
            if (cardView != null) {
                cardView.setClipToOutline(false);
            }
        }

        // The title view is looked up by the support library's title id and not the app's own R.
        ViewUtils.setText(contentView, android.support.v4.R.id.title, handler.title, true);
        ViewUtils.setText(contentView, R.id.body, handler.body, true);

        ImageView imageView = (ImageView)contentView.findViewById(R.id.image);
        if (imageView != null) {
            imageView.setImageBitmap(handler.bitmap);
        }

        // The image container is hidden whenever the handler has no bitmap.
        ViewUtils.setVisible(contentView.findViewById(R.id.image_container), handler.bitmap != null);


        // set up the halo view, if specified
        ShowcaseHaloView halo = (ShowcaseHaloView)contentView.findViewById(R.id.halo);

        // After recreation the target view's rectangle may have moved, so the halo's highlight is
        // re-read and redrawn once the trigger reports its target view is prepared.
        if (savedInstanceState != null && trigger != null && halo != null) {
            trigger.setActionForOnPreparedTargetView(getActivity(), new TriggerItem.PreparedListener() {
                @Override
                public void onPrepared() {
                    ShowcaseHaloView halo = (ShowcaseHaloView)contentView.findViewById(R.id.halo);
                    if (halo != null) {
                        halo.highlightRect = trigger.targetViewRect;
                        halo.invalidate();
                    }
                }
            });
        }


        // setup the close button
        Button button = (Button)contentView.findViewById(R.id.button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAction(ShowcaseDialog.Choice.NONE);
                }
            });
        }

        // setup the primary button
        boolean hasPrimary = false;
        button = (Button)contentView.findViewById(R.id.button_primary);
        // The primary button needs at least one item; otherwise it is hidden below.
        if (button != null && handler.items != null && handler.items.size() > 0) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAction(Choice.PRIMARY);
                }
            });

            hasPrimary = true;
            button.setText(handler.items.get(0).getName());

            // use the brand color from the palette, falling back to a dark gray
            int primaryColor = ColorUtils.parseColor(handler.displayOptions != null ? handler.displayOptions.getPalette("brand").primary : null);
            // A parsed value of 0 is treated as no colour; that case, or a colour lacking contrast
            // with white, falls back to dark gray.
            if (primaryColor == 0 || !ColorUtils.hasContrast(primaryColor, Color.WHITE)) {
                primaryColor = ColorUtils.parseColor("#323233");
            }

            ViewUtils.setButtonColor(button, primaryColor);
        }
        ViewUtils.setVisible(button, hasPrimary);

        // setup the secondary button
        boolean hasSecondary = false;
        button = (Button)contentView.findViewById(R.id.button_secondary);
        // The secondary button needs at least two items and keeps the default button colour.
        if (button != null && handler.items != null && handler.items.size() > 1) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAction(Choice.SECONDARY);
                }
            });

            hasSecondary = true;
            button.setText(handler.items.get(1).getName());
        }
        ViewUtils.setVisible(button, hasSecondary);

        // Starting the enter animation here comes after contentView is assigned, which
        // startEnterAnimation requires.
        if (!entered) {
            entered = true;
            startEnterAnimation();
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message so the retained dialog is not dismissed along with the view
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including a close with Choice.NONE, so the trigger is marked
        // complete even when nothing was chosen.
        if (trigger != null) {
            ApplicationInstance.getCurrentInstance().getTriggerManager().triggerCompleted(trigger);
        }
        ApplicationInstance.getRootInstance().activeShowcaseHandler = null;

        // Navigation happens only after the dialog is gone, and clearing selectedItem keeps a
        // later dismissal from navigating a second time.
        if (selectedItem != null) {
            NavigationHandler selectedHandler = selectedItem.getNavigationHandler();
            if (selectedHandler != null) {
                selectedHandler.navigate(getContext());
            }
            selectedItem = null;
        }
    }
}
