package com.belvator.backup;

import android.app.FragmentTransaction;

import com.belvator.backup.browser.browse_content;
import com.belvator.backup.browser.browse_side;

/**
 * WebDAV browser of the user's computers: folders on the side, the folder's content, and the
 * details of a file (TitlesFragment, tag "BROWSESIDE").
 */
public class FileBrowser extends main {

	@Override
	protected FragmentTransaction addFragments(FragmentTransaction ft) {
		findViewById(R.id.frags).setVisibility(android.view.View.VISIBLE);
		return ft.add(R.id.frags, new browse_side())
				.add(R.id.frag_titlecont, new TitlesFragment(), "BROWSESIDE")
				.add(R.id.frag_contcont, new browse_content());
	}

	/** Back goes up one folder, and leaves the browser at the top. */
	@Override
	public void onBackPressed() {
		if (!((browse_content) getFragmentManager().findFragmentById(R.id.frag_contcont)).returnBack())
			super.onBackPressed();
	}
}
