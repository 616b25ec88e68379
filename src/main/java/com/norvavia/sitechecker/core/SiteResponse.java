/*
 * Holds the outcome of one site check: the HTTP status code, the response body as the message, the
 * checked URL and the elapsed time, all set once by the constructor.
 */
package com.norvavia.sitechecker.core;

public class SiteResponse {
	private int statusCode;
	private String message;
	private String url;
	private long _timeTaken;
	
	public String getMessage() {
		return message;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public SiteResponse(int status, String msg, String url, long timeTaken) {
		this.statusCode = status;
		this.message = msg;
		this.url = url;
		this._timeTaken = timeTaken; 
	}
	
	public long getTimeTaken() {
		return _timeTaken;
	}
	
	public String getUrl() {
		return this.url;
	}
}
