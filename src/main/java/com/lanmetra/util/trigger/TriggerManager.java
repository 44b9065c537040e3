package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The coach marks of an app instance. The setup's "triggers" array holds one object per trigger:
 * {"id": "...", "key": "search", "handler": {showcase content handler}}. Views register under a
 * key; dispatch shows the first pending trigger whose view is on screen, one at a time. A trigger
 * once shown is remembered as completed and not shown again.
 */
public class TriggerManager {

	private static final String TAG = "TriggerManager";
	private static final String PREFS_NAME = "triggers";

	private final List<TriggerItem> triggers = new ArrayList<TriggerItem>();
	private final Map<TriggerKey, Integer> views = new EnumMap<TriggerKey, Integer>(TriggerKey.class);
	private TriggerItem activeTrigger = null;

	/**
	 * Elements without a known key or a handler are skipped.
	 */
	public void loadTriggers(String jsonArray) {
		triggers.clear();
		JsonArray array = new JsonParser().parse(jsonArray).getAsJsonArray();
		for (JsonElement element : array) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject json = element.getAsJsonObject();
			TriggerKey key = parseKey(StringUtils2.getString(json, "key"));
			JsonElement handlerJson = json.get("handler");
			if (key == null || handlerJson == null || !handlerJson.isJsonObject()) {
				Logger.debug(TAG, "Skipped trigger: " + json);
				continue;
			}
			TriggerItem item = new TriggerItem();
			item.key = key;
			String id = StringUtils2.getString(json, "id");
			item.id = StringUtils2.hasText(id) ? id : key.name();
			item.handler = ActionHandler.CreateHandler(handlerJson.getAsJsonObject());
			triggers.add(item);
		}
	}

	private static TriggerKey parseKey(String name) {
		if (name != null) {
			for (TriggerKey key : TriggerKey.values()) {
				if (key.name().equalsIgnoreCase(name.trim())) {
					return key;
				}
			}
		}
		return null;
	}

	public void registerView(TriggerKey key, int viewId) {
		views.put(key, viewId);
	}

	/**
	 * Shows the first pending trigger whose view the activity holds, once its content has loaded.
	 * Nothing happens while another showcase is active. A pending trigger whose view is not there
	 * yet (an action bar button before the menu is built) is looked for again at the next layout.
	 */
	public void dispatch(final Activity activity) {
		if (activity == null || activeTrigger != null || ApplicationInstance.getRootInstance().activeShowcaseHandler != null) {
			return;
		}
		boolean viewMissing = false;
		for (final TriggerItem trigger : triggers) {
			Integer viewId = views.get(trigger.key);
			if (viewId == null || isCompleted(trigger) || !(trigger.handler instanceof ShowcaseContentHandler)) {
				continue;
			}
			if (activity.findViewById(viewId) == null) {
				viewMissing = true;
				continue;
			}
			trigger.viewId = viewId;
			activeTrigger = trigger;
			trigger.setActionForOnPreparedTargetView(activity, new TriggerItem.PreparedListener() {
				@Override
				public void onPrepared() {
					ShowcaseContentHandler handler = (ShowcaseContentHandler) trigger.handler;
					handler.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {
						@Override
						public void onContentLoaded(ContentHandler loaded) {
							// shown only while its content is the active showcase (a prompt opened meanwhile leaves it pending), its view
							// measured again: the bar may have moved it while the content loaded
							if (!activity.isFinishing() && ApplicationInstance.getRootInstance().activeShowcaseHandler == handler
									&& activity.findViewById(trigger.viewId) != null) {
								trigger.setActionForOnPreparedTargetView(activity, new TriggerItem.PreparedListener() {
									@Override
									public void onPrepared() {
										new ShowcaseDialog(activity, trigger).show();
									}
								});
							} else {
								activeTrigger = null;
							}
						}
					});
					if (!handler.loadData()) {
						activeTrigger = null;
					}
				}
			});
			return;
		}
		if (viewMissing) {
			final View decor = activity.getWindow().getDecorView();
			decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					dispatch(activity);
				}
			});
		}
	}

	/**
	 * Remembers the trigger as shown, so it is not dispatched again.
	 */
	public void triggerCompleted(TriggerItem trigger) {
		if (trigger == activeTrigger) {
			activeTrigger = null;
		}
		getPreferences().edit().putBoolean(trigger.id, true).apply();
	}

	private boolean isCompleted(TriggerItem trigger) {
		return getPreferences().getBoolean(trigger.id, false);
	}

	private static SharedPreferences getPreferences() {
		return TheChurchApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
