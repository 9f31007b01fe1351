/*
 * Activity base whose onSearchRequested returns false, so no search is launched from it.
 */
package com.veltaro.gallery;

import android.app.Activity;

public class NoSearchActivity extends Activity  {
	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
