// Stands in for android.net.http.AndroidHttpClient (removed from Android in API 23), written from its
// caller (ImageDownloader): the requests go to Apache HttpClient 4.5.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", new Tls()).build());
		// Android's AndroidHttpClient sets 60-second timeouts and turns redirect handling off;
		// this client keeps Apache HttpClient's own defaults for both.
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(cm).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	/**
	 * TLS over the default HttpsURLConnection socket factory, host name checked by the TLS layer.
	 * (HttpClient's own SSLConnectionSocketFactory does not load where android-all's legacy
	 * org.apache.http.conn.ssl classes come first, as under Robolectric.)
	 */
	private static final class Tls implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			if (local != null)
				socket.bind(local);
			socket.connect(remote, timeout);
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}
}
