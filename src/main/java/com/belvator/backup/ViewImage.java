package com.belvator.backup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.veltaro.activity.ViewImage2;

/**
 * The app's full-screen photo viewer: the library's ViewImage2 on the list the album hands over
 * (veltaroApp.setPhotoList), with previous, next and share; share returns the shown photo as
 * "shareme".
 */
public class ViewImage extends ViewImage2 implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.prev_image).setOnClickListener(this);
		findViewById(R.id.next_image).setOnClickListener(this);
		findViewById(R.id.action_share_photo).setOnClickListener(this);
	}

	public void onClick(View v) {
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		int i = pager.getCurrentItem();
		if (v.getId() == R.id.action_share_photo) {
			setResult(RESULT_OK, new Intent().putExtra("shareme", ((veltaroApp) getApplication()).getPhotoList().getList().get(i)));
			finish();
		} else
			pager.setCurrentItem(v.getId() == R.id.next_image ? i + 1 : i - 1);
	}
}
