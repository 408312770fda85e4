/*
 * Runs one HTTP request per call on a background thread for a native peer and streams the result
 * back as native events. NI_beginAsync uses the Apache HttpClient and NI_beginAsync2 uses
 * HttpURLConnection. Both rewrite %uXXXX escapes in the URL and apply the caller's header pairs
 * and timeouts. On a 200 response they store the headers in mResponseHeaders, announce them, then
 * pass the body to the main thread in chunks of up to 50000 bytes, followed by a completion event
 * carrying the status and error flags. NI_stopAsync sets a flag under the object's lock, and every
 * read step and callback checks that flag before acting.
 */
package com.obvavia.nativepeers;

import android.util.Base64;

import com.obvavia.AppResourceManager;
import com.obvavia.Log;
import com.obvavia.NativePeer;
import com.obvavia.StringUtil;
import com.obvavia.longrange.NVBuiltinConfiguration;
import com.obvavia.longrange.R;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.Assert;

/**
 * The long returned by peer() identifies the native side in every event, and the stop flag and
 * header map are shared between the worker thread and the main thread.
 */
class HttpWebRequest extends NativePeer {
	
	private static final HostnameVerifier mHostnameVerifier = new HostnameVerifier();
	
	/**
	 * Holds the worker started by the most recent begin call; each call replaces it.
	 */
	private Thread mCurrentThread;
	/**
	 * Read and written only inside blocks synchronized on this object, so a stop seen by one
	 * thread is seen by the others.
	 */
	private boolean mNeedStopAsync = false;
	/**
	 * Null until the first 200 response; the worker writes it before announcing headers, so
	 * NI_getResponseHeaderValue gets real values only after onResponseHeadersReceived.
	 */
	private Map<String, List<String>> mResponseHeaders;
		
	private static class HostnameVerifier implements javax.net.ssl.HostnameVerifier{

		@Override
		public boolean verify(String hostname, SSLSession session) {			
			return true;
		}
	}
	
	public class TrustAllSSLSocketFactory extends SSLSocketFactory{

		private SSLContext sslContext;
		
		public TrustAllSSLSocketFactory(KeyStore truststore)
				throws KeyManagementException, UnrecoverableKeyException,
				NoSuchAlgorithmException, KeyStoreException {
			super(truststore);
			
			sslContext = SSLContext.getInstance("TLS");
			
			TrustManager tm = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			
			sslContext.init(null, new TrustManager[]{tm}, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
		
	}
	
	/**
	 * Socket factory for the Apache scheme registry whose trust manager accepts a server chain
	 * only when one certificate's public key matches the configured pin and the chain validates up
	 * to that certificate.
	 */
	public class SSLPinningFactory extends SSLSocketFactory{

		private SSLContext sslContext;
		
		public SSLPinningFactory(KeyStore truststore, String pubKey)
				throws KeyManagementException, UnrecoverableKeyException,
				NoSuchAlgorithmException, KeyStoreException {
			super(truststore);
			
			sslContext = SSLContext.getInstance("TLS");
			
			TrustManager tm = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {				
					
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					
					boolean trusted = false;
					try {
						// digest() resets the digester, so each certificate's encoded public key
						// is hashed on its own; the hash is Base64 without line breaks and is
						// compared case-insensitively with pubKey.
						MessageDigest digester = MessageDigest.getInstance("SHA-256");

						for (X509Certificate cert : chain) {
							PublicKey key = cert.getPublicKey();
							byte[] enc = key.getEncoded();
							digester.update(enc, 0, enc.length);
							String cmpPubSha256 = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);
							
							if (cmpPubSha256.equalsIgnoreCase(pubKey)) {
								// The chain must be signed up to the pinned certificate, which is its trust anchor
								KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
								pinned.load(null, null);
								pinned.setCertificateEntry("pinned", cert);
								TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
								tmf.init(pinned);
								((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
								trusted = true;
								break;
							}
						}
					} catch (GeneralSecurityException | IOException e) {
						e.printStackTrace();
					}

					// Reached with trusted false when no key matched, when the chain is empty, or
					// when any step threw, so the handshake is rejected with the localized
					// message.
					if(!trusted)
						throw new CertificateException(AppResourceManager.getString(R.string.main_webview_ssl_error_message_not_yet_valid));
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			
			sslContext.init(null, new TrustManager[]{tm}, null);
		}

		/**
		 * Both socket overrides go through the pinning context; the truststore handed to the
		 * superclass only satisfies its constructor.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
		
	}
	
	private void trustAllHosts(HttpClient httpClient, int port) {
	    try {
	    	
	    	if(port <= 0)
	    	{
	    		port = 443;
	    	}
	    	
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new TrustAllSSLSocketFactory(trustStore);
	        sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        httpClient.getConnectionManager()
	                .getSchemeRegistry()
	                .register(new Scheme("https", sf, port));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * URL.getPort returns -1 when the URL has no explicit port, which maps to 443. Registering
	 * under "https" replaces any scheme of that name added earlier, so in NI_beginAsync the pin
	 * takes precedence when both options apply. Setup errors are only printed, leaving the
	 * previous scheme in place.
	 */
	private void allowSSLPinning(HttpClient httpClient, int port, String pubKey) {
	    try {
	    	if(port <= 0)
	    	{
	    		port = 443;
	    	}
	    	
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new SSLPinningFactory(trustStore, pubKey);
	        httpClient.getConnectionManager()
	                .getSchemeRegistry()
	                .register(new Scheme("https", sf, port));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private void trustAllHosts2(final HttpsURLConnection c) {
		TrustManager[] trustAllCerts = new TrustManager[] {
			new X509TrustManager() {				

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				@Override
				public void checkServerTrusted(
						final X509Certificate[] chain,
						final String authType) throws CertificateException {
					
				}

				@Override
				public void checkClientTrusted(
						final X509Certificate[] chain,
						final String authType) throws CertificateException {
					
				}
			}
		};
		
		try {
			// Install the all-trusting trust manager
			final SSLContext sslContext = SSLContext.getInstance( "TLS" );
			sslContext.init( null, trustAllCerts, new java.security.SecureRandom() );
			
			// Install the all-trusting host verifier
			c.setSSLSocketFactory( sslContext.getSocketFactory() );
			c.setHostnameVerifier( mHostnameVerifier );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns the first value listed for an exact key match. Because the map from NI_beginAsync is
	 * a HashMap, lookups there are case-sensitive. An empty string is returned both when nothing
	 * is stored and when the name is absent.
	 */
	protected String NI_getResponseHeaderValue(String name)
	{
		if(mResponseHeaders != null && mResponseHeaders.get(name) != null)
			return mResponseHeaders.get(name).get(0);
		return "";
	}
	
	/**
	 * Returns as soon as the worker starts; results arrive only through events. headers is a flat
	 * array of name, value, name, value and so on.
	 */
	protected void NI_beginAsync2(final String urlString, final String method, final String[] headers, final byte[] postData, final int timeoutInSeconds, final boolean allowAnySSLCert)
	{
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				byte[] buffer = new byte[50000];				
				
				boolean isOK = false;
				boolean isTimeout = false;
				boolean isSSLError = false;
				int statusCode = 0;
				InputStream in = null;
				String exception_message = null;
				HttpURLConnection con = null;
				
				String localUrl = urlString;
				
				try {
					
					// Example: "a%u00E9b" gives bs {0x00, 0xE9}; UTF-16 without a byte order mark
					// decodes that as big-endian "é", which encodes to "%C3%A9", so the URL
					// becomes "a%C3%A9b". Scanning starts from the last escape, and replace()
					// rewrites every identical escape at once. The loop stops at an escape with
					// fewer than four characters after it or with non-hex digits, and leaves the
					// rest untouched.
					if(localUrl.contains("%u"))
					{
						//Handle Unicode URL
						String enc = "UTF-16";
						String retEnc = "UTF-8";
						byte[] bs = new byte[]{0, 0};
						while (true)
						{
						    int iu = localUrl.lastIndexOf("%u");
						    if (iu < 0)
						        break;
						    if (localUrl.length() < iu + 6)
						        break;
						    String subStr = localUrl.substring(iu, iu + 6);
						    String enStr = subStr.substring(2, 6);
						    try
						    {
						        bs[0] = (byte)(Integer.parseInt(enStr.substring(0, 2), 16));
						        bs[1] = (byte)(Integer.parseInt(enStr.substring(2, 4), 16));
						    }
						    catch (NumberFormatException ne) { break; }
						    localUrl = localUrl.replace(subStr, URLEncoder.encode(new String(bs, enc), retEnc));				            
						}
					}					
					
					URL url = new URL(localUrl);										
					con = (HttpURLConnection) url.openConnection();
					boolean output = false;							
					// Only POST turns on output, so this variant sends no body for other methods
					// even when postData is given.
					if(method != null && method.trim().equalsIgnoreCase("POST"))
						output = true;						

					con.setRequestMethod(method);
					// Seconds become milliseconds; zero means no timeout for HttpURLConnection.
					con.setConnectTimeout(timeoutInSeconds * 1000);
					con.setReadTimeout(timeoutInSeconds * 1000);
					con.setDoInput(true);
					con.setDoOutput(output);
					con.setUseCaches(false);
					if(headers != null)
					{
						// Entries are consumed in pairs, so an odd-length array throws
						// ArrayIndexOutOfBoundsException, which the generic handler reports as a
						// failure. Content-Length is skipped because the connection derives it
						// from the bytes written.
						for(int i = 0; i < headers.length;)
						{
							String name = headers[i++];
							String value = headers[i++];					
							if(!name.equalsIgnoreCase("content-length"))
							{
								con.setRequestProperty(name, value);
							}
						}
					}				
					
					if(allowAnySSLCert && con instanceof HttpsURLConnection)
						trustAllHosts2((HttpsURLConnection)con);					
					
					// getOutputStream opens the connection itself, so the later connect() call has
					// no further effect.
					if(output && postData != null){
						OutputStream out = con.getOutputStream();						
						try {
							out.write(postData);	
						} finally {
							out.flush();
							out.close();
						}											
					}					
					
					con.connect();
					
					statusCode = con.getResponseCode();
					// Only 200 counts as success; any other status skips headers and body and
					// completes with isOK false and that status.
					if(statusCode == HttpURLConnection.HTTP_OK)
					{
						mResponseHeaders = con.getHeaderFields();
						
						// For a HEAD with no header map, the request is reissued as GET only to
						// read headers; the body is still skipped because method stays "HEAD".
						if(mResponseHeaders == null && method.equalsIgnoreCase("HEAD"))
						{
							con.disconnect();
							con = (HttpURLConnection) url.openConnection();
							con.setRequestMethod("GET");
							con.setConnectTimeout(timeoutInSeconds * 1000);
							con.setReadTimeout(timeoutInSeconds * 1000);
							con.setUseCaches(false);							
							
							if(allowAnySSLCert && con instanceof HttpsURLConnection)
								trustAllHosts2((HttpsURLConnection)con);	
							
							con.connect();
							mResponseHeaders = con.getHeaderFields();
						}						
						// Runs on this worker thread, not the main thread.
						notifyResponseHeadersReceived(peer());
										
						try {
							
							if(!StringUtil.toLowerInvariant(method.trim()).equals("head"))
							{
								in = con.getInputStream();						
								int size = 0;
								
								// Example: reads of 30000 then 25000 bytes; the second read is
								// capped at 20000, so size reaches exactly 50000, the chunk is
								// sent, and the next read fills from offset 0. A final partial
								// chunk goes out when read returns -1, and an empty body sends
								// none. The stop flag is checked before every read, and stopping
								// skips the last partial flush.
								while(true){
									
									int maxReadBytes = 50000;
									synchronized (HttpWebRequest.this) {
										if(mNeedStopAsync)
											break;
										
										maxReadBytes = 50000 - size;
									}	
									
									int result = in.read(buffer, size, maxReadBytes);
									if(result != -1)
										size += result;												
									
									// Holds because each read is capped at the space left in the
									// buffer.
									Assert.assertTrue(size <= 50000);
									
									if(result == -1 || size == 50000){
										if(size > 0)
											notifyDataFragmentReceivedOnMainThread(peer(), buffer, size);
										size = 0;
									}
									
									if(result == -1)
										break;
								}
								
							}							
							
						} finally {						
							if(in != null)
								in.close();
						}																				
						isOK = true;
					}
					
				} catch (SocketTimeoutException e) {
					isTimeout = true;
					exception_message = e.getLocalizedMessage();
					statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				} catch (SSLException e) {
					isSSLError = true;
					exception_message = e.getLocalizedMessage();
					statusCode = 0;
				}catch (Exception e) {
					exception_message = e.getLocalizedMessage();
					Log.log("HttpWebRequest", e, "Error occurred when receiving incoming data");
					statusCode = 0;
				} finally {
					// Runs on every path, including non-200 responses and exceptions.
					if(con != null)
						con.disconnect();
				}
				
				// Sent in every outcome, unless the stop flag is set by the time the main thread
				// runs it.
				notifyCompletedOnMainThread(peer(), statusCode,isOK, isTimeout, isSSLError, exception_message);
			}
		};
		
		mCurrentThread = new Thread(r);
		mCurrentThread.start();		

	}
		
	
	/**
	 * Apache variant. Unlike NI_beginAsync2, it accepts any method name, sends postData for
	 * methods other than POST, and applies the SSL pin from the built-in configuration.
	 */
	protected void NI_beginAsync(final String urlString, final String method, final String[] headers, final byte[] postData, final int timeoutInSeconds, final boolean allowAnySSLCert)
	{		
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				byte[] buffer = new byte[50000];
				
				boolean isOK = false;
				boolean isTimeout = false;
				boolean isSSLError = false;
				int statusCode = 0;
				InputStream in = null;
				String exception_message = null;		
				String localUrl = urlString;
				HttpClient httpClient = null;
				
				try {
					
					if(localUrl.contains("%u"))
					{
						//Handle Unicode URL
						String enc = "UTF-16";
						String retEnc = "UTF-8";
						byte[] bs = new byte[]{0, 0};
						while (true)
						{
						    int iu = localUrl.lastIndexOf("%u");
						    if (iu < 0)
						        break;
						    if (localUrl.length() < iu + 6)
						        break;
						    String subStr = localUrl.substring(iu, iu + 6);
						    String enStr = subStr.substring(2, 6);
						    try
						    {
						        bs[0] = (byte)(Integer.parseInt(enStr.substring(0, 2), 16));
						        bs[1] = (byte)(Integer.parseInt(enStr.substring(2, 4), 16));
						    }
						    catch (NumberFormatException ne) { break; }
						    localUrl = localUrl.replace(subStr, URLEncoder.encode(new String(bs, enc), retEnc));				            
						}
					}
										
					httpClient = new DefaultHttpClient();
					
					if(allowAnySSLCert){
						URL remoteURL = new URL(localUrl);
						int port = remoteURL.getPort();
						trustAllHosts(httpClient, port);
					}
					
					// When a pin is configured, its scheme replaces any https scheme registered
					// just above.
					String pinningKey = NVBuiltinConfiguration.sslPinningPubKeySHA256();
					if(!StringUtil.isNullOrEmpty(pinningKey, true)){
						URL remoteURL = new URL(localUrl);
						int port = remoteURL.getPort();
						allowSSLPinning(httpClient, port, pinningKey);
					}
					
					HttpParams httpParameters = httpClient.getParams();
					
					// Sets both connect and socket-read timeouts in milliseconds; zero means no
					// limit.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutInSeconds * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutInSeconds * 1000);
					
					HttpUriRequest httpRequest = null;
					
					// Methods are matched case-insensitively; other names such as PUT go through
					// RequestBuilder, which attaches postData when it is not null.
					if(method.equalsIgnoreCase("HEAD"))
						httpRequest = new HttpHead(localUrl);
					else if(method.equalsIgnoreCase("GET"))
						httpRequest = new HttpGet(localUrl);
					else if(method.equalsIgnoreCase("POST"))
					{						
						HttpPost httpPost = new HttpPost(localUrl);
						if(postData != null)
							httpPost.setEntity(new ByteArrayEntity(postData));
						httpRequest = httpPost;						
					}
					else
						httpRequest = RequestBuilder.create(method).setUri(localUrl).setEntity(postData != null ? new ByteArrayEntity(postData) : null).build();
					
					// Same pair rule as NI_beginAsync2; addHeader appends, so a repeated name is
					// sent once per pair.
					if(headers != null)
					{
						for(int i = 0; i < headers.length;)
						{
							String name = headers[i++];
							String value = headers[i++];					
							if(!name.equalsIgnoreCase("content-length"))
							{
								httpRequest.addHeader(name, value);
							}
						}
					}
					
					HttpResponse response = httpClient.execute(httpRequest);		
					
					statusCode = response.getStatusLine().getStatusCode();
					Log.log("HttpWebRequest", Integer.toString(statusCode), "Status Code");
					if(statusCode == HttpURLConnection.HTTP_OK)
					{
						Header[] responseHeaders = response.getAllHeaders();
						
						// Each header becomes a one-element list. A repeated name keeps only its
						// last value, and keys keep the server's case.
						Map<String, List<String>> allHeaders = new HashMap<String, List<String>>();
						for(Header header : responseHeaders)
						{
							String headerName = header.getName();
							String headerValue = header.getValue();
							
							List<String> values = new ArrayList<String>();
							values.add(headerValue);
							allHeaders.put(headerName, values);
						}
						
						mResponseHeaders = allHeaders;
						
						notifyResponseHeadersReceived(peer());
						
						try {
							
							if(!StringUtil.toLowerInvariant(method.trim()).equals("head"))
							{
								in = response.getEntity().getContent();						
								int size = 0;
								
								while(true){
									
									int maxReadBytes = 50000;
									synchronized (HttpWebRequest.this) {
										if(mNeedStopAsync)
											break;
										
										maxReadBytes = 50000 - size;
									}
									
									int result = in.read(buffer, size, maxReadBytes);
									if(result != -1)
										size += result;												
									
									Assert.assertTrue(size <= 50000);
									
									if(result == -1 || size == 50000){
										if(size > 0)
											notifyDataFragmentReceivedOnMainThread(peer(), buffer, size);
										size = 0;
									}
									
									if(result == -1)
										break;
								}
								
							}
							
						} finally {
							if(in != null)
								in.close();
						}
						
						isOK = true;
					}
					else if(statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
						isTimeout = true;					
					
				} catch (SocketTimeoutException e) {
					isTimeout = true;
					statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				} catch (SSLException e) {
					isSSLError = true;
					exception_message = e.getLocalizedMessage();
					statusCode = 0;
				} catch (Exception e) {
					exception_message = e.getLocalizedMessage();
					Log.log("HttpWebRequest", e, "Error occurred when receiving incoming data");
					statusCode = 0;
				} finally {
					// The client is created per request, so shutting down its connection manager
					// releases its connections on every path.
					if(httpClient != null)
						httpClient.getConnectionManager().shutdown();
				}
				
				notifyCompletedOnMainThread(peer(), statusCode, isOK, isTimeout, isSSLError, exception_message);
			}					
		};
		
		mCurrentThread = new Thread(r);
		mCurrentThread.start();
		
	}
	
	/**
	 * Only sets the flag. The worker is not interrupted and its stream is not closed, so a blocked
	 * read runs until data or a timeout arrives; after that, no further events reach the peer.
	 */
	protected void NI_stopAsync()
	{		
		synchronized (this) {
			mNeedStopAsync = true;
		}
	}		
	
	/**
	 * Holds the lock across the event, so a stop cannot slip in between the check and the
	 * callback.
	 */
	private void notifyResponseHeadersReceived(final long peer){
		
		synchronized (this) {
			if(!mNeedStopAsync)
				onResponseHeadersReceived(peer);
		}		
	}	
	
	/**
	 * receivedByteCount, not the array length, marks how much of the shared buffer is valid for
	 * this fragment.
	 */
	private void notifyDataFragmentReceivedOnMainThread(final long peer,
			final byte[] data, final long receivedByteCount) {
		
		// The stop is checked on the main thread, where NI_stopAsync is called: holding the lock
		// while waiting for the main thread would block a stop made there.
		runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (HttpWebRequest.this) {
					if(!mNeedStopAsync)
						onDataFragmentReceived(peer, data, receivedByteCount);
				}
			}
		}, true);
	}	

	/**
	 * The completion is posted to the main thread, and the stop flag is checked again there before
	 * it is delivered.
	 */
	private void notifyCompletedOnMainThread(final long peer, final int httpStatusCode,
			final boolean isOK, final boolean isTimeout, final boolean isSslError, final String message) {
		
		runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (HttpWebRequest.this) {
					if(!mNeedStopAsync)
						onCompleted(peer, httpStatusCode, isOK, isTimeout, isSslError, message);
				}
			}
		}, true);
	}
	
	private void onCompleted(long peer, int httpStatusCode, boolean isOK, boolean isTimeout, boolean isSslError, String message) { NativeRuntime.event(peer, "onCompleted", httpStatusCode, isOK, isTimeout, isSslError, message); }
	
	/**
	 * The fragment is appended to the peer's response body, with length bounding the bytes taken
	 * from data.
	 */
	private void onDataFragmentReceived(long peer, byte[] data, long length) { ResponseBody.append(peer, data, length); }
	
	private void onResponseHeadersReceived(long peer) { NativeRuntime.event(peer, "onResponseHeadersReceived"); }
}
