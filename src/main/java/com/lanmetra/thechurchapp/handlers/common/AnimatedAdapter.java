/*
 * Extends the table row adapter so that on phones, and only when a subclass enables it, rows play
 * an enter animation one after another as they are first bound. bindRow hands each new row to
 * queueAnimation, which hides it and stores it at its position in a list. A single chain of posts
 * on the adapter's Handler then walks that list, starting each row's animation and moving to the
 * next index as soon as the previous one starts. The chain records where it stopped so rows queued
 * later continue from there, and any scroll-state change turns animation off for the rest of the
 * adapter's life.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.image.ImageRequests;

import java.util.ArrayList;
import java.util.List;

public class AnimatedAdapter<T> extends TableRowAdapter<T> {
    protected View.OnClickListener clickListener = null;
    /**
     * Views waiting to animate, indexed by adapter position; null entries stand for positions with
     * no view, and the chain skips them.
     */
    private List<View> animatedViews = new ArrayList<View>();
    private Handler handler = new Handler();
    /**
     * Decided once in the constructor and cleared by the first scroll-state change; rows bound
     * while it is false are neither hidden nor queued.
     */
    private boolean shouldAnimate = false;
    /**
     * True while a chain of posted steps is walking animatedViews; it stops a second chain from
     * starting alongside the first.
     */
    private boolean animationRunning = false;
    /**
     * Index the next chain starts from: the list size at the moment the last chain ran out of
     * entries.
     */
    private int nextAnimationIndex = 0;
    protected int resourceId;

    public AnimatedAdapter(final Context context, final AbsListView listview, final View.OnClickListener clickListener, final ImageRequests imageLoader, final int textViewResourceId, List<T> objects) {
        super(context, imageLoader, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.clickListener = clickListener;
        if (listview != null) {
            // Using rows to indicate clicks. Here we pass in null to indicate
            // that this adapter is not immediately listening to click events
            // from the listview.
            listview.setOnItemClickListener(null);

            // Animation needs the subclass opt-in, a non-tablet screen and a list view with no
            // adapter set yet, so a list that already had an adapter does not animate again.
            shouldAnimate = isAnimationEnabled() && !ScreenUtils.isTablet(context) && listview.getAdapter() == null;
            if (shouldAnimate) {
                listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, final int scrollState) {
                        // never animate after a user has scrolled through the
                        // list
                        shouldAnimate = false;
                    }
                });
            }
        }
    }

    /**
     * One step of the chain: if an entry exists at index it is animated in a later message;
     * otherwise the chain ends and index is kept so the next queued row resumes from there.
     */
    private void startAnimationAt(final int index) {
        if (animatedViews != null) {
            if (index < animatedViews.size()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        animateItem(index);
                    }
                });
            } else {
                animationRunning = false;
                nextAnimationIndex = index;
            }
        }
    }

    private void queueAnimation(int position, final View view) {
        if (animatedViews != null) {

            // Only positions never seen before are queued, so a recycled row bound again at an
            // earlier position is neither hidden nor animated twice. Example: with size 2 and
            // position 5, indices 2 to 4 are padded with null and the view goes in at 5.
            if (animatedViews.size() < position + 1) {
                if (view != null) {
                    // Stays hidden until onAnimationStart makes it visible again.
                    view.setVisibility(View.INVISIBLE);
                }
                int n = animatedViews.size();
                while (n < position) {
                    animatedViews.add(null);
                    n++;
                }
                animatedViews.add(position, view);
            }
        }

        Runnable startAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                startAnimationAt(nextAnimationIndex);
            }
        };

        // Only one chain runs at a time; a new chain resumes where the previous one stopped.
        if (!animationRunning) {
            animationRunning = true;
            handler.post(startAnimationRunnable);
        }
    }

    /**
     * Moves on to index + 1 from onAnimationStart rather than onAnimationEnd, so row animations
     * start in quick succession and overlap; a null slot moves on at once.
     */
    private void animateItem(final int index) {
        final View animatedView = animatedViews.get(index);
        if (animatedView != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), getEnterAnimationResId());
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (animatedView != null) {
                        animatedView.setVisibility(View.VISIBLE);
                    }
                    startAnimationAt(index + 1);
                }
            });
            animatedView.startAnimation(anim);
        } else {
            startAnimationAt(index + 1);
        }
    }

    @Override
    protected void bindRow(int position, final View rowView, final T item) {
        super.bindRow(position, rowView, item);
        if (shouldAnimate) {
            queueAnimation(position, rowView);
        }
    }

    /**
     * Subclasses may return a different animation resource for the row entry.
     */
    protected int getEnterAnimationResId() {
        return R.anim.list_item_enter;
    }

    /**
     * Off by default; subclasses return true to turn the row entry animation on.
     */
    protected boolean isAnimationEnabled() {
        return false;
    }
}
