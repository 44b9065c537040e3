/*
 * Entry screen where the user types a code that is uppercased, saved to preferences and passed to
 * MainActivity.launch. onCreate requests the app setup only when ApplicationInstance reports no
 * instances, builds the input and submit views, restores the last saved code into the field, and
 * submits it straight away if TheChurchApp.handlerQueue already holds handlers. The ResultCallback
 * methods ignore every result, so the setup request's outcome does not affect this screen.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ScreenUtils;

import java.util.Calendar;

public class AppUtilityActivity extends AppCompatActivity implements ResultCallback
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If it's a phone, then set orientation to Portrait.
        if (!ScreenUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide(); // action bar not used
        }

        if (ApplicationInstance.getInstanceCount() <= 0)
        {
            // Request the app setup when no instance exists yet
            ApiManager.getInstance().loadAppSetup("YOUR_APP_KEY", this);
        }

        setContentView(R.layout.utility);

        // Runs after setContentView because getInputField looks up R.id.utility_input in the
        // inflated layout.
        setupKeyboard();

        setupSubmitButton();
        // setupInputField fills the field from preferences, so the automatic submit below sends
        // the last saved code.
        setupInputField();

        showVersion();
        showCopyright();

        ImageLoader.init();

        TheChurchApp.incrementLaunchCount();

        // forward to main activity if handlers are queued
        if (TheChurchApp.handlerQueue.size() > 0)
        {
            submitCode();
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // isFinishing separates a real exit from a configuration change, so the instance is popped
        // only when the activity is leaving for good.
        if (isFinishing())
        {
            ApplicationInstance.popInstance();
        }
    }

    private void setupKeyboard()
    {
        AppUtil.showSoftKeyboard(getInputField(), this);
    }

    private void setupSubmitButton()
    {
        getSubmitButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitCode();
            }
        });
    }

    private void setupInputField()
    {
        // Plain text input with no suggestion strip while the code is typed.
        getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    getSubmitButton().performClick();
                }

                // Returning true consumes every editor action, not only Send.
                return true;
            }
        });

        getInputField().setText(getLastCode());
    }

    private void saveLastCode(String code)
    {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString("apputility_last_code", code);
        // commit() writes synchronously, so the code is stored before MainActivity starts.
        editor.commit();
    }

    private void showVersion()
    {
        TextView versionName = (TextView) findViewById(R.id.utility_version);

        if (versionName != null)
        {
            versionName.setText(String.format(getResources().getString(R.string.utility_version), "3.7.5"));
        }
    }

    private void showCopyright()
    {
        TextView versionName = (TextView) findViewById(R.id.utility_copyright);

        if (versionName != null)
        {
            versionName.setText(String.format(getResources().getString(R.string.utility_copyright), Calendar.getInstance().get(Calendar.YEAR)));
        }
    }

    private void submitCode()
    {
        // Registers this activity with TheChurchApp before MainActivity is launched from it.
        TheChurchApp.onActivityResumed(this);

        // Uppercasing uses the default locale; for example abc12 is saved and sent as ABC12.
        String code = getInputField().getText().toString().toUpperCase();

        saveLastCode(code);

        MainActivity.launch(code, this, 0);
    }

    private String getLastCode()
    {
        // Empty string when no code was saved yet, leaving the field blank.
        return TheChurchApp.getPreferences().getString("apputility_last_code", "");
    }

    private EditText getInputField()
    {
        return (EditText) findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton()
    {
        return (ImageButton) findViewById(R.id.utility_submit);
    }

	@Override
	public void onSuccess(String val){
		// do nothing
	}

	@Override
    public void onError(Exception e){
		// do nothing
	}

	@Override
	public void onResponse(boolean success, String message) {
		// do nothing
	}
}
