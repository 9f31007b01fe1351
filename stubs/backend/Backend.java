// Part of the backend stand-in (see BackendServer): the endpoints of shared/backend-api.md working on
// their own data folder (accounts, tokens, files per user and computer, file codes, shares, uploads).
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

final class Backend {
	static final long PLAN = 5L << 30;
	static final int MAX_ROWS = 100;
	static final String XML = "text/xml; charset=utf-8", JSON = "application/json; charset=utf-8";
	static final Map<String, List<String>> TYPES = Map.of(
			"audio", List.of("mp3", "wav", "ogg", "m4a", "aac", "flac", "wma"),
			"picture", List.of("jpg", "jpeg", "png", "gif", "bmp"),
			"video", List.of("mp4", "avi", "mov", "mkv", "3gp", "wmv", "mpg", "mpeg"),
			"doc", List.of("doc", "docx", "pdf", "txt", "rtf", "odt"),
			"ppt", List.of("ppt", "pptx", "odp", "pps"),
			"xls", List.of("xls", "xlsx", "ods", "csv"));

	final File data;
	private final int segSize;
	private final Table tokens, codes, shares;
	private final Map<String, String> codeOf = new HashMap<String, String>();
	private final SecureRandom rnd = new SecureRandom();

	Backend(File data, int segSize) throws IOException {
		this.data = data;
		this.segSize = segSize;
		new File(data, "users").mkdirs();
		tokens = new Table(new File(data, "tokens.txt"));
		codes = new Table(new File(data, "codes.txt"));
		shares = new Table(new File(data, "shares.txt"));
		for (String[] c : codes.rows.values())
			codeOf.put(c[1] + "\t" + c[2], c[0]);
	}

	synchronized Reply handle(Req q) throws IOException {
		if (q.path.equals("/dav") || q.path.startsWith("/dav/"))
			return dav(q);
		if (q.path.startsWith("/s/"))
			return shared(q);
		switch (q.path) {
		case "/api/login": return login(q);
		case "/api/create": return create(q);
		case "/api/freeinfo":
			return Reply.text("code=FREE\noffer_price=0\noffer_space=5 GB\nfree_space=5 GB\nfree_length_days=0\n"
					+ "account_option_mask=0\ninvte_amnt=0\ntrialmode=0\n");
		case "/api/userinfo": return userInfo(q);
		case "/api/upgrade": return upgrade(q);
		case "/f/setjfavorites": return favorites(q);
		case "/api/request": return list(q);
		case "/api/album": return album(q, false);
		case "/api/albumlist": return album(q, true);
		case "/d/sendit.php": return q.params.containsKey("recipientemail") ? mailShare(q) : download(q);
		case "/d/share": return mailShare(q);
		case "/api/socialshare": return share(q, "social", q.p("path"));
		case "/api/newshare": return share(q, "new", q.p("mpath"));
		case "/thumb": return thumb(q);
		case "/api/upload": return "s".equals(q.p("a")) ? uploadData(q) : uploadCheck(q);
		default: return Reply.text(404, "not found");
		}
	}

	// ---- accounts and tokens

	private File userDir(String user) {
		return new File(data, "users/" + BackendServer.enc(user, false).replace(".", "%2E"));
	}

	private File files(String user) {
		return new File(userDir(user), "files");
	}

	private Properties account(String user) throws IOException {
		if (user == null || user.isEmpty() || !new File(userDir(user), "account.properties").isFile())
			return null;
		File f = new File(userDir(user), "account.properties");
		Properties a = new Properties();
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			a.load(r);
		}
		return a;
	}

	private boolean password(String user, String pw) throws IOException {
		Properties a = account(user);
		return a != null && a.getProperty("hash").equals(hash(a.getProperty("salt") + ":" + pw));
	}

	private String tokenUser(String t) throws IOException {
		t = t.replaceFirst("^token(=|%3D)", "");
		String[] row = tokens.rows.get(t);
		return row != null && account(row[1]) != null ? row[1] : null;
	}

	/** The caller's user from a token (authcode, token, a) or from credentials; null when neither is valid. */
	private String who(Req q) throws IOException {
		for (String k : new String[] { "authcode", "token", "a" })
			if (!q.p(k).isEmpty())
				return tokenUser(q.p(k));
		for (String[] c : new String[][] { { "u", "p" }, { "username", "password" } })
			if (!q.p(c[0]).isEmpty())
				return password(q.p(c[0]), q.p(c[1])) ? q.p(c[0]) : null;
		return null;
	}

	private String basicUser(Req q) throws IOException {
		String h = q.header("authorization"), s;
		if (!h.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		try {
			s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = s.indexOf(':');
		String u = i < 0 ? "" : s.substring(0, i), p = s.substring(i + 1);
		return password(u, p) || u.equals(tokenUser(p)) ? u : null;
	}

	private Reply login(Req q) throws IOException {
		String u = q.p("u"), tok = q.p("p");
		if (u.equals("#@token@#"))
			u = tokenUser(tok);
		else if (password(u, tok)) {
			tok = newCode(18);
			tokens.add(tok, u, stamp(System.currentTimeMillis()));
		} else
			u = null;
		if (u == null)
			return Reply.text("resp=0\n");
		return Reply.text("resp=1\ntrialmode=0\nexpire=" + account(u).getProperty("expire") + "\ndomain=\ntoken=" + tok);
	}

	private Reply create(Req q) throws IOException {
		String u = q.p("username").trim(), p = q.p("password");
		if (u.isEmpty() || p.isEmpty())
			return api("402", "Missing user name or password");
		if (account(u) != null)
			return api("401", "User exists");
		long now = System.currentTimeMillis();
		Properties a = new Properties();
		a.setProperty("salt", newCode(12));
		a.setProperty("hash", hash(a.getProperty("salt") + ":" + p));
		a.setProperty("created", stamp(now));
		a.setProperty("expire", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + 365L * 86400000L)));
		a.setProperty("lang", q.p("lang"));
		files(u).mkdirs();
		try (Writer w = Files.newBufferedWriter(new File(userDir(u), "account.properties").toPath(), StandardCharsets.UTF_8)) {
			a.store(w, null);
		}
		return api("0", "OK");
	}

	private Reply userInfo(Req q) throws IOException {
		String u = who(q);
		if (u == null)
			return Reply.text("resp=79;");
		long used = used(u);
		double pct = used * 100.0 / PLAN, mb = used / 1048576.0;
		return Reply.text(String.format(Locale.ROOT, "percenutale=%.2f;percentualemb=%.2f;spaziototale=%d;freeSpace=%.2f;"
				+ "freePercentage=%.2f;isUnlimited=0;expire=%s;", pct, mb, PLAN >> 30, (PLAN >> 20) - mb, 100 - pct,
				account(u).getProperty("expire")));
	}

	private Reply upgrade(Req q) throws IOException {
		String u = q.p("username");
		if (account(u) == null)
			return Reply.text("resp=0");
		append(new File(userDir(u), "upgrades.txt"), stamp(System.currentTimeMillis()), q.p("offer"), q.p("TRANSACTION_ID"));
		return Reply.text("resp=1");
	}

	private Reply favorites(Req q) throws IOException {
		String j = q.rawQuery + " " + new String(q.body, StandardCharsets.UTF_8), u = jsonValue(j, "u");
		if (!u.equals(tokenUser(jsonValue(j, "t"))))
			return Reply.text("resp=79");
		append(new File(userDir(u), "devices.txt"), stamp(System.currentTimeMillis()), jsonValue(j, "devid"),
				jsonValue(j, "type"), jsonValue(j, "os"), jsonValue(j, "pc"));
		return Reply.text("resp=1");
	}

	private static String jsonValue(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? BackendServer.decode(m.group(1), true) : "";
	}

	// ---- most recent, search, album

	/** The user's files, newest first; only those whose name passes the filter when one is given. */
	private List<File> files(String user, String[] words) throws IOException {
		Path root = files(user).toPath();
		if (!Files.isDirectory(root))
			return new ArrayList<File>();
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(p -> Files.isRegularFile(p) && root.relativize(p).getNameCount() > 1).map(Path::toFile).filter(f -> words == null || matches(f.getName(), words))
					.sorted(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName))
					.collect(Collectors.toList());
		}
	}

	/** Bytes the user's files take. */
	private long used(String user) throws IOException {
		long used = 0;
		for (File f : files(user, null))
			used += f.length();
		return used;
	}

	private static boolean matches(String name, String[] words) {
		String n = name.toLowerCase(Locale.ROOT);
		for (String w : words) {
			if (w.startsWith("type:")) {
				List<String> ext = TYPES.get(w.substring(5));
				if (ext == null || !ext.contains(ext(n)))
					return false;
			} else if (!n.contains(w))
				return false;
		}
		return true;
	}

	private Reply list(Req q) throws IOException {
		String u = who(q), b = q.base();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rs>");
		if (u == null)
			x.append("<error>79</error>");
		else {
			String s = q.p("q").trim().toLowerCase(Locale.ROOT);
			List<File> all = files(u, "s".equals(q.p("f")) ? (s.isEmpty() ? new String[0] : s.split("\\s+")) : null);
			for (File f : all.subList(0, Math.min(MAX_ROWS, all.size()))) {
				String rel = rel(u, f), c = code(u, rel);
				int i = rel.indexOf('/');
				x.append("<r><t>").append(f.getName().replace("<", "<![CDATA[<]]>").replace(">", "<![CDATA[>]]>"))
						.append("</t><fl>/d/sendit.php?a=").append(c).append("</fl><sl>").append(b).append("/d/sendit.php?q=").append(c)
						.append("</sl><sv>").append(BackendServer.enc(rel.substring(0, i), false)).append("</sv><p>")
						.append(BackendServer.enc(rel.substring(i + 1), true)).append("</p><sbytes>").append(f.length())
						.append("</sbytes><d>").append(stamp(f.lastModified())).append("</d><thumb>").append(b).append("/thumb?code=")
						.append(c).append("&size=256</thumb></r>");
			}
		}
		return Reply.of(200, XML, x.append("</rs>").toString());
	}

	/** Years, months of a year (createdate=yyyy) or photos of a month (albumlist, createdate=yyyy-MM). */
	private Reply album(Req q, boolean photos) throws IOException {
		String u = who(q), b = q.base(), cd = q.p("createdate");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>");
		Set<String> seen = new HashSet<String>();
		for (File f : u == null ? new ArrayList<File>() : files(u, new String[] { "type:picture" })) {
			String month = new SimpleDateFormat("yyyy-MM").format(new Date(f.lastModified()));
			String key = photos ? month : cd.isEmpty() ? month.substring(0, 4) : month;
			if (photos ? !month.equals(cd) : !cd.isEmpty() && !month.startsWith(cd + "-") || !seen.add(key))
				continue;
			String rel = rel(u, f), c = code(u, rel);
			int i = rel.indexOf('/');
			x.append("<item><title>").append(xml(photos ? f.getName() : key)).append("</title><link>")
					.append(xml(photos ? b + "/d/sendit.php?a=" + c : key)).append("</link><thumbnail url=\"")
					.append(xml(b + "/thumb?code=" + c + "&size=256")).append("\"/>");
			if (photos)
				x.append("<content url=\"").append(xml(b + "/d/sendit.php?a=" + c)).append("\"/><pc url=\"")
						.append(BackendServer.enc(rel.substring(0, i), false)).append("\"/><path url=\"")
						.append(BackendServer.enc(rel.substring(i + 1), true)).append("\"/><shareurl url=\"")
						.append(xml(b + "/d/sendit.php?q=" + c)).append("\"/><pubDate>").append(stamp(f.lastModified()))
						.append("</pubDate>");
			x.append("</item>");
		}
		return Reply.of(200, XML, x.append("</channel></rss>").toString());
	}

	// ---- WebDAV, downloads, images

	private Reply dav(Req q) throws IOException {
		String u = basicUser(q);
		if (u == null) {
			Reply r = Reply.text(401, "authorization required");
			r.headers.put("WWW-Authenticate", "Basic realm=\"dav\"");
			return r;
		}
		files(u).mkdirs();
		File f = file(u, BackendServer.decode(q.path.substring(Math.min(5, q.path.length())), false));
		if (!f.exists())
			return Reply.text(404, "not found");
		if (q.method.equals("PROPFIND")) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><multistatus xmlns=\"DAV:\">");
			prop(x, q.path, f);
			File[] kids = f.listFiles();
			if (kids != null && !q.header("depth").equals("0")) {
				Arrays.sort(kids, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
				String base = q.path.endsWith("/") ? q.path : q.path + "/";
				for (File k : kids)
					prop(x, base + BackendServer.enc(k.getName(), false) + (k.isDirectory() ? "/" : ""), k);
			}
			return Reply.of(207, "application/xml; charset=utf-8", x.append("</multistatus>").toString());
		}
		if ((q.method.equals("GET") || q.method.equals("HEAD")) && f.isFile())
			return fileReply(f);
		return Reply.text(405, "not allowed");
	}

	private static void prop(StringBuilder x, String href, File f) {
		boolean d = f.isDirectory();
		x.append("<response><href>").append(xml(href)).append("</href><propstat><prop><resourcetype>")
				.append(d ? "<collection/>" : "").append("</resourcetype><getcontenttype>")
				.append(d ? "httpd/unix-directory" : type(f)).append("</getcontenttype><getcontentlength>").append(d ? 0 : f.length())
				.append("</getcontentlength><getlastmodified>").append(stamp(f.lastModified()))
				.append("</getlastmodified></prop><status>HTTP/1.1 200 OK</status></propstat></response>");
	}

	private Reply download(Req q) {
		File f = byCode(q.p("a").isEmpty() ? q.p("q") : q.p("a"));
		return f != null && f.isFile() ? fileReply(f) : Reply.text(404, "not found");
	}

	private Reply thumb(Req q) throws IOException {
		File f = byCode(q.p("code"));
		if (f == null) {
			String u = tokenUser(q.p("token")), p = q.p("path");
			if (u == null)
				return Reply.text(403, "denied");
			f = file(u, p.startsWith("/dav/") ? BackendServer.decode(p.substring(5), false) : p);
		}
		return f.isFile() ? image(f, q) : Reply.text(404, "not found");
	}

	private static Reply image(File f, Req q) throws IOException {
		if (TYPES.get("picture").contains(ext(f.getName())))
			return fileReply(f);
		int size = (int) Math.max(16, Math.min(512, number(q.p("size"), 64)));
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((ext(f.getName()).hashCode() & 255) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		g.fillRect(size / 4, size / 6, size / 2, size * 2 / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		Reply r = Reply.text("");
		r.type = "image/png";
		r.body = out.toByteArray();
		return r;
	}

	private static Reply fileReply(File f) {
		return Reply.file(f, type(f));
	}

	private static String type(File f) {
		String e = ext(f.getName());
		return e.equals("jpg") || e.equals("jpeg") ? "image/jpeg"
				: TYPES.get("picture").contains(e) ? "image/" + e : "application/octet-stream";
	}

	// ---- shares

	private Reply mailShare(Req q) throws IOException {
		String a = q.p("a").isEmpty() ? q.p("q") : q.p("a");
		String[] c = codes.rows.get(a);
		String u = c != null ? c[1] : tokenUser(a);
		if (u == null)
			return Reply.text("resp=79");
		String rel = clean(c != null ? c[2] : q.p("pc") + "/" + q.p("path"));
		if (rel.isEmpty() || !file(u, rel).isFile() || q.p("recipientemail").trim().isEmpty())
			return Reply.text("resp=0");
		shares.add(newCode(12), "mail", u, rel, String.valueOf(System.currentTimeMillis()), q.p("validityHours"), q.p("sharePass"),
				q.p("recipientemail"), q.p("senderEmail"), q.p("subject"));
		return Reply.text("resp=1");
	}

	private Reply share(Req q, String kind, String path) throws IOException {
		String u = who(q);
		if (u == null)
			return api("79", "Invalid token");
		path = path.replace('\\', '/').replaceFirst("^/*(My Computers/)?", "");
		String rel = clean(path.startsWith("dav/") ? BackendServer.decode(path.substring(4), false) : path);
		File f = file(u, rel);
		if (rel.isEmpty() || !f.isFile())
			return api("404", "File not found");
		String c = newCode(12);
		shares.add(c, kind, u, rel, String.valueOf(System.currentTimeMillis()), "-1", "", "", "", q.p("mandatory"));
		return Reply.of(200, JSON, "{\"api\":{\"error_code\":\"0\",\"share_code\":\"" + c + "\",\"share_pass\":\"null\",\"sc\":\"" + c
				+ "\",\"filename\":\"" + f.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
	}

	/** /s/code opens the shared file, /s/code/thumb its image. */
	private Reply shared(Req q) throws IOException {
		String c = q.path.substring(3);
		boolean thumb = c.endsWith("/thumb");
		String[] s = shares.rows.get(thumb ? c.substring(0, c.length() - 6) : c);
		if (s == null)
			return Reply.text(404, "unknown share");
		long hours = number(s[5], -1);
		if (hours > 0 && System.currentTimeMillis() > Long.parseLong(s[4]) + hours * 3600000L)
			return Reply.text(404, "share expired");
		if (!s[6].isEmpty() && !s[6].equals(q.p("pass")))
			return Reply.text(403, "password required");
		File f = file(s[2], s[3]);
		return !f.isFile() ? Reply.text(404, "not found") : thumb ? image(f, q) : fileReply(f);
	}

	private static Reply api(String code, String text) {
		return Reply.of(200, JSON, "{\"api\":{\"error_code\":\"" + code + "\",\"error_string\":\"" + text + "\"}}");
	}

	// ---- uploads: keyed by (user, pc, path, total size); segments kept in users/<u>/uploads/<key>/<n>

	private String uploadUser(Req q) throws IOException {
		String un = q.p("un");
		if (!q.p("token").isEmpty()) {
			String u = tokenUser(q.p("token"));
			return u != null && (un.isEmpty() || un.equals(u)) ? u : null;
		}
		return password(un, q.p("pw")) ? un : null;
	}

	private File pending(String user, String pc, String rel, long ts) {
		return new File(userDir(user), "uploads/" + hash(ascii(pc) + "\n" + ascii(rel) + "\n" + ts).substring(0, 32));
	}

	private Reply uploadCheck(Req q) throws IOException {
		String u = uploadUser(q), pc = pc(q.p("pc")), rel = clean(q.p("p").replace("file://", ""));
		long ts = number(q.p("ts"), -1);
		if (u == null)
			return dyhi(79, -1, -1);
		if (rel.isEmpty() || ts < 0)
			return dyhi(-1, -1, -1);
		File up = pending(u, pc, rel, ts), target = file(u, pc + "/" + rel);
		if (!up.isDirectory()) {
			if (target.isFile() && target.length() == ts)
				return dyhi(1, -1, -1);
			if (used(u) + ts > PLAN)
				return dyhi(-1, -1, -1);
			saveInfo(up, pc, rel, q.p("lm"), ts > segSize ? segSize : -1);
		}
		long ss = number(info(up).getProperty("segsize"), -1);
		if (ss <= 0)
			return dyhi(0, -1, -1);
		long seg = number(q.p("seg"), -1);
		return dyhi(seg >= 0 && new File(up, String.valueOf(seg)).isFile() ? 1 : 0, ss, missing(up, ss, ts));
	}

	private Reply uploadData(Req q) throws IOException {
		String u = uploadUser(q), pc = pc(q.p("pc")), rel = clean(q.p("p").replace("file://", ""));
		long ts = number(q.p("ts"), -1), sn = number(q.p("sn"), -1);
		byte[] fc = q.parts.get("fc");
		if (u == null)
			return Reply.text("resp=79");
		if (fc == null || rel.isEmpty() || ts < 0)
			return Reply.text("resp=0");
		File up = pending(u, pc, rel, ts);
		if (!up.isDirectory())
			saveInfo(up, pc, rel, q.p("lm"), sn < 0 ? -1 : segSize);
		Properties i = info(up);
		long ss = number(i.getProperty("segsize"), -1), n = sn < 0 ? 1 : ss > 0 ? (ts + ss - 1) / ss : 0;
		if (sn < 0 ? fc.length != ts : sn >= n || fc.length != Math.min(ss, ts - sn * ss))
			return Reply.text("resp=0");
		File part = new File(up, sn < 0 ? "0" : String.valueOf(sn)), whole = new File(up, "whole");
		Files.write(part.toPath(), fc);
		if (sn >= 0 && missing(up, ss, ts) >= 0)
			return Reply.text("resp=1");
		try (java.io.OutputStream out = Files.newOutputStream(whole.toPath())) {
			for (long k = 0; k < n; k++)
				Files.copy(new File(up, String.valueOf(k)).toPath(), out);
		}
		File target = file(u, i.getProperty("pc") + "/" + i.getProperty("rel"));
		target.getParentFile().mkdirs();
		if (target.isDirectory() || !target.getParentFile().isDirectory())
			return Reply.text("resp=0");
		Files.move(whole.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			target.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(i.getProperty("lm")).getTime());
		} catch (ParseException e) {
			// keeps the time of storing
		}
		try (Stream<Path> s = Files.walk(up.toPath())) {
			for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(p);
		}
		return Reply.text("resp=1");
	}

	private static void saveInfo(File up, String pc, String rel, String lm, long segsize) throws IOException {
		up.mkdirs();
		Properties i = new Properties();
		i.setProperty("pc", pc);
		i.setProperty("rel", rel);
		i.setProperty("lm", lm);
		i.setProperty("segsize", String.valueOf(segsize));
		try (Writer w = Files.newBufferedWriter(new File(up, "info.properties").toPath(), StandardCharsets.UTF_8)) {
			i.store(w, null);
		}
	}

	private static Properties info(File up) throws IOException {
		Properties i = new Properties();
		try (Reader r = Files.newBufferedReader(new File(up, "info.properties").toPath(), StandardCharsets.UTF_8)) {
			i.load(r);
		}
		return i;
	}

	/** The first segment not stored yet, or -1. */
	private static long missing(File up, long ss, long ts) {
		for (long k = 0; k * ss < ts; k++)
			if (!new File(up, String.valueOf(k)).isFile())
				return k;
		return -1;
	}

	private static Reply dyhi(int resp, long segsize, long resume) {
		return Reply.text("resp=" + resp + "\ndelay=0\nsegsize=" + segsize + "\nresume_segment=" + resume + "\n");
	}

	// ---- helpers

	/** A stored file from "pc/dir/name"; the path is cleaned so it stays inside the user's tree. */
	private File file(String user, String rel) {
		return new File(files(user), clean(rel));
	}

	private File byCode(String code) {
		String[] c = codes.rows.get(code);
		return c == null ? null : file(c[1], c[2]);
	}

	private String code(String user, String rel) throws IOException {
		String c = codeOf.get(user + "\t" + rel);
		if (c == null) {
			c = newCode(12);
			codes.add(c, user, rel);
			codeOf.put(user + "\t" + rel, c);
		}
		return c;
	}

	private String rel(String user, File f) {
		return files(user).toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	static String clean(String s) {
		StringBuilder b = new StringBuilder();
		for (String c : s.replace("\0", "").replace('\\', '/').split("/"))
			if (!c.isEmpty() && !c.equals(".") && !c.equals(".."))
				b.append(b.length() > 0 ? "/" : "").append(c);
		return b.toString();
	}

	private static String pc(String s) {
		s = clean(s.trim().replace('/', '_').replace('\\', '_'));
		return s.isEmpty() ? "Android" : s;
	}

	/** Text as httpmime's US-ASCII StringBody sends it: every other character becomes '?'. */
	private static String ascii(String s) {
		return s.codePoints().map(c -> c < 128 ? c : '?').collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
				.toString();
	}

	static String ext(String name) {
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
	}

	private static long number(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static String stamp(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String newCode(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static String hash(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void append(File f, String... cols) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (String.join("\t", cols) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	/** Tab-separated lines keyed by their first column, kept in memory and appended to a file. */
	static final class Table {
		final File f;
		final Map<String, String[]> rows = new HashMap<String, String[]>();

		Table(File f) throws IOException {
			this.f = f;
			if (f.isFile())
				for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (!l.isEmpty())
						rows.put(l.split("\t", -1)[0], l.split("\t", -1));
		}

		void add(String... cols) throws IOException {
			for (int i = 0; i < cols.length; i++)
				cols[i] = cols[i].replaceAll("[\t\r\n]", " ");
			rows.put(cols[0], cols);
			append(f, cols);
		}
	}
}
