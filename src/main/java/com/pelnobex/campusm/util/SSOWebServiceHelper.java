/*
 * Sends SSO web-service requests on background threads and reports each outcome through the
 * listener given to the constructor. Each public call builds a dom4j request document (or none,
 * for an AEK URL), looks up the service's details from the application, and passes them to one
 * private method. That method chooses the URL and HTTP method, forwards web-view cookies and reads
 * the reply. An HTML reply is handed back as a URL to load in a web view. An XML reply is either a
 * login step, which repeats the call, or a result unwrapped from Envelope and Body. Listener
 * callbacks run on the worker thread, not the caller's thread.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SSOWebServiceHelper {
	private SSOWebServiceListener listener=null;
	private Context activity=null;
	private cmApp app;
	/**
	 * Stays -1 until callSSORetrieveCalendar stores its scode; it is only read back through
	 * statusCodeFromCalendar() and never goes into a request.
	 */
	private int statusCodeFromCalendar=-1;
	public SSOWebServiceHelper(SSOWebServiceListener listener,Context act) {
		this.listener=listener;
		this.activity=act;
		// The application context must be a cmApp, or this cast throws ClassCastException.
		app=(cmApp)this.activity.getApplicationContext();
	}
	
	/**
	 * frmLogin is true only on the repeat made after a login GET, which stops the login branch
	 * from running again, so recursion goes at most one level deep.
	 */
	private void callSSOWebServiceName(String serviceName,HashMap<String,String> sDetail,Document dom4jpayload,boolean frmLogin){
		String url = "",payload;	
		boolean isLogin = false;
        HttpURLConnection request;
		
		
		// sDetail must not be null, because this lookup runs outside the try block. When
		// ssoRequiresGet is "Y" and this is not the repeat, a GET goes to the LOGIN service's URL
		// instead of this service; url stays "" if LOGIN has no serviceURL.
		if(sDetail.containsKey("ssoRequiresGet") && sDetail.get("ssoRequiresGet").equals("Y") && !frmLogin){
			isLogin = true;
			HashMap<String,String> loginDetail = app.getDetailsForService("LOGIN");
			if(loginDetail.containsKey("serviceURL"))
				url = loginDetail.get("serviceURL");
			
			request = HttpClientGenerator.getHttpURLConnection(url, "GET");
			CookieManager cookieManager = CookieManager.getInstance();
			Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
			// Cookies the WebView's CookieManager holds for this URL are forwarded, so the request
			// shares the web view's session.
			if(cookieManager.getCookie(url)!=null) request.setRequestProperty("Cookie", cookieManager.getCookie(url));

		}else{
			if(sDetail.containsKey("serviceURL"))
				url = sDetail.get("serviceURL");
			
			if(dom4jpayload!= null){
				payload = dom4jpayload.getRootElement().asXML(); // a header value holds one line: no XML declaration
				
				request = HttpClientGenerator.getHttpURLConnection(url, "POST");
				CookieManager cookieManager = CookieManager.getInstance();
				Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
	            if(cookieManager.getCookie(url)!=null) request.setRequestProperty("Cookie", cookieManager.getCookie(url));
				// The request XML travels in the "xmp" header, not in a body.
				request.addRequestProperty("xmp", payload);
			}else{
				// A null payload means an AEK call, so the URL comes from the aekUrl entry that
				// callSSOAEK put into sDetail, not from serviceURL.
				url = sDetail.get("aekUrl");
				
				request = HttpClientGenerator.getHttpURLConnection(url, "GET");
				CookieManager cookieManager = CookieManager.getInstance();
				Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
	            if(cookieManager.getCookie(url)!=null) request.setRequestProperty("Cookie", cookieManager.getCookie(url));
				
			}
			
			
		}
		// The listener learns the final URL before the reply is read, so it knows which page to
		// open if the reply turns out to be HTML.
		listener.setSSOURL(url);
		
        try {

        	InputStream is;

        	// getErrorStream() returns a stream only after a failed response, so on a fresh
        	// connection the helper opens it and follows redirects.
        	if(request.getErrorStream()==null){
        		is = HttpClientGenerator.openConnectionCheckRedirects(request); //open connection and get the response
        	}else{
        		is = request.getErrorStream();
        	}
        	
        	String rawData = NetworkHelper.convertStreamToString(is);
        	// A reply is accepted only if "html" starts within its first 15 characters or "<?xml"
        	// appears anywhere; e.g. "<!DOCTYPE html" has "html" at index 10. Null or any other
        	// text gives a generic error.
        	if(rawData == null || !((rawData.indexOf("html") >= 0 && rawData.indexOf("html") < 15) || rawData.indexOf("<?xml") != -1)){
        		listener.handelError(DataHelper.getDatabaseString("Unknow error"),DataHelper.getDatabaseString("Error"));
        		return;
        	}

			// HTML is tested first, so a reply with both an early "html" and an XML declaration
			// goes to the web view.
			if(rawData != null && rawData.indexOf("html") >= 0 && rawData.indexOf("html") < 15){
        		//Load the url
  				
				listener.ssoWebViewLoadURL(url);
        	}else if(rawData.indexOf("<?xml") != -1){
	        	HashMap<String,Object> serviceResults;
				// Cookies set by this reply are synced before the repeat call, which reads them
				// back from CookieManager.
				CookieSyncManager.getInstance().sync();
                if(isLogin){          
                	// The login GET has returned XML, so the original request is now sent to the
                	// service's own URL with frmLogin true.
                	callSSOWebServiceName(serviceName,sDetail,dom4jpayload,true);
        			
                } else{
                	SAXReader reader= new SAXReader();
                	reader.setMergeAdjacentText(true);
                	// Every external entity resolves to empty input, so a DTD referenced by the
                	// reply is never fetched.
                	reader.setEntityResolver(new EntityResolver() {
                		@Override
                		public InputSource resolveEntity(String publicId, String systemId) {
                			return new InputSource(new StringReader(""));
                		}
                	});
                	InputStream in =  new ByteArrayInputStream(rawData.getBytes(Charset.forName("UTF-8")));
                	/*Read from the data stream into a dom4j Document*/
					Document parsedDoc = reader.read(in);
					
					// The parsed tree comes back as nested maps keyed by element name; the
					// unwrapping below depends on that shape.
					serviceResults = ServiceConnect.parsedom4jXMLDoc(parsedDoc);
					
	    			// Envelope and Body are unwrapped only when present, so a plain XML reply
	    			// reaches the listener unchanged.
	    			if(serviceResults.containsKey("Envelope")){
	    				serviceResults = (HashMap<String,Object>) serviceResults.get("Envelope");
	    			}
	    			
	    			if(serviceResults.containsKey("Body")){
	    				serviceResults = (HashMap<String,Object>) serviceResults.get("Body");
	    			}
		    				// A Fault whose detail holds a returnStatus reports that status's
		    				// desc; any other Fault gets the generic message.
		    				if(serviceResults.get("Fault")!=null){
    					HashMap<String,Object> fault = (HashMap<String,Object>) serviceResults.get("Fault");
    					HashMap<String,Object> detail = (HashMap<String,Object>)fault.get("detail");
    					if(detail != null && detail.get("returnStatus") != null){
                    		HashMap<String,String> returnStatus = (HashMap<String,String>)detail.get("returnStatus");
                    		
                    		listener.handelError(returnStatus.get("desc"),DataHelper.getDatabaseString("Error"));
    					}else{
    						listener.handelError(DataHelper.getDatabaseString("Unknow error"),DataHelper.getDatabaseString("Error"));
    					}
    				}else{
	    				listener.finishedParsingData(serviceResults);
    				}
                
				}
        	}        
            
        } catch( Exception e ) {
            // Any exception, including parse errors and failed map casts, ends in the generic
            // error.
            e.printStackTrace();
            // handelError is guarded too, so an exception thrown by the listener does not escape
            // the worker thread.
            try {
                listener.handelError(DataHelper.getDatabaseString("Unknow error"),DataHelper.getDatabaseString("Error"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
		
	}
	
	
	/**
	 * Builds a directorySearch request in the campusm namespace with empty username and password,
	 * then sends it from a new thread.
	 */
	public void callSSOGetDirectoryList(final String aSearchTerm,final String serviceName)
	{
        new Thread(new Runnable() {
            public void run() {
      
		        Document document = DocumentHelper.createDocument();       
			    Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			    
			    QName qn = new QName("directorySearch",ns);
			    Element root = document.addElement(qn);
		        
			    NetworkHelper.createdom4jElementWithContent(root,"username","");
				NetworkHelper.createdom4jElementWithContent(root,"password","");
				// Limits the search to at most 50 results.
				NetworkHelper.createdom4jElementWithContent(root,"maxList","50");
			    NetworkHelper.createdom4jElementWithContent(root,"searchPerson",aSearchTerm);
			    
				HashMap<String,String> sDetail = app.getDetailsForService(serviceName);
				
				callSSOWebServiceName(serviceName,sDetail,document,false);
				
            }
		}).start();
	}
	
	
	/**
	 * Sends a calendarViews request with empty credentials on a new thread.
	 */
	public void callSSOGetCalendar(final String sName)
	{

        new Thread(new Runnable() {
            public void run() {
      
		        Document document = DocumentHelper.createDocument();       
			    Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			    
			    QName qn = new QName("calendarViews",ns);
			    Element root = document.addElement(qn);
		        
			    NetworkHelper.createdom4jElementWithContent(root,"username","");
				NetworkHelper.createdom4jElementWithContent(root,"password","");
				
			    HashMap<String,String> sDetail = app.getDetailsForService(sName);

				callSSOWebServiceName(sName,sDetail,document,false);
			    
            }
		}).start();
	}
	
	public void callSSORetrieveCalendar(final String sName,final String callType,final String startDate,final String endDate,int scode)
	{
		// Set on the calling thread before the worker starts, so statusCodeFromCalendar() returns
		// this value immediately.
		statusCodeFromCalendar=scode;
        new Thread(new Runnable() {
            public void run() {
      
		        Document document = DocumentHelper.createDocument();       
			    Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			    
			    QName qn = new QName("retrieveCalendar",ns);
			    Element root = document.addElement(qn);
		        
			    NetworkHelper.createdom4jElementWithContent(root,"username","");
				NetworkHelper.createdom4jElementWithContent(root,"password","");
				NetworkHelper.createdom4jElementWithContent(root,"calType",callType);
				NetworkHelper.createdom4jElementWithContent(root,"start",startDate);
				NetworkHelper.createdom4jElementWithContent(root,"end",endDate);
			    
			    HashMap<String,String> sDetail = app.getDetailsForService(sName);
				
				callSSOWebServiceName(sName,sDetail,document,false);
			    
            }
		}).start();
	}
	
	/**
	 * Passes no payload, which makes the private method send a GET to url.
	 */
	public void callSSOAEK(final String url,final String sName)
	{
        new Thread(new Runnable() {
            public void run() {
      
    			HashMap<String,String> sDetail = app.getDetailsForService(sName);
    			
			    // The URL is stored in the map returned for sName under aekUrl, where the private
			    // method reads it.
			    if(sDetail != null) sDetail.put("aekUrl", url);
			    
			    callSSOWebServiceName(sName,sDetail,null,false);
			    
            }
		}).start();
	}
	
	/**
	 * Returns the scode from the latest callSSORetrieveCalendar call, or -1 if there has been
	 * none.
	 */
	public int statusCodeFromCalendar(){
		return statusCodeFromCalendar;
	}
	
	
}
