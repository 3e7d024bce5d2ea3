/*
 * Holds one entry of the downloaded app list: an icon bitmap, a display name and a link, set by
 * AppXmlParser and read back through plain accessors with no checks.
 */
package com.cydanor.myphoto;

import android.graphics.Bitmap;

public final class AppInfo {
	private Bitmap image;
	private String appName;
	private String appUrl;
	
	public final Bitmap getImage() {
		return image;
	}
	public final void setImage(Bitmap image) {
		this.image = image;
	}
	public final String getAppName() {
		return appName;
	}
	public final void setAppName(String appName) {
		this.appName = appName;
	}
	public final String getAppUrl() {
		return appUrl;
	}
	public final void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	

}
