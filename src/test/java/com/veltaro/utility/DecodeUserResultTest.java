/*
 * Checks how utilities.decodeUserResult reads a login reply. It tests the literal codes for
 * failure, activation and an empty or token-less reply, and what a reply with a token writes into
 * userserver and the static commonFunction state.
 */
package com.veltaro.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.veltaro.server.userserver;

/** Login reply (spec.md E1): the literal result codes, and what a success stores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecodeUserResultTest {

	@Test
	public void resultCodesAndStoredValues() {
		userserver um = new userserver(RuntimeEnvironment.getApplication());
		// assertSame demands the exact string instances, so callers can compare these results with
		// ==.
		assertSame("KO", utilities.decodeUserResult("resp=0\n", um, null));
		assertSame("ACT", utilities.decodeUserResult("resp=2\n", um, null));
		assertSame("", utilities.decodeUserResult("", um, null));
		// A success without a token line still gives the empty string, the same as an empty reply.
		assertSame("", utilities.decodeUserResult("resp=1\n", um, null));

		String token = utilities.decodeUserResult(
				"resp=1\ntrialmode=1\nexpire=2027-12-31\ndomain=\ntoken=AbC123_-xyz9\n", um, null);
		assertEquals("AbC123_-xyz9", token);
		assertEquals(1, um.getTrialMode());
		assertEquals("2027-12-31", um.getExpirationDate());
		assertEquals("", um.getDomainSubstring());
		assertEquals("AbC123_-xyz9", um.getAuthorization());
		// currentUser puts "token=" before the stored token.
		assertEquals("token=AbC123_-xyz9", um.currentUser());
		assertEquals("AbC123_-xyz9", commonFunction.getCurrentAuthcode());

		utilities.decodeUserResult("resp=1\ndomain=acme\ntoken=AbC123_-xyz9\n", um, null);
		assertEquals("acme", um.getDomainSubstring());
		assertEquals("acme", commonFunction.getDomainPrefix());
		// The domain prefix is static state, so it is reset here to keep "acme" from leaking into
		// later tests in the same JVM.
		commonFunction.updatePrefix("");
	}
}
