/*
 * Pairs a response body stream with a SUCCESS or FAILURE code; the stream may be null, as after a
 * failed connection.
 */
package com.valnofen.android;

import java.io.InputStream;

public class EIURLResult {
	
	public final static int SUCCESS = 0;
	public final static int FAILURE = 1;
	
	private InputStream stream;
	private int result;
	
	protected EIURLResult(InputStream is, int resultCode) {
		stream = is;
		result = resultCode;
	}
	
	public int getResultCode() {
		return result;
	}
	
	public InputStream getInputStream() {
		return stream;
	}
}
