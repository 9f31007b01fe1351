// Stands in for the app's cloud-storage backend (HTTPS API, WebDAV, downloads, shares, uploads; see
// shared/backend-api.md): a small HTTPS server on the loopback address, JDK only. It parses HTTP itself
// because com.sun.net.httpserver refuses request lines with raw { " [ ] (the favourites call sends them).
package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
	static final String PASS = "changeit";
	static final int MAX_BODY = 256 << 20;

	private final int wantedPort;
	private final File tlsDir;
	private final Backend backend;
	private ServerSocket server;
	private ExecutorService pool;

	public BackendServer(int port, File dataDir, File tlsDir, int segmentSize) throws IOException {
		this.wantedPort = port;
		this.tlsDir = tlsDir;
		this.backend = new Backend(dataDir, segmentSize);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: backend.BackendServer <port> <dataDir> [segmentSize]");
			System.exit(2);
		}
		File data = new File(args[1]);
		String tls = System.getProperty("backend.tls");
		BackendServer s = new BackendServer(Integer.parseInt(args[0]), data,
				tls != null ? new File(tls) : new File(data, "tls"),
				args.length > 2 ? Integer.parseInt(args[2]) : 1 << 20);
		s.start();
		Thread.currentThread().join();
	}

	/** Makes the TLS folder (key store and trust store for localhost) if missing; returns the trust store path. */
	public static synchronized String ensureTls(File dir) throws IOException {
		File trust = new File(dir, "truststore.jks");
		dir.mkdirs();
		try (RandomAccessFile lf = new RandomAccessFile(new File(dir, "lock"), "rw"); FileLock l = lf.getChannel().lock()) {
			if (trust.isFile())
				return trust.getPath();
			File keys = new File(dir, "keystore.jks"), cert = new File(dir, "localhost.crt");
			keys.delete();
			cert.delete();
			String kt = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			keytool(kt, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", keys.getPath(), "-storetype", "JKS",
					"-storepass", PASS, "-keypass", PASS);
			keytool(kt, "-exportcert", "-alias", "localhost", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
			File tmp = new File(dir, "truststore.tmp");
			tmp.delete();
			keytool(kt, "-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(), "-keystore", tmp.getPath(),
					"-storetype", "JKS", "-storepass", PASS);
			if (!tmp.renameTo(trust))
				throw new IOException("cannot create " + trust);
			return trust.getPath();
		}
	}

	private static void keytool(String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public void start() throws IOException {
		ensureTls(tlsDir);
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(new File(tlsDir, "keystore.jks"))) {
				ks.load(in, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = ctx.getServerSocketFactory().createServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					// closed by stop(), or one failed accept
				}
			}
		});
		System.out.println("backend: listening on https://localhost:" + getPort() + "/ data " + backend.data);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				Req q = Req.read(in, out);
				if (q == null)
					return;
				Reply r;
				try {
					r = backend.handle(q);
				} catch (Exception e) {
					e.printStackTrace();
					r = Reply.text(500, "error " + e);
				}
				boolean close = "close".equalsIgnoreCase(q.header("connection")) || q.version.endsWith("1.0");
				r.write(out, q.method.equals("HEAD"), close);
				if (close)
					return;
			}
		} catch (IOException | RuntimeException e) {
			// client went away, TLS failed or the request was malformed
		}
	}

	/** One HTTP request: raw path and query, lower-case headers, body, and the parameters of query and body. */
	static final class Req {
		String method, path, rawQuery = "", version;
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, byte[]> parts = new HashMap<String, byte[]>();

		String header(String name) {
			String v = headers.get(name);
			return v == null ? "" : v;
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** Base address the client used, for absolute links in replies. */
		String base() {
			return "https://" + (header("host").isEmpty() ? "localhost" : header("host"));
		}

		static Req read(InputStream in, OutputStream out) throws IOException {
			String line = line(in);
			while (line != null && line.isEmpty())
				line = line(in);
			if (line == null)
				return null;
			Req q = new Req();
			int a = line.indexOf(' '), b = line.lastIndexOf(' ');
			if (a < 0 || b <= a)
				throw new IOException("bad request line");
			q.method = line.substring(0, a).toUpperCase(Locale.ROOT);
			String target = line.substring(a + 1, b).trim();
			q.version = line.substring(b + 1);
			for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					q.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			if (q.header("expect").equalsIgnoreCase("100-continue")) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			if (q.header("transfer-encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0;) {
					if (body.size() + n > MAX_BODY)
						throw new IOException("body too large");
					body.write(exact(in, n));
					line(in);
				}
				while (!line(in).isEmpty())
					;
				q.body = body.toByteArray();
			} else if (!q.header("content-length").isEmpty()) {
				long n = Long.parseLong(q.header("content-length"));
				if (n > MAX_BODY)
					throw new IOException("body too large");
				q.body = exact(in, (int) n);
			}
			int qm = target.indexOf('?');
			q.path = qm < 0 ? target : target.substring(0, qm);
			if (qm >= 0)
				q.rawQuery = target.substring(qm + 1);
			if (q.path.startsWith("https://") || q.path.startsWith("http://"))
				q.path = q.path.replaceFirst("^https?://[^/]*", "");
			form(q.rawQuery, q.params);
			String type = q.header("content-type").toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/form-data"))
				Multipart.parse(q);
			else if (q.body.length > 0 && (type.isEmpty() || type.contains("x-www-form-urlencoded")))
				form(new String(q.body, StandardCharsets.UTF_8), q.params);
			return q;
		}

		static void form(String s, Map<String, String> into) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int e = pair.indexOf('=');
				into.put(decode(e < 0 ? pair : pair.substring(0, e), true), e < 0 ? "" : decode(pair.substring(e + 1), true));
			}
		}

		private static byte[] exact(InputStream in, int n) throws IOException {
			byte[] b = in.readNBytes(n);
			if (b.length < n)
				throw new IOException("short body");
			return b;
		}

		private static String line(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n';) {
				if (c < 0)
					return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
				if (b.size() > 65536)
					throw new IOException("line too long");
				b.write(c);
			}
			String s = b.toString(StandardCharsets.UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}
	}

	/** Percent-decoding that keeps malformed escapes and raw characters as they are; '+' is a space in forms. */
	static String decode(String s, boolean form) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c == '+' && form)
				b.write(' ');
			else
				b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** Percent-encodes everything but A-Z a-z 0-9 - . _ ~ (and '/' when keepSlash). */
	static String enc(String s, boolean keepSlash) {
		StringBuilder sb = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			int c = x & 0xff;
			if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '.' || c == '_' || c == '~' || keepSlash && c == '/')
				sb.append((char) c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	/** A reply: status, type and either bytes or a file. */
	static final class Reply {
		int status;
		String type;
		byte[] body;
		File file;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		static Reply of(int status, String type, String text) {
			Reply r = new Reply();
			r.status = status;
			r.type = type;
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply text(int status, String text) {
			return of(status, "text/plain; charset=utf-8", text);
		}

		static Reply text(String text) {
			return text(200, text);
		}

		static Reply file(File f, String type) {
			Reply r = new Reply();
			r.status = 200;
			r.type = type;
			r.file = f;
			return r;
		}

		void write(OutputStream out, boolean head, boolean close) throws IOException {
			long len = file != null ? file.length() : body.length;
			StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
			h.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(len).append("\r\n");
			for (Map.Entry<String, String> e : headers.entrySet())
				h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.UTF_8));
			if (!head) {
				if (file != null)
					try (InputStream in = new FileInputStream(file)) {
						in.transferTo(out);
					}
				else
					out.write(body);
			}
			out.flush();
		}

		private String reason() {
			switch (status) {
			case 200: return "OK";
			case 207: return "Multi-Status";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			default: return status < 500 ? "Bad Request" : "Internal Server Error";
			}
		}
	}
}
