/*
 * Checks the small parsers of server replies and the helpers in utilities. The user-info reply
 * uses semicolon-separated key=value pairs, while the free-info and upload-check replies use one
 * pair per line. The tests also check that cypher is deterministic and reverses through decypher,
 * and which file names ValidExt rejects.
 */
package com.veltaro.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.veltaro.dati.FreeInfo;
import com.veltaro.dati.UserInfo;
import com.veltaro.object.doyouhaveitresponse;

/** Parsers of the server replies (spec.md E3, E4, E18), the credential cypher and the name filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilitiesTest {

	@Test
	public void userInfoReadsTheJoinedPairs() {
		// Each pair is split on "=" and the keys keep the server's own spelling, which the
		// UserInfo field names follow.
		UserInfo info = utilities.decodeUserInfoResponse("percenutale=12.5;percentualemb=640;spaziototale=5;"
				+ "freeSpace=4480;freePercentage=87.5;isUnlimited=1;expire=2027-12-31;");
		assertEquals(12.5f, info.percenutale, 0);
		assertEquals(640f, info.percentualemb, 0);
		assertEquals(5f, info.spaziototale, 0);
		assertEquals(4480f, info.freeSpace, 0);
		assertEquals(87.5f, info.freePercentage, 0);
		// isUnlimited is true for the value "1".
		assertTrue(info.isUnlimited);
		assertEquals("2027-12-31", info.expire);
		// An empty reply still yields an object, with isUnlimited false and expire set to the
		// empty string rather than null.
		UserInfo empty = utilities.decodeUserInfoResponse("");
		assertFalse(empty.isUnlimited);
		assertEquals("", empty.expire);
	}

	@Test
	public void freeInfoReadsItsKeysAndNothingFromAnEmptyReply() {
		// The unknown key "other" is ignored, and offer_price is present while offer_space is not,
		// so offer_space stays null.
		FreeInfo free = utilities.getFreeInfo("code=FREE5\noffer_price=0\nfree_space=5 GB\ntrialmode=1\nother=x\n");
		assertEquals("FREE5", free.code);
		assertEquals("5 GB", free.free_space);
		assertEquals("1", free.trialmode);
		assertNull(free.offer_space);
		// Unlike decodeUserInfoResponse, an empty reply here gives null rather than an empty
		// object.
		assertNull(utilities.getFreeInfo(""));
	}

	@Test
	public void uploadCheckReply() {
		doyouhaveitresponse r = utilities.parseDoyouHaveItResponse("resp=0\ndelay=20\nsegsize=524288\nresume_segment=3\n");
		assertEquals(0, r.resp);
		assertEquals(20, r.delay);
		assertEquals(524288, r.segsize);
		assertEquals(3, r.resume_segment);
		doyouhaveitresponse done = utilities.parseDoyouHaveItResponse("resp=1");
		assertEquals(1, done.resp);
		// Fields missing from the reply default to -1, so "resp=1" alone reports no segment size
		// and no resume point.
		assertEquals(-1, done.segsize);
		assertEquals(-1, done.resume_segment);
		// A reply without the expected pairs, such as an HTML error page, gives null, so callers
		// must check for null.
		assertNull(utilities.parseDoyouHaveItResponse("<html>error</html>"));
	}

	@Test
	public void cypherIsDeterministicAndReversible() {
		String c = utilities.Utilities().cypher("mario.rossi@example.com");
		assertNotEquals("mario.rossi@example.com", c);
		// The same input gives the same output, so a stored cyphered value can be compared again
		// later.
		assertEquals(c, utilities.Utilities().cypher("mario.rossi@example.com"));
		assertEquals("mario.rossi@example.com", utilities.Utilities().decypher(c));
		// The round trip with accented letters and a space shows the cypher keeps non-ASCII
		// characters intact.
		assertEquals("pàss wörd", utilities.Utilities().decypher(utilities.Utilities().cypher("pàss wörd")));
	}

	@Test
	public void validExtDropsHiddenSystemAndTemporaryNames() {
		assertTrue(utilities.ValidExt("photo.JPG"));
		// A name without an extension, such as a folder name, is accepted.
		assertTrue(utilities.ValidExt("Documents"));
		assertFalse(utilities.ValidExt(".hidden"));
		assertFalse(utilities.ValidExt("~$report.docx"));
		assertFalse(utilities.ValidExt("upload.tmp"));
		assertFalse(utilities.ValidExt("Thumbs.db"));
		assertFalse(utilities.ValidExt("desktop.ini"));
		// The empty name is rejected along with hidden, Office lock, temporary and system files.
		assertFalse(utilities.ValidExt(""));
	}
}
