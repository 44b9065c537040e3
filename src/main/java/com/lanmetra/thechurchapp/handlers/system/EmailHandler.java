/*
 * Opens a chooser for a new e-mail to one address: navigate takes the set address or else the
 * handler's link, sends it as the only recipient of an ACTION_SEND intent, and turns a failure to
 * start the chooser into a log line and a toast.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.Logger;

/**
 * Opens a new e-mail to an address in the user's mail app. The address is the one set here, else
 * the handler's link (with or without "mailto:").
 */
public class EmailHandler extends NavigationHandler {

    public String address;

    public EmailHandler() {
        super();
        this.type = HandlerType.Email;
    }

    @Override
    public void navigate(Context context, int errorMessageResourceId, int flags) {
        // Only a leading "mailto:" in any letter case is removed, so "MAILTO:" followed by an
        // address yields the bare address, and a link without the prefix is used as it stands.
        String to = address != null ? address : getFeedSource().replaceFirst("(?i)^mailto:", "");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.setType("plain/text");
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.email_chooser));
            chooser.addFlags(flags);
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception ex) {
            // The toast shows the caller's own message id, so each caller picks its error text.
            Logger.log("EmailHandler", "Could not send email: " + ex);
            AppUtil.showToast(context, context.getString(errorMessageResourceId));
        }
    }
}
