package com.pelnobex.campusm.util;

import android.os.Environment;

import com.pelnobex.campusm.cmApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This class is utility class holding  some methods needed 
 * when upgrading from old versions of the app
 * 
 *
 */
public class LegacyHelper {


	/**
	 * Function reads through serialised xml, using java DOM (org.w3c.dom) used for older 
	 * installations
	 * 
	 * @param resultElement
	 * @param dataStruct
	 * @param frmArray
	 */
	public static void exploreSerialisedXML(Node resultElement, Object dataStruct, Boolean frmArray) {
		Node child;
		Object childStruct;
		for (int i=0; i<resultElement.getChildNodes().getLength(); i++) {
			child = resultElement.getChildNodes().item(i);
			if (child.getChildNodes().getLength()>0 && child.getChildNodes().item(0).getNodeType()==Node.ELEMENT_NODE) {
				//need to check if first two child nodes are different
				boolean isRepeated = false;
				if (child.getChildNodes().getLength()>1) {
					String itemname1=child.getChildNodes().item(0).getNodeName();
					if (child.getChildNodes().item(0).hasAttributes()) {
						for (int j=0; j<child.getChildNodes().item(0).getAttributes().getLength(); j++) {
							Node attrib = child.getChildNodes().item(0).getAttributes().item(j);
							if (attrib.getNodeName().equals("keyname")) {
								itemname1=attrib.getNodeValue();
								break;
							}
						}					
					}
					String itemname2=child.getChildNodes().item(1).getNodeName();
					if (child.getChildNodes().item(1).hasAttributes()) {
						for (int j=0; j<child.getChildNodes().item(1).getAttributes().getLength(); j++) {
							Node attrib = child.getChildNodes().item(1).getAttributes().item(j);
							if (attrib.getNodeName().equals("keyname")) {
								itemname2=attrib.getNodeValue();
								break;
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
					String itemname = child.getNodeName();
					if (child.hasAttributes()) {
						for (int j=0; j<child.getAttributes().getLength(); j++) {
							Node attrib = child.getAttributes().item(j);
							if (attrib.getNodeName().equals("keyname")) {
								itemname=attrib.getNodeValue();
							}
						}					
					}
					((HashMap<String, Object>) dataStruct).put(itemname, childStruct);		
					exploreSerialisedXML(child, childStruct, false);
				}
				else {
					((ArrayList<Object>)dataStruct).add(childStruct);
					exploreSerialisedXML(child, childStruct, true);
				}
			}
			else {
				String itemValue = "";
				if (child.getChildNodes().getLength()>0) {
					if (child.getChildNodes().item(0).getNodeValue() != null) {
						itemValue = child.getChildNodes().item(0).getNodeValue();
					}
				}
				if (dataStruct instanceof HashMap<?,?>) {

					String itemName = child.getNodeName();
					if (child.hasAttributes()) {
						for (int j=0; j<child.getAttributes().getLength(); j++) {
							Node attrib = child.getAttributes().item(j);
							if (attrib.getNodeName().equals("keyname")) {
								itemName=attrib.getNodeValue();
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
	
	/**
	 * loads in a serialised hashmap from an older version, saves it again and deletes the old file
	 * 
	 * @param app
	 * @param name
	 * @param encrypt
	 * @return
	 */
	//LEGACY FUNCTION
	public static HashMap<String, Object> UPGRADE_loadHashMapState(cmApp app, String name, boolean encrypt) {
		HashMap<String, Object> outHashMap = null;
    	try {
    		String outFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + app.defaults.getProperty("packageName") + File.separator + name + ".bin";    		
    		InputStream is = new BufferedInputStream(new FileInputStream(outFile), 4096);
    		String xml; 
			if (encrypt) {
				xml = SimpleCrypto.decrypt("LEGACY_KEY_PLACEHOLDER", NetworkHelper.convertStreamToString(is));
			}
			else {
				xml = NetworkHelper.convertStreamToString(is);
			}
    		SAXReader reader = new SAXReader();
    		reader.setMergeAdjacentText(true);
    		Document parsedDoc = reader.read(new StringReader(xml));
    		HashMap<String, Object> rootItem = new HashMap<String, Object>();
    		NetworkHelper.dom4jExploreSerialisedXML(parsedDoc.getRootElement(),rootItem,false);
    		outHashMap = (HashMap<String, Object>) rootItem.get(name);
    		if (outHashMap==null) {
    			//incase this is first element
    			if (rootItem.size()>0)
    				outHashMap=rootItem;
    		}
			app.saveHashMapState(outHashMap, name, encrypt);
    		File hashfile = new File(outFile);
			hashfile.delete();
    	}
		catch (Exception e){
			e.printStackTrace();
		}
    	return outHashMap;
	}


	/**
	 * gets ArrayList for legacy installations that were serialised into a string
	 * 
	 * @param name
	 * @param alString
	 * @return
	 */
	//LEGACY FUNCTION
	public static ArrayList<Object> LEGACY_loadArrayListState(String name, String alString) {
		ArrayList<Object> outArray = null;
		try {
			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			org.w3c.dom.Document doc;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse (new InputSource(new StringReader(alString)));


			HashMap<String, Object> rootItem = new HashMap<String, Object>();
			// now gather everything up
			exploreSerialisedXML(doc,rootItem,false);
			if (rootItem.get(name) instanceof ArrayList<?>) {
				outArray = (ArrayList<Object>)rootItem.get(name);
			}
			else {
				outArray=new ArrayList<Object>();
				outArray.add(((HashMap<String,Object>)rootItem.get(name)).get("HashMap"));
	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return outArray;
	}

	/**
	 * retrieves information from older installs, saves it again and deletes the old file
	 * 
	 * @param app
	 * @param name
	 * @param encrypt
	 * @return
	 */
	//LEGACY FUNCTIONS
	public static ArrayList<Object> UPGRADE_loadArrayListState(cmApp app, String name, Boolean encrypt) {
		ArrayList<Object> outArray = null;
		String alString = null;
		//if ArrayList is encrypted we need to decrypt it
    	try {
    		//find the file
    		String outFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + app.defaults.getProperty("packageName") + File.separator + name + ".bin";
    		InputStream is = new BufferedInputStream(new FileInputStream(outFile), 4096);
    		if (encrypt) {
    			alString = SimpleCrypto.decrypt("LEGACY_KEY_PLACEHOLDER", NetworkHelper.convertStreamToString(is));
    		} 
    		else {
    			alString = NetworkHelper.convertStreamToString(is);
    		}
    		SAXReader reader = new SAXReader();
    		reader.setMergeAdjacentText(true);
    		Document parsedDoc;
			parsedDoc = reader.read(new StringReader(alString));
			HashMap<String, Object> rootItem = new HashMap<String, Object>();
    		NetworkHelper.dom4jExploreSerialisedXML(parsedDoc.getRootElement(),rootItem,false);
    		// this get(name) might fork if there is a single HashMap at this level but it shouldn't!
    		if (rootItem.get(name) instanceof ArrayList<?>) {
    			outArray = (ArrayList<Object>)rootItem.get(name);
    		}
    		else {
    			outArray = new ArrayList<Object>();
    			try {
    				if (((HashMap<String, Object>)rootItem.get(name)).containsKey("ArrayItem")) {
    					outArray.add(((HashMap<String,Object>)rootItem.get(name)).get("ArrayItem"));
    				}
    				else {
    					if (((HashMap<String, Object>)rootItem.get(name)).containsKey("HashMap"))
    						outArray.add(((HashMap<String,Object>)rootItem.get(name)).get("HashMap"));
    				}
    			}
    			catch (Exception e){
    				// skip saving and fall back to the legacy parser below
    				throw e;
    			}
    		}
    		app.saveArrayListState(outArray, name, encrypt);
    		File arrayfile = new File(outFile);
			arrayfile.delete();
    		return outArray;
    	}
    	catch (Exception e) {
    	}
    	if (alString != null && !alString.equals("")) {
    		outArray = LEGACY_loadArrayListState(name, alString);    		
    	}
		return outArray;
	}

}
