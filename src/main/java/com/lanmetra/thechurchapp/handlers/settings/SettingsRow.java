package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.List;

/**
 * One row of the settings list: a navigation row opens its handler, a switch row turns its
 * boolean setting, and the settings it carries, on or off.
 */
public class SettingsRow extends TableRow {

    public enum Style {
        @SerializedName("navigation")
        NAVIGATION,

        @SerializedName("switch")
        SWITCH
    }

    @Expose
    public Setting setting;

    @Expose
    public List<Setting> settings;

    @Expose
    public Style style = Style.NAVIGATION;

    public SettingsRow() {
    }

    /**
     * The master row: a switch for the given (master) setting.
     */
    public SettingsRow(BooleanSetting setting) {
        this.setting = setting;
        this.style = Style.SWITCH;
        setName(TheChurchApp.getInstance().getResources().getString(R.string.settings_master_title));
    }
}
