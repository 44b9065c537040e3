package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app detail screen shows of one app, and the key that its Start button launches.
 */
public class AppDetailInfo {
	public String appKey;
	public String title;
	public String artwork;
	public String description;
	public List<String> altLines = new ArrayList<String>();
	public List<Field> otherFields = new ArrayList<Field>();
}
