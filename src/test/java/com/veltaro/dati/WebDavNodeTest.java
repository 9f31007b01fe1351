/*
 * Checks two WebDavNode rules. A node is a folder only when its content type is the Unix directory
 * type, and setDate accepts only the "yyyy-MM-dd HH:mm:ss" form.
 */
package com.veltaro.dati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The folder and date rules the WebDAV browser rests on (job J10). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebDavNodeTest {

	@Test
	public void folderIsTheUnixDirectoryTypeAndDatesUseTheServerFormat() throws Exception {
		WebDavNode folder = new WebDavNode();
		folder.setContentType("httpd/unix-directory");
		assertFalse(folder.isFile());

		WebDavNode file = new WebDavNode();
		file.setContentType("image/jpeg");
		assertTrue(file.isFile());

		// The expected Date is parsed in the JVM's default time zone, the same zone the node's own
		// parsing is expected to use.
		file.setDate("2014-05-03 10:20:30");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2014-05-03 10:20:30"), file.getDate());

		Date before = file.getDate();
		// When the string is not in the accepted form, the earlier date stays in place rather than
		// being replaced or cleared.
		file.setDate("Sat, 03 May 2014 10:20:30 GMT");
		assertEquals("an RFC 1123 date is not read", before, file.getDate());
	}
}
