// Part of the backend stand-in (see BackendServer): reads a multipart/form-data body, as httpmime's
// BROWSER_COMPATIBLE mode writes it, into the request's parameters (text parts) and parts (all bytes).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private Multipart() {
	}

	static void parse(BackendServer.Req q) {
		Matcher m = BOUNDARY.matcher(q.header("content-type"));
		if (!m.find())
			return;
		byte[] b = q.body, delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.US_ASCII);
		int at = find(b, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				return;
			int head = find(b, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
			if (head < 0)
				return;
			String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
			int end = find(b, ("\r\n" + new String(delim, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII), head + 4);
			if (end < 0)
				return;
			Matcher n = NAME.matcher(headers);
			if (n.find()) {
				byte[] data = Arrays.copyOfRange(b, head + 4, end);
				q.parts.put(n.group(1), data);
				if (!headers.toLowerCase(Locale.ROOT).contains("filename=") && !n.group(1).equals("fc"))
					q.params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
			}
			at = end + 2;
		}
	}

	private static int find(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
