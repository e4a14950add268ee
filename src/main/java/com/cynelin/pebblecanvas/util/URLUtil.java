package com.cynelin.pebblecanvas.util;

import com.cynelin.pebblecanvas.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A simplified class to fetch streams from URLs.
 *
 */
public class URLUtil  {

	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String GZIP_DEFLATE = "gzip,deflate";
	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int URL_TIMEOUT = 10000; // 10 seconds in millis

	private static final int HTTP_OK = 200;
	public static final int HTTP_REDIR = 302;
	public static final int HTTP_MOVED_PERM = 301;
	private static final int TOTAL_FAIL = -1;
	
	private static final String logTag = URLUtil.class.getSimpleName();
	private static final String GZIP = "gzip";

	private static final int DEFAULT_ATTEMPTS = 2;
	private static final String DEFLATE = "deflate";
	private static boolean doneDisableReuse = false;


	private static void disableConnectionReuseIfNecessary() {
		if (!doneDisableReuse) {
			// The flag is set first so the SDK check runs once per process.
			doneDisableReuse = true;
			// Disable HTTP keep-alive on pre-froyo devices
			if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO) {
				App.log(logTag, "setting http.keepAlive = false (pre-froyo)");
				System.setProperty("http.keepAlive", "false");
			}


		}

	}

	/**
	 * 	Get a stream from a URL.  Supports retry, timeout, stream decoding etc
	 * @param params an instance of URLParams with urlString set, all other params will be set by the call
	 */
	public static void getUrlStream(URLParams params) throws IOException, SecurityException {
		disableConnectionReuseIfNecessary() ;
		getUrlStreamCore(params) ;
	}


	/**
	 *  See {@link #getUrlStream(URLParams)} for details
	 * @throws IOException
	 * @throws SecurityException
	 */
	private static void getUrlStreamCore(URLParams params) throws IOException, SecurityException {
		App.log(logTag, "getUrlStreamCore " + params.urlString);
		URL url = new URL(params.urlString);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestProperty(ACCEPT_ENCODING, GZIP_DEFLATE);
			
		urlConnection.setConnectTimeout(URL_TIMEOUT);
		urlConnection.setReadTimeout(URL_TIMEOUT);

		// Reading a header field opens the connection, so the encoding header and timeouts must
		// already be set above; later changes would have no effect.
		String encoding = urlConnection.getContentEncoding();
		int resp;

	    resp = urlConnection.getResponseCode();

	    // getResponseCode returns -1 when the reply is not valid HTTP. Each retry uses one
	    // attempt, so the default of 2 allows exactly one retry.
	    if (resp == TOTAL_FAIL) {
	    	if (params.attempts > 1) {
				App.log(logTag, "RETRY URL.." + params.urlString + " (resp = "+resp+" encoding = "+encoding+" message = "+urlConnection.getResponseMessage()+")");
				params.attempts--; 
				urlConnection.disconnect();
	    		getUrlStreamCore(params) ;
		    	return;
	    	} else {
	    		App.log(logTag, "Would have retried if any were left");
	    	}
	    }
    	App.log(logTag, "url size: "+urlConnection.getContentLength()+" / encoding: "+encoding+" / resp code: "+resp);
	    if ( encoding != null && encoding.equals( GZIP ) ) {
	        // For status codes of 400 and above, getInputStream throws IOException, so a false ok
	        // is normally seen only for other non-200 codes such as redirects.
	        params.stream = new GZIPInputStream( urlConnection.getInputStream() );
	    } else if ( encoding != null && encoding.equals( DEFLATE ) ) {
	        // Confusingly, deflate encoding uses the inflater
	    	params.stream = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
	    } else {
	    	params.stream = urlConnection.getInputStream() ;
	    }
	    
	    params.conn = urlConnection;
	    params.resp_code = resp;
	    // Only 200 counts as success; a 301 or 302 leaves ok false, with conn and resp_code still
	    // set.
	    if (resp == HTTP_OK) {
	    	params.ok = true;
	    } else {
	    	params.ok = false;
	    }
	    if (params.ok) {
	    	App.log(logTag, "URL success: "+resp+": "+ urlConnection.getResponseMessage());
	    } else {
	    	App.log(logTag, "URL fail: "+resp+": "+ urlConnection.getResponseMessage());
	    }
	}

	/**
	 * 	Placeholder for all the parameters as well as results from a {@link #getUrlStream(URLParams)} call
	 *
	 */
	public static class URLParams {

		public InputStream stream ;	/** - after successful return from getUrlStream will contain the stream */
		public String urlString ;   /** - the URL to fetch set this after construction */
		
		/**
		 * Retries decrement this in place, so a reused URLParams starts with fewer attempts.
		 */
		int attempts = DEFAULT_ATTEMPTS ;   // how many times to attempt a fetch
		/** results from call to getUrlStream */
		public HttpURLConnection conn; 
		public int resp_code ;
		public boolean ok ;					/** - true if successful, otherwise false. If false see the other fields for details */
	}





}
