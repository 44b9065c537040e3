/*
 * Base for profile header bindings that hold eight layout views, including a title, a profile
 * circle and a more button. It also keeps a main item, an optional secondary item and a text color
 * for subclasses. Subclasses locate the views and hand them to the constructor, and their setters
 * fill the protected values that are read when views refresh.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public abstract class AbstractProfileHeaderBinding extends ViewDataBinding {
    public final View backgroundCircle;
    public final RelativeLayout headerContent;
    public final ImageView headerIcon;
    public final ImageView subtitleIcon;
    public final TextView subtitleText;
    public final RelativeLayout profileCircle;
    public final TextView titleText;
    public final ImageButton moreButton;
    protected HeaderItem item;
    /**
     * Stays null until a subclass setter assigns it. The subclasses shown only test it against
     * null to decide what is visible; none of its contents are read.
     */
    protected HeaderItem secondaryItem;
    protected int textColor;

    protected AbstractProfileHeaderBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
                , View backgroundCircle
                , RelativeLayout headerContent
                , ImageView headerIcon
                , ImageView subtitleIcon
                , TextView subtitleText
                , RelativeLayout profileCircle
                , TextView titleText
                , ImageButton moreButton
                ) {
        super(bindingComponent, root, localFieldCount);
        this.backgroundCircle = backgroundCircle;
        this.headerContent = headerContent;
        this.headerIcon = headerIcon;
        this.subtitleIcon = subtitleIcon;
        this.subtitleText = subtitleText;
        this.profileCircle = profileCircle;
        this.titleText = titleText;
        this.moreButton = moreButton;
    }

}
