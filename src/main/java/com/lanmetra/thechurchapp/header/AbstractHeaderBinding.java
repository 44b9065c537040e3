/*
 * Base for header bindings that hold five views of a header layout, plus the item, text color and
 * circle tint that subclasses bind to them. Subclasses find the views and pass them to the
 * constructor. The view fields are final, while subclass setters rewrite the three protected
 * values.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public abstract class AbstractHeaderBinding extends ViewDataBinding {
    public final View backgroundCircle;
    public final LinearLayout headerContent;
    public final ImageView headerIcon;
    public final ImageView subtitleIcon;
    public final TextView subtitleText;
    /**
     * These are the latest values set through subclass setters and are read on each binding pass.
     * Until first set they hold Java defaults: a null item and zero colors.
     */
    protected HeaderItem item;
    protected int circleTint;
    protected int textColor;

    protected AbstractHeaderBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
                , View backgroundCircle
                , LinearLayout headerContent
                , ImageView headerIcon
                , ImageView subtitleIcon
                , TextView subtitleText
                ) {
        super(bindingComponent, root, localFieldCount);
        this.backgroundCircle = backgroundCircle;
        this.headerContent = headerContent;
        this.headerIcon = headerIcon;
        this.subtitleIcon = subtitleIcon;
        this.subtitleText = subtitleText;
    }

}
