package com.veltaro.ssl;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * Http client for the uploads: https through the platform's default SSL socket factory (so the
 * default trust store applies) with strict host name checks.
 */
public class VeltaRoHttpClient extends DefaultHttpClient {

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
		// The certificate's names must match the host; a wildcard covers one level only.
		ssl.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", ssl, 443));
		// This manager holds a single connection, so one client serves one request at a time.
		return new BasicClientConnectionManager(registry);
	}
}
