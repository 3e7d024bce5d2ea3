/*
 * Downloads an XML app list and walks it with a pull parser, building AppInfo entries into the
 * shared static MainActivity.apps list. An apps start tag replaces that list, and an app start tag
 * begins an entry that image, name and url tags fill; the image text is fetched as a bitmap by
 * downloadBitmap. An app end tag appends the entry, and the apps end tag stops the loop.
 */
package com.cydanor.myphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.conn.HttpHostConnectException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AppXmlParser {
	private  XmlPullParserFactory parserFactory;
	private  XmlPullParser parser;
	private  AppInfo currentApp;
	private String tagName,appsTag,appTag,imageTag,nameTag,urlTag;
	private URL url;
	private URLConnection connection;
	private InputStreamReader reader;
	private int eventType;
	/**
	 * Set at the apps end tag so the loop stops before anything after the list is read.
	 */
	private boolean finished=false;

	/**
	 * Downloads the app list XML from the given URL and fills MainActivity.apps with its entries.
	 * @param xmlUrl
	 * @throws HttpHostConnectException 
	 */
	public final void parseXmlData(String xmlUrl) throws HttpHostConnectException{
		try{
			appsTag = "apps";
			appTag = "app";
			imageTag = "image";
			nameTag = "name";
			urlTag = "url";

			Log.i("Parsing:","Connecting to website");
			
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true); 
			parser = parserFactory.newPullParser();
			url = new URL(xmlUrl);
			connection = url.openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			reader = new InputStreamReader(connection.getInputStream());
			parser.setInput(reader);	
			Log.i("Parsing:","start parsing");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT&&!finished) {
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					
					break;				
				case XmlPullParser.START_TAG:
					try{
						tagName = parser.getName();
						if (tagName.equalsIgnoreCase(appsTag)){
							MainActivity.apps = Collections.synchronizedList(new ArrayList<AppInfo>());							
						}else if (tagName.equalsIgnoreCase(appTag)) {
							currentApp = new AppInfo();
						}if (tagName.equalsIgnoreCase(imageTag)){
							currentApp.setImage(downloadBitmap(parser.nextText()));
						}if (tagName.equalsIgnoreCase(nameTag)){
							currentApp.setAppName(parser.nextText());
						}if (tagName.equalsIgnoreCase(urlTag)){
							currentApp.setAppUrl(parser.nextText());
						}
					}catch(Exception e){
						// Repeats the dispatch with a null image; if currentApp is still null,
						// these calls throw again and the outer catch ends the whole parse.
						if (tagName.equalsIgnoreCase(appsTag)){
							MainActivity.apps = Collections.synchronizedList(new ArrayList<AppInfo>());							
						}else if (tagName.equalsIgnoreCase(appTag)) {
							currentApp = new AppInfo();
						}if (tagName.equalsIgnoreCase(imageTag)){
							currentApp.setImage(null);
						}if (tagName.equalsIgnoreCase(nameTag)){
							currentApp.setAppName(parser.nextText());
						}if (tagName.equalsIgnoreCase(urlTag)){
							currentApp.setAppUrl(parser.nextText());
						}
						Log.e("Exception in parsing data", e.getMessage());
					}
					break;
				case XmlPullParser.END_TAG:
					// keep the previous tag name when the end tag has none
					if (parser.getName() != null) {
						tagName = parser.getName();
					}
					// check if name of tag is equal to data tag

					
					if (tagName.equalsIgnoreCase(appTag)) {
						MainActivity.apps.add(currentApp);
						// Clearing the entry makes a stray field tag fail instead of overwriting
						// the entry already added.
						currentApp = null;
						Log.i("Parsing:",MainActivity.apps.size()+"");
					}
					if (tagName.equalsIgnoreCase(appsTag)){
						finished = true;
					}	
				    
					break;
				default:
					break;
				}
				// nextText leaves the parser on the field's end tag, so this next() steps past it
				// and the END_TAG case never sees the image, name or url end tags read that way.
				eventType = parser.next();	
			}			
			Log.i("Parsing:","end parsing");
			Log.i("List size:",MainActivity.apps.size()+"");
		}catch(Exception e){
			Log.i("Parsing:","exception in parsing");
			Log.e("in XMLDataParse", e.getMessage());
		}finally{
			try{
				if (reader != null) reader.close();
			}catch(IOException e){}
		}
	}
	
	private static Bitmap downloadBitmap(String url) {
		Bitmap bm = null;
		try {
			// The cast throws ClassCastException for a non-HTTP URL; that is not an IOException,
			// so it reaches the parse loop's catch, which stores a null image.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		  e.printStackTrace();
		}
		return bm;
	}
}
