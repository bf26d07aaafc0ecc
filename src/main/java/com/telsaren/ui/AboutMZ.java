/*
 * Shows the installed app version, formatted into a localized label, on a titled screen with a
 * back button and refresh turned off.
 */
package com.telsaren.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;

public class AboutMZ extends MZActivity {
	private TextView version;
	private String versionLabel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_mz);
		setTitle(R.string.aboutTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
	}
	private void findView(){
		try {
			// The label is a format string whose single placeholder is filled by versionName; if
			// the package lookup fails, the text view keeps its layout text.
			versionLabel = getResources().getString(R.string.tuituVersionAbout);
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			String versionName = String.format(versionLabel, packInfo.versionName);
			version = (TextView) findViewById(R.id.version); 
			version.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
