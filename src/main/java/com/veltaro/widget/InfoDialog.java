/*
 * Shows app information as a platform DialogFragment: onCreateDialog inflates info_dialog into an
 * AlertDialog titled with the app name, and initLayout fills in the main logo and a "build: "
 * version line. On tablets, detected by the istablet string resource equalling "true", the
 * background view is made transparent.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.utility.commonFunction;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InfoDialog extends DialogFragment {

	private View contentView;
	private ImageView image;
	private TextView build;
	private LinearLayout backView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)

	{
		AlertDialog.Builder biuldo = new AlertDialog.Builder(getActivity());
		biuldo.setTitle(commonFunction.getAppName());

		LayoutInflater x = getActivity().getLayoutInflater();

		contentView = x.inflate(R.layout.info_dialog, null);
		// Must follow inflation, because initLayout looks up its views in contentView.
		initLayout();

		biuldo.setView(contentView);

		return biuldo.create();

	}

	private void initLayout() {
		image = (ImageView) contentView.findViewById(R.id.imageView1);
		build = (TextView) contentView.findViewById(R.id.textView1);
		backView = (LinearLayout) contentView.findViewById(R.id.infoBackView);

		// Only the exact text "true" counts; any other value leaves the layout's own background.
		if (getResources().getString(R.string.istablet).equals("true")) {
			backView.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			Log.d("BLABLA", "sono tablet");
		}
		image.setImageResource(commonFunction.getMainLogo());
		build.setText("build: " + commonFunction.getCurrentVersion());

	}

}
