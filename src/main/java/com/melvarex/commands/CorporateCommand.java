/*
 * Shows a kiosk's corporate contents for a menu entry, but only after fetching that kiosk's data
 * from a web service. The sliding-menu handling matches the other menu commands: landscape starts
 * at once, while portrait closes an open menu and starts now or from onClosed, guarded by
 * contentIsAlreadyShown. Starting means building a WebserviceProxy request. Its callback parses
 * the JSON reply and then swaps a CorporateContentsScreenFragment into the contents frame; on
 * error it swaps in the same screen and shows a toast.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyBuilder;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyCallback;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CorporateCommand implements OnClosedListener
{
	Context context;
	private MenuEntry menuEntry;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	/**
	 * Set by showContent before the request and read by the callback, so the replace uses the tag
	 * of the latest request.
	 */
	private String tag;	
	
	public CorporateCommand(Context context, MenuEntry menuEntry)
	{
		this.context = context;
		this.menuEntry = menuEntry;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null)
		{
			slidingMenu.setOnClosedListener(this);
		}
	}

	public void executeAfterMenuCloded(boolean waitTillMenuClosed)
	{
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (slidingMenu.isMenuShowing())
			{
				slidingMenu.showContent();
			} else
			{
				// A closed menu will not call onClosed: nothing to wait for.
				waitTillMenuClosed = false;
			}
			if (!waitTillMenuClosed)
			{
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	@Override
	public void onClosed()
	{
		if (!contentIsAlreadyShown)
		{
			showContent();
			contentIsAlreadyShown = true;
		}		
	}

	private void showContent()
	{
		tag = "mag_screen_fragment_tag" + menuEntry.entryAction;
		Map<String, String> parameters = new HashMap<String, String>();
		// The entry action is sent as the kioskId parameter, and the same value is later handed to
		// the fragment that is shown.
		parameters.put("kioskId", menuEntry.entryAction);

		WebserviceProxy webserviceProxy = new WebserviceProxyBuilder("https://kiosk.publisher.example/api/fetchKioskContents").withParameters(parameters).responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback)
				.build();
		webserviceProxy.callWebservice();
	}	
	
	/**
	 * Field initializers run before the constructor body, so this callback is already set when
	 * showContent passes it to the builder.
	 */
	WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxyCallback()
	{
		@Override
		public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject)
		{
			FetchContentJSONParser.parseJson(responseJsonObject);

			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new CorporateContentsScreenFragment(menuEntry.entryAction), tag)
					.commitAllowingStateLoss();
		}

		// A failed call still opens the same screen and then shows a long toast; no reply is
		// parsed on this path.
		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode)
		{
			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new CorporateContentsScreenFragment(menuEntry.entryAction), tag)
					.commitAllowingStateLoss();
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.failed_to_open_kiosque), Toast.LENGTH_LONG).show();
		}
	};	
}
