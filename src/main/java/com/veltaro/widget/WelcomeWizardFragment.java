/*
 * Shows a swipeable onboarding wizard. initLayout loads step captions and images from resources,
 * feeds them through WizardPagerAdapter into a ViewPager of WizardStep pages, and draws one dot
 * per step that tracks the selected page. The skip button, and remove, tell the registered
 * WelcomeWizardHandler to close the wizard. onCreateView must run before onResume or
 * refreshWizard, because both rebuild the layout from the view it stores in the static
 * contenitore.
 */
package com.veltaro.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veltaro.R;
import com.veltaro.object.WelcomeWizardHandler;

public class WelcomeWizardFragment extends Fragment {

	/**
	 * These arrays are static, so the pager adapter reads whatever initLayout last filled in. They
	 * start empty, so getCount returns 0 before the first layout.
	 */
	protected static int steps[] = new int[0];
	protected static String steps_text[] = new String[0];
	private static View contenitore;
	private static LinearLayout pager_switch;
	private static Button wizard_skip;
	private WelcomeWizardHandler handler;

	public void setWelcomeWizardListener(WelcomeWizardHandler listener) {
		this.handler = listener;
	}

	/**
	 * With no listener set, closing does nothing.
	 */
	private void closeWizard() {
		if (handler != null) {
			this.handler.onCloseWizard();
		}
	}

	public void remove() {
		closeWizard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("TEST", "sto per creare");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contenitore = inflater.inflate(R.layout.wizardfragment, container,
				false);
		return contenitore;
	}

	public void refreshWizard() {
		this.initLayout(contenitore);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.initLayout(contenitore);
	}

	private void initLayout(View root) {
		ViewPager pager;
		WizardPagerAdapter wpa;
		Log.e("TEST", "popolo gli step");
		// Entries of this array are replaced below, one per step caption, by a drawable looked up
		// by name.
		steps = this.getResources().getIntArray(R.array.wizard_step_img);
		steps_text = this.getResources().getStringArray(R.array.wizard_step);
		Resources resources = this.getResources();
		final String packageName = this.getActivity().getPackageName();
		// Each caption index i maps to a drawable named wizard_step_(i+1); for example, the third
		// caption (i = 2) uses wizard_step_3. getIdentifier returns 0 when no such drawable
		// exists.
		for (int i = 0; i < steps_text.length; i++) {
			steps[i] = resources.getIdentifier("wizard_step_" + (i + 1),
					"drawable", packageName);
		}
		pager = (ViewPager) root.findViewById(R.id.viewPagerWizard);
		pager_switch = (LinearLayout) root.findViewById(R.id.image_switcher);
		wizard_skip = (Button) root.findViewById(R.id.wizard_skip);
		wizard_skip.setText(R.string.skipbtm);
		pager.setOffscreenPageLimit(0);
		wizard_skip.setClickable(true);
		wizard_skip.setEnabled(true);
		wizard_skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeWizard();
			}
		});
		// Clearing the dots first stops repeated calls from onResume and refreshWizard from adding
		// extra dots.
		pager_switch.removeAllViews();

		for (int i = 0; i < steps.length; i++) {
			// The 10 dp dot size and 5 dp side margins are converted to pixels for the screen
			// density. For example, at density 2.0 a dot is 20 px wide with 10 px on each side.
			float dimensioni = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources()
							.getDisplayMetrics());
			LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams((int) dimensioni,
					(int) dimensioni);
			float margine = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources()
							.getDisplayMetrics());
			pm.setMargins((int) margine, 0, (int) margine, 0);
			ImageButton ib = new ImageButton(getActivity());
			ib.setBackgroundResource(R.drawable.wizard_circle_disactive);
			pager_switch.addView(ib, pm);
		}
		((ImageButton) pager_switch.getChildAt(0))
				.setBackgroundResource(R.drawable.wizard_circle_active);

		// On every page change, all dots are reset to inactive and only the selected one is lit.
		// Reaching the last page relabels the skip button as close, and that label stays until
		// initLayout sets skipbtm again.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				for (int i = 0; i < pager_switch.getChildCount(); i++) {
					((ImageButton) pager_switch.getChildAt(i))
							.setBackgroundResource(R.drawable.wizard_circle_disactive);
				}
				((ImageButton) pager_switch.getChildAt(pos))
						.setBackgroundResource(R.drawable.wizard_circle_active);
				if (pos == steps.length - 1) {
					wizard_skip.setText(R.string.close_btm);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		// The child fragment manager hosts the step pages inside this fragment.
		wpa = new WizardPagerAdapter(getChildFragmentManager());
		pager.setAdapter(wpa);
	}

	private class WizardPagerAdapter extends FragmentPagerAdapter {

		public WizardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return WizardStep.getWizardStep(steps[pos], steps_text[pos]);
		}

		@Override
		public int getCount() {
			return steps.length;
		}

	}
}
