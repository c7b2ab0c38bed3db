/*
 * Sends GET requests to the configured server and hands back each response body wrapped in an
 * EIURLResult. Relative URLs, and URLs naming another host, are rewritten to the server address
 * from preferences, and the scheme is switched to https when SSL is enabled. Requests send the
 * stored session cookie when there is one, and otherwise Basic credentials from EILoginPage. The
 * first Set-Cookie received is kept in the static mCookie and written to the private file
 * "cookie"; restoreSessionCookie and removeSessionCookie read and delete that file. When
 * EILoginPage.mDataPlayer is set, answers come from that map with no network use, and when
 * mDataRecorder is set, response bodies are stored in it by URL.
 */
package com.valnofen.android;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

// Static class to connect to the servers

public class EIURLConnection {
	
	private static final String CLASS = "EIURLConnection";
	/**
	 * Captures the run of digits after "/users/" inside a form action, so `<form
	 * action="/a/users/42"` yields group 1 = "42".
	 */
	public static final Pattern userPattern = Pattern.compile("<form action=\".*/users/(\\d*)"); 

	/**
	 * Returns the first user id found in the content, or 0 when the pattern does not match
	 * anywhere.
	 */
	public static int parseID(String content) {
		
		Matcher matcher = userPattern.matcher(content);
		if (matcher.find() == false)
			return 0;
		EILogger.logDebugMessage(CLASS, "parseID", matcher.group(1));
		return Integer.parseInt(matcher.group(1));
	}
	
	/**
	 * Built on the first network request and then reused by every later call, while a new
	 * connection manager and client are made per request.
	 */
	private static SchemeRegistry mSchemeRegistry;
	
	/**
	 * Raw value of the first Set-Cookie header received. While it is non-null it is sent as the
	 * Cookie header in place of Basic credentials.
	 */
	public static String mCookie;
	
	/**
	 * Overwrites the private file "cookie" with mCookie. If mCookie is null the write throws, and
	 * the exception is only logged.
	 */
	public static void saveSessionCookie(Context c) {
		
		try {
			FileOutputStream fos = c.openFileOutput("cookie", Context.MODE_PRIVATE);
			fos.write(mCookie.getBytes());
			fos.close();
			EILogger.logErrorMessage(CLASS, "saveSessionCookie", "Session cookie saved.");
			
		} catch (Exception e) {
			EILogger.logErrorMessage(CLASS, "saveSessionCookie", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}
	
	public static void restoreSessionCookie(Context c) {
		
		try {
			
			FileInputStream fis = c.openFileInput("cookie");
			String cookie = Stream2String(fis);
			fis.close();
			// An empty or unreadable file leaves the current mCookie unchanged.
			if (cookie != null && cookie.length() > 0)
				mCookie = cookie;
			EILogger.logDebugMessage(CLASS, "restoreSessionCookie", "Session cookie restored.");
				
		} catch (FileNotFoundException fnfe) {
			
			EILogger.logDebugMessage(CLASS, "restoreSessionCookie", "Cookie not found.");
		
		} catch (Exception e) {
			
			EILogger.logErrorMessage(CLASS, "restoreSessionCookie", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}
	
	public static void removeSessionCookie(Context c) {
		
		try {
			// Does nothing when no cookie is held in memory; otherwise it clears the field and
			// deletes the stored file.
			if (mCookie != null) {
				EILogger.logDebugMessage(CLASS, "removeSessionCookie", "Session cookie removed.");
				mCookie = null;
				c.deleteFile("cookie");
			}
		} catch (Exception e) {
			EILogger.logErrorMessage(CLASS, "removeSessionCookie", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Reads the whole stream as text using the platform default charset, in 1024-char chunks, and
	 * leaves the stream open. Returns null for a null stream or when reading throws.
	 */
	public static String Stream2String(InputStream is) {

		String retVal = null;
		
		if (is != null) {
			
			try {
				InputStreamReader in_file = new InputStreamReader(is);
				char[] buffer = new char[1024];
				
				StringBuffer string = new StringBuffer(); 

				int length;
				
		        // read returns -1 at end of stream, which ends the loop.
		        while ((length = in_file.read(buffer)) > 0) {
		
					// Build a string from the length of the buff read each time
		        	string.append(buffer, 0, length);
		            
		        }
		        
		        retVal = string.toString();
			
		        
			} catch (Exception e) {
				
				EILogger.logErrorMessage(CLASS, "Stream2String", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
			}
		}
        
		return retVal;
	}
	
	public static EIURLResult sendSynchronousRequest(Context c, String strURL, Intent... intents) {
		
		// Defaults to requiring an XML content type and following redirects.
		return sendSynchronousRequest(c, strURL, true, true, intents);
	}
	
	/**
	 * Returns a SUCCESS result with the body stream, a FAILURE result with a null stream when the
	 * connection fails, or a FAILURE result still holding the body when the content type is not
	 * XML. Any other exception makes it return null, so callers must handle both null and FAILURE.
	 */
	public static EIURLResult sendSynchronousRequest(Context c, String strURL, boolean wantsXML, boolean followRedirects, Intent... intents) {
		
		// The URL as passed in, used to detect redirects
		String originalURL = strURL;
		
		try {
			if (strURL.contains("http") == false) {
				
				String newString = new String("http://" + EIPreferences.getServerAddress(c) + "/" + strURL);
				
				EILogger.logDebugMessage(CLASS, "sendSynchronousRequest", "Invalid URL, was: " + strURL + " now: " + newString);
				
				strURL = newString;
				
			} else if (EIPreferences.getServerAddress(c).length() > 0 && strURL.contains(EIPreferences.getServerAddress(c)) == false) {
				
				URL urlParser = new URL(strURL);
				
				String newString;
				if (urlParser.getPort() > 0)
					newString = strURL.replace(urlParser.getHost() + ":" + urlParser.getPort(), EIPreferences.getServerAddress(c));
				else
					newString = strURL.replace(urlParser.getHost(), EIPreferences.getServerAddress(c));
				
				EILogger.logDebugMessage(CLASS, "sendSynchronousRequest", "Invalid URL, was: " + strURL + " now: " + newString);
				
				strURL = newString;
			}
			
			// The URL starts with "http" at this point, so replacing the first occurrence turns
			// the scheme into https.
			if (EIPreferences.SSLEnabled(c) && strURL.contains("https") == false)
				strURL = strURL.replaceFirst("http", "https");
			
			// Playback mode: the reply comes from the recorded map and no request is sent. Every
			// URL containing spa_menu shares one key, and an unknown key gets default_xml, so this
			// branch always reports SUCCESS.
			if (EILoginPage.mDataPlayer != null) {
				
				if (strURL.contains("spa_menu"))
					strURL = "spa_menu";
				
				EILogger.logDebugMessage(CLASS, "simulateSynchronousRequest", strURL);

				String xml = EILoginPage.mDataPlayer.get(strURL);
				
				InputStream is;
				
				if (xml != null)
					is = new ByteArrayInputStream(xml.getBytes());
				else
					is = new ByteArrayInputStream(default_xml.getBytes());
				
				return new EIURLResult(is, EIURLResult.SUCCESS);
	            
	        } else {
				
	        	EILogger.logDebugMessage(CLASS, "sendSynchronousRequest", strURL);
		        
				// Limits the pool to one connection in total and one per route, turns off Expect:
				// 100-continue, and uses HTTP/1.1 with a utf8 content charset.
				HttpParams params = new BasicHttpParams();
				params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
				 
				// Result:
				// http.conn-manager.max-per-route = [route=default][total connections=1].
				params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
				 
				// Result:
				// http.protocol.expect-continue = false
				params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, "utf8");
			    HttpGet getRequest = new HttpGet(strURL);
			    
			    getRequest.addHeader("User-Agent", "EXTENSION-XML");
			    getRequest.addHeader("platform-type", "Smartphone");
			    getRequest.addHeader("device-number", EIPreferences.getPhoneNumber(c));
			    
				// Only one form of authentication is sent: a held cookie takes the place of the
				// Basic header.
				if (mCookie != null) {
					getRequest.addHeader("Cookie", mCookie);
				} else {
					
					String credentials = EILoginPage.mUsername + ":" + EILoginPage.mPassword;

					String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
					
					getRequest.addHeader("Authorization", "Basic " + auth);
				}
				
				if (mSchemeRegistry == null) {
					mSchemeRegistry = new SchemeRegistry();
					mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					mSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				}
				
				ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, mSchemeRegistry);
				
				HttpClient httpClient = new DefaultHttpClient(mgr, params);
				// Applies the caller's followRedirects choice to the params the client was built
				// with.
				HttpClientParams.setRedirecting(params, followRedirects);
				
				HttpContext localContext = new BasicHttpContext(); 
			    
			    HttpResponse response;
			    
				// A failure to execute yields a FAILURE result with a null stream, unlike the
				// outer catch, which returns null.
				try {
					response = httpClient.execute(getRequest, localContext);
					
				} catch (Exception e) {
					EILogger.logErrorMessage(CLASS, "sendSynchronousRequest", "Connection Failed");
					return new EIURLResult(null, EIURLResult.FAILURE);
				}
				
				if (intents.length == 1) {
    				
    				// Grab the final URL after any redirects
    				HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        		    HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        		    String currentUrl = currentHost.toURI() + currentReq.getURI();
        			
        		    // originalURL is the input before rewriting, so a relative input always
        		    // differs here and the url extra is always replaced with the full final URL.
        		    if (currentUrl.equals(originalURL) == false) {
	    				intents[0].removeExtra("com.valnofen.url");
        				intents[0].putExtra("com.valnofen.url", currentUrl);	
        		    }
    			}
				
				InputStream is = response.getEntity().getContent();
				
				// The entity stream can be read only once, so for verbose logging the body is
				// buffered into a string, logged, and rewrapped for the caller.
				if (EILogger.mLogLevel == EILogger.LOG_LEVEL_VERBOSE_DEBUG) {
					String xml = Stream2String(is);
					EILogger.logVerboseDebugMessage(CLASS, "sendSynchronousRequest", xml);
					is = new ByteArrayInputStream(xml.getBytes());
				}
				
				if (wantsXML == true) {
					
					Header responseHeader = response.getFirstHeader("content-type");
					// HttpClient matches header names without regard to case. A missing header or
					// one without "xml" fails the request, but the body is still returned for the
					// caller to inspect.
					if (responseHeader == null || responseHeader.getValue().contains("xml") == false) {
						EILogger.logErrorMessage(CLASS, "sendSynchronousRequest", "Invalid content-type: " + responseHeader);
						return new EIURLResult(is, EIURLResult.FAILURE);
					}
				}
				
				// Only store a session cookie if there isn't one already
				if (mCookie == null) {
					
					Header sessionCookie = response.getFirstHeader("set-cookie");
					
					if (sessionCookie != null) {
						
						mCookie = sessionCookie.getValue();
						saveSessionCookie(c);
						EILogger.logDebugMessage(CLASS, "sendSynchronousRequest", "set-cookie received");
					}
				}
				
				// Recording mode keeps only the first body seen for each key, using the same
				// spa_menu collapsing as playback. The body is buffered and rewrapped because
				// storing it consumes the stream.
				if (EILoginPage.mDataRecorder != null) {
					
					if (strURL.contains("spa_menu"))
						strURL = "spa_menu";
					
					if (EILoginPage.mDataRecorder.containsKey(strURL) == false) {
						
						String xml = Stream2String(is);
						EILoginPage.mDataRecorder.put(strURL, xml);
						is = new ByteArrayInputStream(xml.getBytes());
					}
				}
				
				return new EIURLResult(is, EIURLResult.SUCCESS);
			}
			
		} catch (Exception e) {
			EILogger.logErrorMessage(CLASS, "sendSynchronousRequest", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Served in playback mode when the recorded map has no entry for the requested URL.
	 */
	private static final String default_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><form><view><section type=\"contents\"><heading>Page not present.</heading></section></view></form>";
}
