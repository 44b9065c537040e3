package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

/**
 * Opens the dialer with a number: the one set here, else the handler's link (e.g. "tel:...").
 */
public class PhoneHandler extends NavigationHandler {

    public String number;

    public PhoneHandler() {
        super();
        this.type = HandlerType.Phone;
    }

    @Override
    public void navigate(Context context, int errorMessageResourceId, int flags) {
        AppUtil.dialPhoneNumber(context, number != null ? number : getFeedSource());
    }
}
