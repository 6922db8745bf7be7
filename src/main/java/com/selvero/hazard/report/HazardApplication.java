package com.selvero.hazard.report;

import android.content.SharedPreferences;

import com.selvero.base.BaseApplication;
import com.selvero.base.utils.OtherUtils;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class HazardApplication extends BaseApplication {

	@Override
	public void onCreate() {
		Iconify.with(new FontAwesomeModule());
		initRootPath();
		super.onCreate();
	}

	/**
	 * Copies URL_ROOT and URL_APP_PATH from manifest meta-data into "config" only when a key is
	 * absent, so stored values always win over the manifest.
	 */
	private void initRootPath() {
		SharedPreferences sp = getSharedPreferences("config",MODE_PRIVATE);
		if(sp.getString("URL_ROOT", null)==null){
			sp.edit().putString("URL_ROOT", OtherUtils.getMetaData(this, "URL_ROOT")).commit();
		}
		if(sp.getString("URL_APP_PATH", null)==null){
			sp.edit().putString("URL_APP_PATH", OtherUtils.getMetaData(this, "URL_APP_PATH")).commit();
		}
	}
}
