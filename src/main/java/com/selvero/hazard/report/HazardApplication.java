/*
 * Registers the FontAwesome icon module with Iconify at startup and seeds the app's private
 * preferences with the server root and app path, copying each from OtherUtils.getMetaData only
 * when no value is stored yet.
 */
package com.selvero.hazard.report;

import android.content.SharedPreferences;

import com.selvero.base.BaseApplication;
import com.selvero.base.Config;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.utils.OtherUtils;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class HazardApplication extends BaseApplication {

	@Override
	public void onCreate() {
		Iconify.with(new FontAwesomeModule());
		// Runs before super.onCreate so both keys are already stored when the base class's
		// onCreate starts.
		initRootPath();
		super.onCreate();
	}

	private void initRootPath() {
		SharedPreferences sp = getSharedPreferences(Config.AppConfigXMLName,MODE_PRIVATE);
		if(sp.getString(HttpUtils.URL_ROOT, null)==null){
			sp.edit().putString(HttpUtils.URL_ROOT, OtherUtils.getMetaData(this, HttpUtils.URL_ROOT)).commit();
		}
		if(sp.getString(HttpUtils.URL_APP_PATH, null)==null){
			sp.edit().putString(HttpUtils.URL_APP_PATH, OtherUtils.getMetaData(this, HttpUtils.URL_APP_PATH)).commit();
		}
	}
}
