/*
 * Lets the user pick one of several providers. It builds one button per provider returned by its
 * AuthLoginHandler, and a tap starts that provider's browser login through the AuthManager. From
 * creation to destruction it listens for provider events; FINISHED or LOADING marks the login as
 * no longer pending and closes the host activity. If the fragment is destroyed while still
 * pending, it reports the initiating provider as finished without success.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils2;

import java.util.List;

public class AuthLoginFragment extends HandlerFragment implements View.OnClickListener
{
	/**
	 * Stays true until a FINISHED or LOADING event arrives; onDestroy reads it to decide whether
	 * to report a failed login.
	 */
	private boolean loginPending = true;
	
	/**
	 * Set only by the handler constructor; with the no-argument constructor it stays null and no
	 * buttons are built.
	 */
	private AuthLoginHandler loginHandler = null;
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() 
	{
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {
		   AuthProvider.EventType eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
		   switch (eventType)
		   {
		   // FINISHED and LOADING share one branch, and falling through into default adds nothing.
		   case FINISHED:
		   case LOADING:
			   loginPending = false;
			   if (getActivity() != null)
				   getActivity().finish();
		   default:
			   break;
		   }
	   }
	};

	public AuthLoginFragment(NavigationHandler handler)
	{
		super(handler);
		loginHandler = (AuthLoginHandler) handler;
	}
	
    public AuthLoginFragment()
	{
		super();
	}
	
	private void registerEventReceiver()
	{
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(eventReceiver, new IntentFilter(AuthProvider.INTENT_EVENT));
	}
	
	private void unregisterEventReceiver()
	{
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(eventReceiver);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View view = inflater.inflate(R.layout.auth_login, null);
		view.setBackgroundResource(getBackgroundColorResId());
		
		if (loginHandler != null)
		{
			LinearLayout buttonContainer = (LinearLayout)view.findViewById(R.id.button_container);
	
			// One LayoutParams instance is shared by every button: full width, with the fixed
			// height and bottom margin taken from dimension resources.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.auth_login_button_height));
			params.bottomMargin = (int) getResources().getDimension(R.dimen.auth_login_button_margin);
			
			List<AuthProvider> providers = loginHandler.getEnabledProviders();
			for (AuthProvider provider : providers) 
			{
				String title = provider.loginTitle;
				// A provider without its own login_title gets a label built from the
				// auth_login_button_format string and its title.
				if (!StringUtils2.isNotEmpty(title))
					title = String.format(getResources().getString(R.string.auth_login_button_format), provider.title);
				
				Button button = new Button(getContext());
				button.setText(title);
				button.setTextAppearance(getContext(), R.style.AuthLoginButton);
				// The provider is stored in the tag so the shared onClick can tell which button
				// was pressed.
				button.setTag(provider);
				button.setOnClickListener(this);
				if (StringUtils2.isNotEmpty(provider.color))
					button.setBackgroundColor(ColorUtils.parseColor(provider.color));
				
				buttonContainer.addView(button, params);
			}
		}
        
		return view;
    }
    
	@Override
	public void onClick(View v) 
	{
		AuthProvider provider = (AuthProvider)v.getTag();
		// handler.authProviderId is the provider that asked for the login, while provider is the
		// one chosen. AuthManager keeps the first as pendingProviderId so it can finish that
		// original login later.
		ApplicationInstance.getCurrentInstance().getAuthManager().beginLogin(getActivity(), handler.authProviderId, loginHandler.sapId, provider);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		registerEventReceiver();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		castEnabled = false;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		unregisterEventReceiver();
		
		// Reports failure only when the user left before any provider event; the null check covers
		// the no-argument constructor.
		if (loginPending && handler != null)
			ApplicationInstance.getCurrentInstance().getAuthManager().setProviderFinished(handler.authProviderId, false);

	}
}
