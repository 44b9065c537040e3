package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row of a table: name, a second line (the alternative text, kept as the item's subtitle), a
 * thumbnail, an optional position number or date, and the handler a tap opens. In JSON a row is a
 * navigation item ("title", "subtitle", "images", "actions") with "position", "date" and
 * "sapid".
 */
public class TableRow extends NavigationItem {

	@Expose
	@SerializedName("sapid")
	public String sapId;
	@Expose
	public String position;
	@Expose
	public Date date;
	public SharingData sharingData;

	public TableRow() {
	}

	/**
	 * The row's navigation handler, else its first action; null for a row without one.
	 */
	public ActionHandler getHandler() {
		NavigationHandler navigationHandler = getNavigationHandler();
		if (navigationHandler != null) {
			return navigationHandler;
		}
		return actions != null && !actions.isEmpty() ? actions.get(0) : null;
	}

	public void setHandler(NavigationHandler handler) {
		setNavigationHandler(handler);
	}

	public String getAlternative() {
		return subtitle;
	}

	public void setAlternative(String alternative) {
		subtitle = alternative;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The row's sharing data; for a row whose handler is a share, the share's body and URL.
	 */
	public SharingData getSharingData() {
		if (sharingData == null && getHandler() instanceof ShareHandler) {
			SharingData shared = new SharingData();
			shared.copyFromShare((ShareHandler) getHandler());
			return shared;
		}
		return sharingData;
	}

	/**
	 * The thumbnail becomes the row's only image; null removes it.
	 */
	public void setThumbnailUrl(URL url) {
		images = null;
		if (url != null) {
			images = new ImageSet();
			images.addItem(url, 0, null);
		}
	}

	public ImageSet.ImageSpec getOptimalImageSpec(int targetWidth, int targetHeight, String imageType) {
		return images != null ? images.getOptimalImageSpec(targetWidth, targetHeight, imageType) : null;
	}

	public URL getOptimalUrl(int targetWidth, int targetHeight, String imageType) {
		return images != null ? images.getOptimalUrl(targetWidth, targetHeight, imageType) : null;
	}

	public String getOptimalKey(int targetWidth, int targetHeight, String imageType) {
		return images != null ? images.getOptimalKey(targetWidth, targetHeight, imageType) : null;
	}

	/**
	 * A copy with every field; the handlers and images are shared.
	 */
	@Override
	public TableRow copy() {
		TableRow row = new TableRow();
		row.title = title;
		row.subtitle = subtitle;
		row.icon = icon;
		row.images = images;
		row.actions = actions != null ? new ArrayList<ActionHandler>(actions) : null;
		row.sapId = sapId;
		row.position = position;
		row.date = date;
		row.sharingData = sharingData;
		return row;
	}

	/**
	 * Clears every field for the next row, the actions included: a row whose feed gives no
	 * handler has none.
	 */
	@Override
	public void reuse() {
		super.reuse();
		actions = null;
		defaultHandler = null;
		subtitle = null;
		images = null;
		sapId = null;
		position = null;
		date = null;
		sharingData = null;
	}
}
