package com.belvator.backup;

import android.app.FragmentTransaction;
import android.app.SearchManager;

/**
 * Search screen: the main screen with its content started in search mode.
 */
public class cerca extends main {

	@Override
	protected FragmentTransaction addFragments(FragmentTransaction ft) {
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		return ft.add(R.id.frag_titlecont, new TitlesFragment(), "mainTITLE")
				.add(R.id.frag_contcont, ContentFragment.newInstance(true, query == null ? "##SEARCHMODE##" : query));
	}
}
