/*
 * Callbacks for SSO requests: parsed results, errors, the request URL, and HTML pages to load in a
 * web view.
 */
package com.pelnobex.campusm.util;

import java.util.HashMap;

public interface SSOWebServiceListener {
	void finishedParsingData(HashMap<String,Object> serviceResults);
	void handelError( final String errorMSG,final String header);
	void finishedWebPageAuthorising();
	public void ssoWebViewLoadURL(String url);
	public void setSSOURL(String url);
}
