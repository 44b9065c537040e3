package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;

import java.util.List;

/**
 * Rows of the settings handler, one per entry of its tableRows. A switch row shows its boolean
 * setting. While the master switch is off (itemsEnabled false) every other row is disabled and
 * its switch shows off; the saved values themselves are kept.
 */
public class SettingsListAdapter<T> extends ArrayAdapter<T> {
    private final int rowLayoutResId;
    private final SettingsHandler settingsHandler;

    @SuppressWarnings("unchecked")
    public SettingsListAdapter(Context context, int rowLayoutResId, SettingsHandler settingsHandler) {
        super(context, rowLayoutResId, (List<T>) settingsHandler.tableRows);
        this.rowLayoutResId = rowLayoutResId;
        this.settingsHandler = settingsHandler;
    }

    private static boolean isMaster(SettingsRow row) {
        return row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER;
    }

    private boolean isRowEnabled(SettingsRow row) {
        return settingsHandler.itemsEnabled || isMaster(row);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isRowEnabled((SettingsRow) getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayoutResId, parent, false);
        SettingsRow row = (SettingsRow) getItem(position);
        boolean enabled = isRowEnabled(row);
        view.setTag(row);

        TextView nameView = (TextView) view.findViewById(R.id.row_name);
        nameView.setText(row.getName());
        nameView.setEnabled(enabled);

        CompoundButton settingSwitch = (CompoundButton) view.findViewById(R.id.settings_switch);
        boolean isSwitch = row.style == SettingsRow.Style.SWITCH && row.setting instanceof BooleanSetting;
        settingSwitch.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        if (isSwitch) {
            settingSwitch.setChecked(enabled && ((BooleanSetting) row.setting).getBooleanValue());
            settingSwitch.setEnabled(enabled);
        }
        return view;
    }

    /**
     * Turns the row's switch, its setting and the settings it carries to the given state and saves
     * those that are stored on the device. The master switch also enables or disables the other
     * rows.
     */
    public void setSwitchChecked(View rowView, boolean checked) {
        SettingsRow row = (SettingsRow) rowView.getTag();
        if (row == null || !(row.setting instanceof BooleanSetting)) {
            return;
        }

        CompoundButton settingSwitch = (CompoundButton) rowView.findViewById(R.id.settings_switch);
        if (settingSwitch != null) {
            settingSwitch.setChecked(checked);
        }

        applyValue(row.setting, checked);
        if (row.settings != null) {
            for (Setting setting : row.settings) {
                if (setting != row.setting) {
                    applyValue(setting, checked);
                }
            }
        }

        if (isMaster(row)) {
            settingsHandler.itemsEnabled = checked;
            notifyDataSetChanged();
        }
    }

    private static void applyValue(Setting setting, boolean checked) {
        if (setting instanceof BooleanSetting) {
            ((BooleanSetting) setting).setBooleanValue(checked);
            if (setting.canSaveValue()) {
                setting.saveValue();
            }
        }
    }
}
