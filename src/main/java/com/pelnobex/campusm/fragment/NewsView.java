/*
 * Shows the items of one subscribed feed, chosen by the "feedindex" argument into `app.feeds`.
 * Items come from the local feed cache in `app.dh` when it is fresh enough. Otherwise, when
 * online, the RSS is downloaded, its item elements are parsed and stored in place of the cached
 * rows, and the list is reloaded from the cache on the main thread. Pull-to-refresh runs the same
 * download through RefreshTask; the shared `isLoading` flag stops a pull while another load is
 * running. Tapping an item opens its link as a downloaded file or in screen 17.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class NewsView extends Fragment {
	
	private cmApp app;
	private DateFormat formatter;
    private View v;
    private ListView listView;
    private Handler handler;
    
    /**
     * Backs the adapter; it is replaced wholesale from cache rows on every reload.
     */
    private ArrayList<Object> feeditems = new ArrayList<Object>();
    private String feedcode, feedurl=null, feedTitle="";
    private NewsFeedAdapter listAdapter;
	private ProgressBar pbLoading;
    /**
     * True only until the first load ends. Pulls clear it because the pull-to-refresh bar shows
     * its own progress, so the centre spinner stays hidden.
     */
    private boolean showProgressBarOnRefresh = true;
    /**
     * Set before background work starts and cleared on the main thread when it ends.
     */
    boolean isLoading = false;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		v = inflater.inflate(R.layout.fragment_news_view,null);
		
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
        app = (cmApp)getActivity().getApplication();
    	handler = new Handler();
    	// The adapter constructor also assigns `formatter`.
    	listAdapter = new NewsFeedAdapter(getActivity(),R.layout.listitem_newsfeed,getActivity(),feeditems);
        listView = (ListView)v.findViewById(R.id.list);
        listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listlistener);
		
		if (getArguments() != null) {
		   feedTitle = getArguments().getString("title");
		}

		((FragmentHolder)getActivity()).addRefreshableViewToRefresher(listView, 
				new PullToRefreshAttacher.OnRefreshListener() 
				{
					@Override
					public void onRefreshStarted(View view) 
					{
						// Ignores a pull (and ends it at once) while the first load or a RefreshTask is running.
						if(isLoading == false)
						{
							showProgressBarOnRefresh = false;
							pbLoading.setVisibility(View.GONE);
							new RefreshTask().execute();
						}
						else
						{
							((FragmentHolder)getActivity()).setPullToRefreshComplete();
						}
					}            
				});

        // Position in `app.feeds` of the feed to show; the feed's code keys the cache and its url
        // is what gets downloaded.
        int pos = getArguments().getInt("feedindex");
        HashMap<String, Object> feed = (HashMap<String, Object>)app.feeds.get(pos);
        feedcode = (String)feed.get("code");
        feedurl = (String)feed.get("url");
        
        ArrayList<Object> items = app.dh.getFeedCacheItems(feedcode);
        
        // Freshness is judged from the first cached row's "lastupdated" seconds, written at insert
        // time. For example, "1000" with `startupTime` 1200 while online triggers a download;
        // otherwise the cached rows are shown as they are.
        if(items.size()>0){
			String lud = (String)((HashMap<String, Object>)items.get(0)).get("lastupdated");
			long secs = Long.parseLong(lud);
        	if(secs<app.startupTime && NetworkHelper.isNetworkConnected(getActivity())){
        		loadFeed(feedurl);
        	}else{
        		feeditems.clear();
    			for(int i=0; i<items.size(); i++){
    				feeditems.add(items.get(i));
    			}
        		listAdapter.notifyDataSetChanged();
        	}
        }else{
        	// No cache and offline leaves the list empty.
        	if (NetworkHelper.isNetworkConnected(getActivity())) {
        		loadFeed(feedurl);
        	}
        }
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "News: " + feedTitle);
        return v;
	}
    
    @Override
	public void onResume() {
		super.onResume();

		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(feedTitle);
	}
	
	/**
	 * Ends any running pull indicator and detaches `listView` from the activity's refresher.
	 */
	public void onDestroy() {
		super.onDestroy();
		((FragmentHolder) getActivity()).setPullToRefreshComplete();
		((FragmentHolder)getActivity()).removeRefreshableViewFromRefresher(listView);
	}
    
	/**
	 * The spinner show and the final hide are both posted to the main thread; the finally block
	 * clears `isLoading` even when the download throws. `isLoading` is set before `start()`, so a
	 * pull that arrives before the thread runs is already refused.
	 */
	public void loadFeed(final String feedurl) 
	{
		Runnable loadRunnable = new Runnable() 
		{
			public void run() 
			{
				try 
				{
					handler.post(new Runnable() 
					{
						public void run() 
						{
							if(showProgressBarOnRefresh)
							{
								pbLoading.setVisibility(View.VISIBLE);
							}
						}
					});
               
					doDownloadAndParse(feedurl);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				} 
				finally 
				{
					handler.post(new Runnable() 
					{
						public void run() 
						{
							if(showProgressBarOnRefresh)
							{
								pbLoading.setVisibility(View.GONE);
								// After the first load completes, later loads no longer show the
								// centre spinner.
								showProgressBarOnRefresh = false;
							}
							isLoading = false;
						}
					});
				}
			}
		};

		Thread thread = new Thread(null, loadRunnable, "downloadRSSBackground"); 
		isLoading = true;
		thread.start();
	}
	
	/**
	 * Pull-to-refresh download; `doDownloadAndParse` posts the cache reload itself, and
	 * `onPostExecute` ends the pull indicator.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			if(showProgressBarOnRefresh)
				pbLoading.setVisibility(View.VISIBLE);
			}

		@Override
		protected Integer doInBackground(Void... params) {
			doDownloadAndParse(feedurl);
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// UI calls are guarded so `isLoading` is still cleared if they throw.
			try
			{
				((FragmentHolder)getActivity()).setPullToRefreshComplete();
				listAdapter.notifyDataSetChanged();
				pbLoading.setVisibility(View.GONE);
				showProgressBarOnRefresh = false;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			isLoading = false;
			super.onPostExecute(result);
		}
		    	 
	}
	
	/**
	 * Cached rows for `feedcode` are deleted only after the connection opens. A failed connect
	 * therefore keeps the old rows, but an error during parsing leaves only the rows inserted so
	 * far.
	 */
	public void doDownloadAndParse(String url) {
		HttpURLConnection c = null;
		InputStream in = null;
		try{
			
			c = HttpClientGenerator.getHttpURLConnection(url,"GET");
			
	        // execute the request and get the response
	        in = HttpClientGenerator.openConnectionCheckRedirects(c);

            //delete old items
            app.dh.removeFeedCode(feedcode);
            
	        try {
				Reader isr = new InputStreamReader(in);
				InputSource is = new InputSource();
				is.setCharacterStream(isr);
				 
				final SAXReader saxParser = new SAXReader();
				saxParser.setMergeAdjacentText(true);
				// external entities in the feed are never fetched
				saxParser.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				Document parsedDoc = saxParser.read(is);
				// Selects elements whose qualified name is "item" at any depth of the document.
				String xPath = "//*[name()='item']";
				
				List<Element> mNodes = (List) parsedDoc.selectNodes(xPath);
				int index = 0;
				for(Element e : mNodes){
					HashMap<String,String> content = new HashMap<String, String>();
					
					// Only direct child elements are read, keyed by name; when a name repeats, the
					// last one wins.
					for (int i = 0; i < e.nodeCount(); i++) {
						if (e.node(i).getNodeType() == Node.ELEMENT_NODE) {
							Element ie = (Element)e.node(i);
							if (ie.getName()!=null && !ie.getName().equals("")){
								content.put(ie.getName(),(ie).getText());
							}
						}
					}
					
					String title="";
					// Each missing or empty field is stored as "".
					if (content.containsKey("title") && !content.get("title").equals("")){
						title = content.get("title");
					}
					
					String thumb="";
					if (content.containsKey("thumbnail") && !content.get("thumbnail").equals("")){
						thumb = content.get("thumbnail");
					}
					
					String category="";
					if (content.containsKey("category") && !content.get("category").equals("")){
						category = content.get("category");
					}
					
					String itemurl="";
					if (content.containsKey("link") && !content.get("link").equals("")){
						itemurl = content.get("link");
					}
					
					String pubDate="";
					if (content.containsKey("pubDate") && !content.get("pubDate").equals("")){
						Date thedate = null;
						try{
							// Expects an English day name, day, month name, year, time and zone.
							// Text that fails to parse leaves `pubDate` as "".
							DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
							thedate = formatter.parse(content.get("pubDate"));
						}catch(Exception ex){
							ex.printStackTrace();
						}
						if(thedate!=null){
							// Stored as whole seconds since the epoch, for example 1234567 ms
							// becomes "1234".
							pubDate = Long.toString(thedate.getTime()/1000L);
						}
					}
					// `index` keeps the feed's item order; the last argument is the insert time in
					// seconds that `onCreateView` later compares with `startupTime`.
					app.dh.insertRssItem(feedcode, url, index, title, thumb, pubDate, category, itemurl, Long.toString(System.currentTimeMillis()/1000L));
					index = index + 1;
				}
				
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
		}catch(Exception ex){
			Dbg.w("callService", "Exception", ex);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { e.printStackTrace(); }
			}
			if (c != null) {
				c.disconnect();
			}
		} 
		
		// Posted whether or not the download succeeded, so the list always reloads from the cache,
		// even when it is empty.
		handler.post(loadReturnRun);
	}
	
	/**
	 * Runs on the main thread and copies the cache rows for `feedcode` into `feeditems`.
	 */
	private Runnable loadReturnRun = new Runnable() { 
		public void run() {
			ArrayList<Object> dbitems = app.dh.getFeedCacheItems(feedcode);
			feeditems.clear();
			for (int i=0;i<dbitems.size();i++) {
				feeditems.add(dbitems.get(i));
			}
			listAdapter.notifyDataSetChanged();
		}
	};
		
	private class NewsItemHolder {
	    public TextView title;
	    public TextView info;
	}
	
	public class NewsFeedAdapter extends ArrayAdapter<Object> {
		
		 private Activity activity;
         private ArrayList<Object> items;
         private LayoutInflater inflater = null;
         public ImageLoader imageLoader; 
        
		public NewsFeedAdapter(Context context, int textViewResourceId, Activity a, ArrayList<Object> items) {
            super(context, textViewResourceId, items);
             this.items = items;
             this.activity = a;
             imageLoader=new ImageLoader(activity,50);
             inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             formatter = new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.UK);
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 final HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
			 NewsItemHolder holder;
             if (convertView == null) {
            	 holder = new NewsItemHolder();
                 convertView = inflater.inflate(R.layout.listitem_news_item, null);
	            
                 holder.title = (TextView)convertView.findViewById(R.id.tvTitle);
                 holder.info = (TextView)convertView.findViewById(R.id.tvInfo);
                 
                 convertView.setTag(holder);
             }
             else { 
        	    holder = (NewsItemHolder)convertView.getTag();
             }
    					
             holder.title.setText(Html.fromHtml((String)item.get("title")).toString());
			
             String text = "";
             try{
            	 // `pubDate` seconds are scaled to milliseconds; an empty or absent value throws,
            	 // which is caught and leaves the info text empty.
            	 Date pDate = new Date(Long.parseLong((String)item.get("pubDate"))*1000);
            	 // midnight means the feed gave only a date
            	 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss"); 
             // A time of exactly midnight in the default time zone picks the date-only format key;
             // any other time picks the date-time key.
             if(sdf.format(pDate).equals("00:00:00")){
            		text = app.getDateFormat("newsDateFormat", pDate, getActivity().getBaseContext());
            	 }else{
             		text= app.getDateFormat("newsDateTimeFormat", pDate, getActivity().getBaseContext());
             	} 
             }catch(Exception ex){
            	 ex.printStackTrace();
             } 
             
             holder.info.setText(text);
					
             return convertView;
        }
	}
	
	private AdapterView.OnItemClickListener listlistener = new AdapterView.OnItemClickListener() {

		@Override
	     public void onItemClick(AdapterView<?> parent, final View eview, final int pos, final long id){
	             	
				// With no item URL nothing opens, but a non-empty title is still recorded as a
				// page hit.
				HashMap<String, String> item = (HashMap<String,String>)feeditems.get(pos);
	              	
				if (item.containsKey("itemurl") && !item.get("itemurl").equals("")){
					String url = item.get("itemurl");
					// URLs that `isFileToDownload` accepts are downloaded and opened; all others
					// go to screen 17 with the URL under "url".
					if (NetworkHelper.isFileToDownload(url)) {
						NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
					}else{
						Bundle args = new Bundle();
						args.putString("url",url);
						((FragmentHolder)getActivity()).navigate(17,args);

					}
				}
				if (item.containsKey("title") && !item.get("title").equals("")){
					app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, item.get("title"));
				}
          }

    };
	
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	};

}
