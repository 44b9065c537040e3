/*
 * Fills a shared error layout from resource ids, and as a fragment builds that layout from its own
 * arguments. onCreateView inflates the layout, reads ids and flags from the argument bundle and
 * hands them to the static populateErrorView. Other code can also call populateErrorView on any
 * view with the same child ids. When the retry flag is set, the button relaunches the main
 * activity for the current app key in a fresh task.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

public class ErrorFragment extends HandlerFragment
{
    /**
     * Passes no listener, so the retry button stays as inflated and is not made visible here.
     */
    public static void populateErrorView(View v, int errorBackgroundImageId, int errorTitleId, int errorTextId)
    {
        populateErrorView(v, errorBackgroundImageId, errorTitleId, errorTextId, null);
    }

    /**
     * Each part is applied only when its id is positive, so 0 leaves that part of the layout
     * untouched; for example an image id of 0 never makes the background image visible. The button
     * lookup is not null-checked, so passing a listener needs a layout that has a button child.
     */
    public static void populateErrorView(View v, int errorBackgroundImageId, int errorTitleId, int errorTextId, View.OnClickListener onClickListener)
    {
        ImageView errorImage = (ImageView) v.findViewById(R.id.error_background_image);
        if (errorBackgroundImageId > 0 && errorImage != null)
        {
            errorImage.setImageResource(errorBackgroundImageId);
            errorImage.setVisibility(View.VISIBLE);
        }

        if (errorTitleId > 0)
        {
            String errorTitleText = TheChurchApp.getInstance().getResources().getString(errorTitleId);
            ViewUtils.setText(v, R.id.error_title, errorTitleText, true);
        }

        if (errorTextId > 0)
        {
            String errorText = TheChurchApp.getInstance().getResources().getString(errorTextId);
            ViewUtils.setText(v, R.id.error_text, errorText, true);
        }

        if (onClickListener != null)
        {
            View loadButton = v.findViewById(R.id.button);
            loadButton.setVisibility(View.VISIBLE);
            loadButton.setOnClickListener(onClickListener);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// Inflated with no parent, so the container's layout params are not applied to the root
		// view.
		View errorView = inflater.inflate(R.layout.error, null);
		Bundle args = getArguments();
		
		// Without arguments the bare layout is returned and the options-menu setting is left as it
		// was.
		if(args != null)
		{
            View.OnClickListener onClickListener = null;
            boolean showDefaultRetryAction = args.getBoolean("showDefaultRetryAction", false);
            if (showDefaultRetryAction)
            {
                onClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The key is upper-cased before the relaunch, and CLEAR_TASK with NEW_TASK
                        // removes the current task, this error screen included.
                        String appKey = ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase();
                        MainActivity.launch(appKey, getContext(), Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                };
            }
            // Absent keys fall back to 0 for the image, so none is shown, and to the default title
            // and text strings.
            populateErrorView(errorView, args.getInt("errorBackgroundImage", 0), args.getInt("errorTitleId", R.string.error_default_title), args.getInt("errorTextId", R.string.error_default_text), onClickListener);
			setHasOptionsMenu(args.getBoolean("showOptionsMenu", true));
		}
		
		return errorView;
	}
}
