package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.pelnobex.campusm.object.DownloadFileTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class NetworkHelper {

	/**
	 * Indicates whether there is an active Network connection
	 * 
	 * @return true if connected
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			if (network != null)
				return network.isAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Function converts an InputStream into a String
	 * @param is
	 * @return String
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		String out = "";
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			}
			finally {
				is.close();
			}
			out=writer.toString();
		} 
		return out;
	}




	/**
	 * Add element with name/content to passed in dom4j object
	 *
	 * @param parent
	 * @param name
	 * @param content
	 */
	public static void createdom4jElementWithContent(Element parent, String name, String content) {
		Element e = parent.addElement(name);
		if (content!=null) {
			e.addText(content);
		}
		else {
			e.addText("");
		}
	}

	/**
	 * Add element with name/content and a keyname attribute to passed in dom4j object
	 *
	 * @param parent
	 * @param name
	 * @param keyname
	 * @param content
	 */
	public static void createdom4jElementWithContentAndAttribute(Element parent, String name, String keyname, String content) {
		Element e = parent.addElement(name).addAttribute("keyname", keyname); 
		if (content!=null) {
			e.addText(content);
		}
		else {
			e.addText("");
		}
	}

	/**
	 * Function reads through serialised xml, using dom4j
	 * 
	 * @param resultElement
	 * @param dataStruct
	 * @param frmArray
	 */
	public static void dom4jExploreSerialisedXML(Element resultElement, Object dataStruct, Boolean frmArray) {
		Element child;
		Object childStruct;
		for (int i=0; i<resultElement.nodeCount(); i++) {
			if (resultElement.node(i).getNodeType() == Node.ELEMENT_NODE) {
				child = (Element)resultElement.node(i);
				if (child.nodeCount()>0 && child.node(0).getNodeType()==Node.ELEMENT_NODE) {
					//need to check if first two child nodes are different
					boolean isRepeated = false;
					Element first = (Element)child.node(0);
					String firstName = first.getName();
					if (first.attribute("keyname")==null && (firstName.equals("ArrayItem") || firstName.equals("ArrayList") || firstName.equals("HashMap"))) {
						isRepeated = true;
					}
					else if (child.nodeCount()>1) {
						String itemname1=child.node(0).getName();
						Element node0 = (Element)child.node(0);
						if (node0.attributeCount()>0) {
							for (int j=0; j<node0.attributes().size(); j++) {
								Attribute attrib = (Attribute) node0.attributes().get(j);
								if (attrib.getName().equals("keyname")) {
									itemname1=attrib.getValue();
								}
							}					
						}
						String itemname2=child.node(1).getName();
						Element node1 = (Element)child.node(1);
						if (node1.attributeCount()>0) {
							for (int j=0; j<node1.attributes().size(); j++) {
								Attribute attrib = (Attribute) node1.attributes().get(j);
								if (attrib.getName().equals("keyname")) {
									itemname2=attrib.getValue();
								}
							}					
						}
						if (itemname1.equals(itemname2)) {
							isRepeated = true;
						}
					}
					if (isRepeated) {				
						childStruct = new ArrayList<Object> ();
					}
					else {
						childStruct = new HashMap<String, Object> ();
					}
	
					if (dataStruct instanceof HashMap<?,?>) {
						String itemname = child.getName();
						if (child.attributeCount()>0) {
							for (int j=0; j<child.attributes().size(); j++) {
								Attribute attrib = (Attribute) child.attributes().get(j);
								if (attrib.getName().equals("keyname")) {
									itemname=attrib.getValue();
								}
							}					
						}
						((HashMap<String, Object>) dataStruct).put(itemname, childStruct);		
						dom4jExploreSerialisedXML(child, childStruct, false);
					}
					else {
						((ArrayList<Object>)dataStruct).add(childStruct);
						dom4jExploreSerialisedXML(child, childStruct, true);
					}
				}
				else {
					String itemValue = "";
					if (child.nodeCount()>0) {
						if (child.node(0).getText() != null) {
							itemValue = child.node(0).getText();
						}
					}
					if (dataStruct instanceof HashMap<?,?>) {
	
						String itemName = child.getName();
						if (child.attributeCount()>0) {
							for (int j=0; j<child.attributes().size(); j++) {
								Attribute attrib = (Attribute) child.attributes().get(j);
								if (attrib.getName().equals("keyname")) {
									itemName=attrib.getValue();
								}
							}					
						}
						((HashMap<String, Object>)dataStruct).put(itemName, itemValue);		
					}
					else {
						((ArrayList<Object>)dataStruct).add(itemValue);
					}
				}
			}
		}
	
	}

	/**
	 * Function creates dom4j object structure from HashMap/ArrayList structure. If inner 
	 * elements are arraylist or hashmap they will be created within dom4j xml structure
	 * @param hash
	 * @param e
	 */
	public static void serialiseD4HashMap(HashMap<String, Object> hash, Element e) {
		//iterate through the HashMap
		Set<String> st = hash.keySet();
		Iterator<String> itr = st.iterator();
		while (itr.hasNext()) {
			Element ne;
			String key= itr.next();
			//if current hashmap value is an ArrayList or HashMap we add the key seperately
			   if (hash.get(key) instanceof ArrayList) {
				   ne=e.addElement(key);
				   serialiseD4ArrayList((ArrayList)hash.get(key),ne);
			   }
			   else if (hash.get(key) instanceof HashMap) {
				   ne=e.addElement(key).addAttribute("keyname",key);
				   serialiseD4HashMap((HashMap<String, Object>)hash.get(key),ne);
			   }
			   else if (hash.get(key) instanceof String){
				   createdom4jElementWithContentAndAttribute(e, "HashItem", key, (String)hash.get(key));
			   }
		}
		return;
	}
	
	/**
	 * Function creates dom4j object structure from ArrayList structure, If inner elements are arraylist or hashmap
	 * they will be created within xml structure
	 * @param array
	 * @param e
	 */
	public static void serialiseD4ArrayList(ArrayList<Object> array, Element e) {
		Element ne;
		for (int i=0; i<array.size(); i++) {
			//if current ArrayList value is an ArrayList or HashMap we add the key seperately
			if (array.get(i) instanceof ArrayList) {
				ne = e.addElement("ArrayList");
				serialiseD4ArrayList((ArrayList)array.get(i),ne);
			}
			else if (array.get(i) instanceof HashMap) {
				ne = e.addElement("HashMap");				
				serialiseD4HashMap((HashMap<String, Object>)array.get(i),ne);
			}
			else if (array.get(i) instanceof String) {
				createdom4jElementWithContent(e, "ArrayItem", (String)array.get(i));
			}
		}
		return;
	}
	
	/**
	 * Function downloads file based on url parameter using the DownloadFileTask, passing
	 * on any cookies set for the url
	 * @param url
	 * @param activity
	 */
	public static void downloadAndOpenFileWithURL(String url, Activity activity) {

		//check the url is not null
		if (url != null) {
			//need to get any cookies that have been set recently as e.g. may be logged in
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			if (cookies != null && cookies.equals(""))
				cookies = null;
			//then create a task for downloading the file and execute
			DownloadFileTask task = new DownloadFileTask(activity);
			task.setCookies(cookies);
			task.execute(url);		   

		}

	}
	
	/** True when both URLs have the same scheme, host and port. */
	public static boolean isSameHost(String pageUrl, String homeUrl) {
		if (pageUrl == null || homeUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri home = Uri.parse(homeUrl);
		return home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost())
				&& home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme())
				&& home.getPort() == page.getPort();
	}

	/**
	 * Function checks the url parameter to see if it represents a file that we should
	 * download (one of the following extensions)
	 * @param url
	 * @return boolean to indicate file to download
	 */
	public static boolean isFileToDownload(String url) {

		boolean isFile = false;


		//check the url is not null
		if (url != null) {
			//create array of file extensions need to check
			String[] extensions = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv"};
			//we then need to loop through the extensions checking the extension
			for (String ext : extensions ) {
				//quick check of url starting with "http" and carrying on
				if (url.startsWith("http") && url.endsWith("."+ext)) {
					isFile = true;
					//get out of this loop
					break;
				}
			}
		}

		return isFile;
	}
}
