/*
 * Shows one inbox message from the InboxDetailHandler given to its constructor: a poster sized to
 * the screen width, a title icon, the title, one action button, description, subtitle and
 * formatted date. onDataReady runs the binding only once the content view exists. It first records
 * the current time as the inbox read time, and InboxRowAdapter compares message dates against that
 * time to mark rows as read. Each bind step skips or hides its view when the handler lacks the
 * data.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;

import java.net.URL;
import java.util.List;

public class InboxDetailFragment extends HandlerFragment {
  private InboxDetailHandler detailHandler = null;

  public InboxDetailFragment() {
    super();
  }

  /**
   * The handler is cast, so passing anything other than an InboxDetailHandler throws
   * ClassCastException.
   */
  public InboxDetailFragment(NavigationHandler handler) {
    super(handler);

    detailHandler = (InboxDetailHandler) handler;
  }

  private void bindPoster() {
    if (detailHandler.images != null) {
      // Margin on both sides: the horizontal margin dimension times two, truncated to whole
      // pixels.
      int margins = (int) (getResources().getDimension(R.dimen.inbox_detail_poster_margin_horizontal) * 2.0f);
      int width = ScreenUtils.getDisplayMetrics().widthPixels - margins;
      // 0.5625 is 9/16, so the poster is 16:9; for example, a 1080 px screen with 48 px margins
      // gives width 984 and height 553.
      int height = (int) (width * 0.5625f);

      // get the optimal spec
      ImageSet.ImageSpec spec = detailHandler.images.getOptimalImageSpec(width, 0, null);
      // Without a matching spec the poster views keep their layout sizes and no background or
      // image is applied.
      if (spec != null) {
        ViewGroup posterContainer = (ViewGroup) findViewInContent(R.id.inbox_detail_poster_container);
        ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();
        lp.height = height;
        posterContainer.setLayoutParams(lp);

        ViewGroup posterContent = (ViewGroup) findViewInContent(R.id.inbox_detail_poster_content);
        lp = posterContent.getLayoutParams();
        lp.width = width;
        posterContent.setLayoutParams(lp);

        // The background is applied using the same width and height as the poster.
        BackgroundHelper.applyBackground(ImageLoader.with(this), contentView, width, height);

        if (spec.url != null) {
          // The image is center-cropped and fades in over 400 ms.
          ImageLoader.with(this).load(spec.url.toString())
            .centerCrop()
            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400))
            .into((ImageView) findViewInContent(R.id.poster_image));
        }

        // The spec color becomes the container background, which also applies when the spec has no
        // URL.
        if (spec.color != null) {
          posterContainer.setBackgroundColor(ColorUtils.parseColor(spec.color));
        }
      }
    }
  }

  private void bindTitleIcon() {
    ImageView titleIcon = (ImageView) findViewInContent(R.id.title_icon);
    if (titleIcon != null) {
      int imageSize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size_small);
      // Requests the image named "title" at the small favorites icon size; with no image set the
      // URL is null.
      URL imgUrl = (detailHandler.images != null) ? detailHandler.images.getOptimalUrl(imageSize, imageSize, "title") : null;
      String urlString = imgUrl != null ? imgUrl.toString() : null;
      if (urlString != null)
        ImageLoader.with(this).load(urlString).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400)).into(titleIcon);
      // The icon is hidden whenever there is no URL, so a reused view never shows a stale icon.
      ViewUtils.setVisible(titleIcon, urlString != null);
    }
  }

  private void bindButton() {
    // Only the first button of group 0 is shown; an empty or null list hides the button view.
    List<NavigationItem> buttons = detailHandler.getButtons(0);
    NavigationItem button = buttons != null && !buttons.isEmpty() ? buttons.get(0) : null;

    Button buttonView = (Button) findViewInContent(R.id.inbox_detail_button);
    if (button != null) {
      buttonView.setText(button.getName());
      final NavigationItem clickItem = button;
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Uses the activity at click time and lets navigateOrShowError handle a handler that
          // cannot navigate.
          NavigationHandler.navigateOrShowError(clickItem.getNavigationHandler(), getActivity());
        }
      });
    } else {
      buttonView.setVisibility(View.GONE);
    }
  }

  @Override
  public int getContentLayout() {
    return R.layout.inbox_detail;
  }

  @Override
  public void onDataReady() {
    if (contentView != null) {
      // Opening any message stamps the read time as now, so every message dated up to this moment
      // shows as read in the list.
      InboxHandler.saveReadTime();

      bindPoster();

      bindTitleIcon();

      ViewUtils.setText(contentView, R.id.inbox_detail_text, detailHandler.title, true);

      bindButton();

      ViewUtils.setText(contentView, R.id.inbox_detail_more_information, detailHandler.description, true);
      ViewUtils.setText(contentView, R.id.inbox_detail_channel, detailHandler.subtitle, true);

      // The date is formatted before being set, with the same flag that InboxRowAdapter uses for
      // its row dates.
      String dateString = FormatUtil.formatDateTime(detailHandler.date, true);
      ViewUtils.setText(contentView, R.id.inbox_detail_date, dateString, true);

      // Content is revealed only after every field is bound.
      showContent();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // The root background is set from getBackgroundColorResId, which is white here.
    setRootBackgroundResource(getBackgroundColorResId());

    return view;
  }

  @Override
  public int getBackgroundColorResId() {
    return R.color.white;
  }
}
