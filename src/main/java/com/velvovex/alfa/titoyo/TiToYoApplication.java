package com.velvovex.alfa.titoyo;

import android.app.Application;

/**
 * Holds references to the running activities so other components can reach them. Either may be
 * null until it is set.
 */
public class TiToYoApplication extends Application {
	
	TiToYoMapActivityV2 mTiToYoMap;
	TiToYo mTiToYoActivity = null;
	
	/**
	 * @param activity the mTiToYoActivity to set
	 */
	public void setTiToYoActivity(TiToYo activity) {
		this.mTiToYoActivity = activity;
	}

	/**
	 * @return the mTiToYoActivity
	 */
	public TiToYo getTiToYoActivity() {
		return mTiToYoActivity;
	}



	/**
	 * @param activity the mTiToYoMap to set
	 */
	public void setTiToYoMapActivityV2(TiToYoMapActivityV2 activity) {
		this.mTiToYoMap = activity;
	}
	
	/**
	 * @return the mTiToYo (Map activity)
	 */
	public TiToYoMapActivityV2 getTiToYoMapActivityV2() {
		return mTiToYoMap;
	}
}
