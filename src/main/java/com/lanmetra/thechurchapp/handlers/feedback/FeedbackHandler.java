/*
 * Navigation handler for feedback that shows no screen of its own: navigate fetches the feedback
 * URL from ApiManager and hands it to an "externalBrowser" handler. hasData always returns true,
 * so it never waits for a load.
 */
package com.lanmetra.thechurchapp.handlers.feedback;

import android.content.Context;

import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class FeedbackHandler  extends NavigationHandler {

  public FeedbackHandler() {
    super();
    this.type = HandlerType.Feedback;
    this.handlerName = "feedback";
  }

  @Override
  public void navigate(Context context, int enterAnim, int exitAnim) {
    String url = ApiManager.getFeedbackUrl();
    NavigationHandler browsHandler = CreateHandler("externalBrowser", url);
    browsHandler.navigate(context);
  }

  @Override
  public boolean hasData() {
    return true;
  }
}
