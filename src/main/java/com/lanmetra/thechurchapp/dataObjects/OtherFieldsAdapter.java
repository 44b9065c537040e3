/*
 * Shows a list of fields as tappable rows. getView reuses or inflates a row and dispatches on the
 * field's runtime type to the matching setupRow overload. That overload fills the key and value
 * text in theme colors and attaches a click action, then a separator is drawn under every row but
 * the last. Telephone rows dial, email rows open a send chooser, directions rows open the field's
 * URI and handler rows load a navigation handler. Plain fields get no click action.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

public class OtherFieldsAdapter extends ArrayAdapter<Field> {
    //region Members and Constants
    private static final String TAG = "OtherFieldsAdapter";

    private static final int LAYOUT = R.layout.otherfields_row;
    private static final int ROW_SEPARATOR = R.id.row_separator;
    private static final int DIRECTIONS_FIELD_TEXT = R.string.directions_field_text;
    //endregion

    private int numberOfItems = 0;

    public OtherFieldsAdapter(Context context, List<Field> fields) {
        super(context, LAYOUT, fields);

        this.numberOfItems = fields.size();
    }

    //region Click Listeners
    private OnClickListener getDirectionsClickListener(final DirectionsField field) {
        final OtherFieldsAdapter adapter = this;

        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, field.getUri());

                adapter.getContext().startActivity(intent);
            }
        };
    }

    /**
     * Fills recipient, subject and body from the field and wraps the intent in a chooser titled
     * from R.string.email_chooser.
     */
    private OnClickListener getEmailClickListener(final EmailField field) {
        final OtherFieldsAdapter adapter = this;

        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // propogate field data to intent object
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{field.address});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, field.subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, field.body);
                emailIntent.setType("plain/text");

                final String title = adapter.getContext().getString(R.string.email_chooser);

                adapter.getContext().startActivity(Intent.createChooser(emailIntent, title));
            }
        };
    }

    /**
     * Does nothing when the field has no navigation item.
     */
    private OnClickListener getHandlerClickListener(final HandlerField field) {
        final OtherFieldsAdapter adapter = this;

        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                final NavigationItem navItem = field.getNavigationItem();
                if (navItem != null) {
                    NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), adapter.getContext());
                }
            }
        };
    }

    private OnClickListener getTelephoneClickListener(final TelephoneField field) {
        final OtherFieldsAdapter adapter = this;

        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtil.dialPhoneNumber(adapter.getContext(), field.number);
            }
        };
    }
    //endregion

    private void hideDisclosureIndicator(View view) {
        final ImageView indicator = (ImageView) view.findViewById(R.id.row_indicator);
        indicator.setVisibility(View.GONE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Field field = getItem(position);
        // Reuses the recycled view when one is given; only a null view is inflated.
        view = inflateViewIfViewIsNull(view);

        setupFieldRow(view, field);
        showSeparatorIfNotLastRow(view, position);

        return view;
    }

    private View inflateViewIfViewIsNull(View view) {
        //== inflate a new view, if there is no view
        if (view == null) {
            // Inflated with no parent, since ViewUtils.inflate receives null.
            view = ViewUtils.inflate(LAYOUT, null, getContext());
        }

        return view;
    }

    /**
     * Keys are lower-cased and shown in the theme's secondary accent; values use the primary
     * accent.
     */
    private void setKeyValue(View view, String key, String value) {
        final TextView keyView = (TextView) view.findViewById(R.id.row_key);

        final TextView valueView = (TextView) view.findViewById(R.id.row_value);

        keyView.setText(key.toLowerCase());
        valueView.setText(value);

        ColorPalette theme = ApplicationInstance.getThemePalette();

        ViewUtils.setTextColor(keyView, theme.secondaryAccent);
        ViewUtils.setTextColor(valueView, theme.primaryAccent);
    }

    /**
     * Hides the key and the indicator and colors the value with the primary accent.
     */
    private void setValueOnly(View view, String value) {
        final TextView keyView = (TextView) view.findViewById(R.id.row_key);

        final TextView valueView = (TextView) view.findViewById(R.id.row_value);

        keyView.setVisibility(View.GONE);
        valueView.setText(value);

        hideDisclosureIndicator(view);

        ColorPalette theme = ApplicationInstance.getThemePalette();

        ViewUtils.setTextColor(valueView, theme.primaryAccent);
    }

    /**
     * Overloads are chosen at compile time, so each field type is tested and cast explicitly; any
     * other type falls back to the plain Field row.
     */
    private void setupFieldRow(View view, Field field) {
        if (field instanceof TelephoneField) {
            setupRow(view, (TelephoneField) field);
        } else if (field instanceof EmailField) {
            setupRow(view, (EmailField) field);
        } else if (field instanceof DirectionsField) {
            setupRow(view, (DirectionsField) field);
        } else if (field instanceof HandlerField) {
            setupRow(view, (HandlerField) field);
        } else {
            setupRow(view, field);
        }
    }

    /**
     * Shows a fixed label from directions_field_text rather than any field data.
     */
    private void setupRow(View view, DirectionsField field) {
        Log.d(TAG, "Directions Field: " + field.toString());

        setValueOnly(view, getContext().getString(DIRECTIONS_FIELD_TEXT));

        ColorPalette theme = ApplicationInstance.getThemePalette();

        // Applied after setValueOnly, so the centered label takes the readable form of the
        // secondary accent instead of the primary accent set there.
        int textColor = ColorUtils.getReadableColor(theme.secondaryAccent);
        TextView valueView = (TextView) view.findViewById(R.id.row_value);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTextColor(textColor);

        OnClickListener listener = getDirectionsClickListener(field);
        view.setOnClickListener(listener);
    }

    private void setupRow(View view, EmailField field) {
        Log.d(TAG, "Email Field: " + field.toString());

        setKeyValue(view, field.name, field.address);

        OnClickListener listener = getEmailClickListener(field);
        view.setOnClickListener(listener);
    }

    private void setupRow(View view, Field field) {
        Log.d(TAG, "Field: " + field.toString());

        // A null or empty name gives a value-only row. A named field shows key and value with the
        // indicator hidden, and this overload sets no click listener.
        if (field.name == null || field.name.equals("")) {
            setValueOnly(view, field.value);
        } else {
            setKeyValue(view, field.name, field.value);
            hideDisclosureIndicator(view);
        }
    }

    /**
     * Unlike the plain Field row, a named handler row keeps its indicator, and every handler row
     * gets a click listener.
     */
    private void setupRow(View view, HandlerField field) {
        if (field.name == null || field.name.equals("")) {
            setValueOnly(view, field.value);
        } else {
            setKeyValue(view, field.name, field.value);
        }

        OnClickListener listener = getHandlerClickListener(field);
        view.setOnClickListener(listener);
    }

    /**
     * Shows the number as the value; tapping passes it to AppUtil.dialPhoneNumber.
     */
    private void setupRow(View view, TelephoneField field) {
        Log.d(TAG, "Telephone Field: " + field.toString());

        setKeyValue(view, field.name, field.number);

        OnClickListener listener = getTelephoneClickListener(field);
        view.setOnClickListener(listener);
    }

    private void showSeparatorIfNotLastRow(View view, int position) {
        // With three fields, rows 0 and 1 get a separator and row 2 does not. The separator takes
        // the readable form of the block accent at 0.8 alpha.
        if (position < numberOfItems - 1) {
            View separator = view.findViewById(ROW_SEPARATOR);
            separator.setVisibility(View.VISIBLE);

            ColorPalette theme = ApplicationInstance.getThemePalette();

            int blockAccentColor = ColorUtils.getReadableColor(theme.blockAccent);
            separator.setBackgroundColor(ColorUtils.withAlpha(blockAccentColor, 0.8f));
        }
    }
}
