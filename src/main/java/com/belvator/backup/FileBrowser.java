package com.belvator.backup;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.belvator.backup.browser.browse_content;
import com.belvator.backup.browser.browse_side;

/**
 * WebDAV browser of the user's computers: folders on the side, the folder's content, and the
 * details of a file (TitlesFragment, tag "BROWSESIDE").
 */
public class FileBrowser extends main {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.frags).setVisibility(View.VISIBLE);
	}

	@Override
	protected FragmentTransaction addFragments(FragmentTransaction ft) {
		return ft.add(R.id.frags, new browse_side())
				.add(R.id.frag_titlecont, new TitlesFragment(), "BROWSESIDE")
				.add(R.id.frag_contcont, new browse_content());
	}
}
