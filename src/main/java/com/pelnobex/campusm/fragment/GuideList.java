/*
 * Shows a grid of pocket-guide entries for one menu code and lets the user filter them through the
 * action-bar SearchView. Entries come from app.pgPass when a parent list left them there, and
 * otherwise from app.dh. While the user types, GetSuggestions or GetHistory fill a suggestion
 * overlay above the grid. BackgroundSearch swaps the grid's data for the matching items, and
 * collapsing the search view puts the full list back. searchTerm, lastItemPosition and title are
 * written to saved state, and the fragment is retained, so searchResults survives to be put back
 * in onResume. Tapping an entry opens a child list, an HTML page, a file download or a URL through
 * FragmentHolder.navigate.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideList extends Fragment{
  /**
   * Unfiltered entries (HashMap rows) for menuCode; the grid shows them whenever no search results
   * are shown.
   */
  private ArrayList<Object> pocketGuideItems;
  private GridView gvItems;
  private cmApp app;
  private LayoutInflater inflater;
  private TextView emptyNotice;
  private ProgressBar pbLoading;
  /**
   * The current search; null means no search is active. BackgroundSearch compares it with its own
   * term to drop results that are out of date.
   */
  private String searchTerm = null;
  private ListItemAdapter m_adapter;
  /**
   * Results of the last finished search, shared with the grid adapter;
   * BackgroundSearch.onPreExecute clears this same list.
   */
  private ArrayList<Object> searchResults;
  private SearchView searchView;
  private MenuItem searchItem;
  private String menuCode;
  private View v;
  /**
   * Runs the delayed visibility changes of the suggestion overlay after its 200 ms fade.
   */
  private Handler handler;
  /**
   * Latest suggestion task, kept so a newer request can cancel it and mark it interrupted.
   */
  private GetSuggestions getSuggestions;
  /**
   * Latest history task, replaced in the same way as getSuggestions.
   */
  private GetHistory getHistory;
  private ListView lvSuggestions;
  private LinearLayout llSuggestionContainer;
  private SearchSuggestionAdapter suggestAdapter;
  private static final int SUGGESTION_ANIMATION_DURATION = 200;
  /**
   * Grid position of the last tapped entry; setupList scrolls back to it and it is written to
   * saved state.
   */
  private int lastItemPosition = 0;
  /**
   * Set in onResume when searchResults holds items. The next query-text change, triggered by
   * setQuery in onCreateOptionsMenu, then shows those results again instead of starting a new
   * search.
   */
  private boolean isRestoringWithSearchResults = false;
  /**
   * An empty string means no title yet; onResume then reads "desc" of the menu item for menuCode.
   */
  private String title = "";
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    v = inflater.inflate(R.layout.fragment_guide_list, null);
    
    this.inflater = inflater;
    app = ( cmApp )getActivity().getApplication();
    // The arguments take priority; the saved menuCode is used only when the arguments have none.
    menuCode = getArguments().getString("menuCode");
    if(savedInstanceState != null){
      if(menuCode == null && savedInstanceState.containsKey("menuCode")){
        menuCode = savedInstanceState.getString("menuCode");
      }
      if(savedInstanceState.containsKey("searchTerm")){
        searchTerm = savedInstanceState.getString("searchTerm");
      }
      if(savedInstanceState.containsKey("listItemPosition")){
        lastItemPosition = savedInstanceState.getInt("listItemPosition");
      }
      if(savedInstanceState.containsKey("title")){
        title = savedInstanceState.getString("title");
      }
    }
    
    // A title in the arguments overrides the one read from saved state.
    if(getArguments().containsKey("title")){
      title = getArguments().getString("title");
    }
    
    pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
    gvItems = (GridView) v.findViewById(android.R.id.list);
    emptyNotice = (TextView) v.findViewById(R.id.tvEmpty);
    handler = new Handler();
    lvSuggestions = (ListView)v.findViewById(R.id.lvList);
    llSuggestionContainer = (LinearLayout)v.findViewById(R.id.llSuggestions);
    suggestAdapter = new SearchSuggestionAdapter();
    lvSuggestions.setAdapter(suggestAdapter);
    // setQuery with submit=false still fires onQueryTextChange, so picking a suggestion starts a
    // search for that text.
    lvSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // if a suggestion is clicked
        // set the search text to the suggestion
        searchView.setQuery((String)suggestAdapter.getItem(position), false);
        dismissSuggestions();
      }
    });
    
    // setupList needs app, menuCode and gvItems, which are all assigned above.
    setupList();
    
    this.setHasOptionsMenu(true);
    
    // Tapping the vDismiss view closes the suggestion overlay.
    v.findViewById(R.id.vDismiss).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        dismissSuggestions();
      }
    });
    
    // The retained instance keeps pocketGuideItems and searchResults through recreation;
    // onCreateView still runs again and rebuilds every view.
    setRetainInstance(true);
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
    return v;
  }
  @Override
  public void onResume() {
    super.onResume();
    // A non-empty searchResults means the fragment returns with an active search, so the grid gets
    // those results instead of the full list.
    if(searchResults != null && searchResults.size() > 0){
      isRestoringWithSearchResults = true;
      /*restore with searchResults*/
      m_adapter.setData(searchResults);
      m_adapter.notifyDataSetChanged();  
    }
    // Only the empty string triggers the lookup; a null title is passed to setTitle unchanged.
    if(title != null && title.equals("")){
      title = (String) app.dh.getMenuItem(menuCode).get("desc");
    }
    ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);

  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("menuCode", menuCode);
    outState.putString("searchTerm", searchTerm);
    outState.putInt("listItemPosition", lastItemPosition);
    outState.putString("title", title);
    super.onSaveInstanceState(outState);
  }
  @SuppressLint("NewApi")
  private void setupList(){

    // A parent GuideList puts a tapped menu entry's children in app.pgPass. Clearing it after
    // taking it means the next list without a handover loads by menuCode.
    if(app.pgPass != null){
      pocketGuideItems = app.pgPass;
      app.pgPass = null;
    }
    // If loading throws, the exception is only printed, and the grid gets no adapter or click
    // listener.
    if(pocketGuideItems == null){
      try {
        pocketGuideItems = app.dh.getPGItemsFromMenuCode(menuCode, app.profileId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if(pocketGuideItems != null){
      m_adapter = new ListItemAdapter(pocketGuideItems);
      gvItems.setAdapter(m_adapter);
      gvItems.setOnItemClickListener(listlistener);
      // Restores the scroll position saved from the last tap.
      gvItems.setSelection(lastItemPosition);
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.generic_search, menu);
    searchItem = menu.findItem(R.id.action_search);
    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    // A non-empty saved term reopens the search view with that text. An empty string leaves the
    // view as it is. null collapses it.
    if (searchTerm != null) {
      if (!searchTerm.equals(""))
      {
        MenuItemCompat.expandActionView(searchItem);
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(searchTerm, false);
      }
    } else {
      searchView.setIconifiedByDefault(true);
      MenuItemCompat.collapseActionView(searchItem);
    }
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      
      
      @Override
      public boolean onQueryTextSubmit(String term)
      {
        return true;
      }
      
      @Override
      public boolean onQueryTextChange(String term)
      {
        // While restoring, no suggestions or history are fetched for the query text set back in
        // onCreateOptionsMenu.
        if( !isRestoringWithSearchResults )
        {
          // Non-blank text hides the current overlay and fetches new suggestions. Blank text in an
          // open search view shows the recent searches instead.
          if( !term.equals(""))
          {
            // if the search term is not blank
            // start getting auto suggestions
            dismissSuggestions();
            getSearchSuggestions(term);
          }
          else if ( MenuItemCompat.isActionViewExpanded(searchItem)){
                // if the search term is blank
                // get the user's recent search
              getSearchHistory();
          }
        }
        // Blank text never searches, so the grid keeps its last results until the search view is
        // collapsed.
        if( !term.equals(""))
        {
          if( isRestoringWithSearchResults ){
            m_adapter.setData( searchResults );
          }
          else
          {
            performSearch( term );
          }
        }
        // Cleared after the first change, so only the text set back on restore skips the search.
        isRestoringWithSearchResults = false;
        return true;
      }
    });
    
    
    
    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      
      @Override
      public boolean onMenuItemActionExpand(MenuItem arg0) {
        // Opening the search view with no text yet shows the user's recent searches.
        if( searchView.getQuery().toString().equals("") )
        {
          getSearchHistory();
        }
        return true;
      }
      
      @Override
      public boolean onMenuItemActionCollapse(MenuItem arg0) {
        // if suggestions are showing close them
        if( llSuggestionContainer.getVisibility() == View.VISIBLE )
        {
          dismissSuggestions(); 
          return false; 
        }
        else
        {
          // else close searchview, bring back list
          searchTerm = null;
          searchResults = null;
          if(m_adapter != null){
            // Puts the full list back and clears searchTerm, so any search still running drops its
            // results.
            m_adapter.setData(pocketGuideItems);
            m_adapter.notifyDataSetInvalidated();
          }
          emptyNotice.setVisibility(View.GONE);
          dismissSuggestions();
          return true;  
        }
        
      }
    });
    
    super.onCreateOptionsMenu(menu, inflater);
  }
  @SuppressLint("NewApi")
  private void performSearch( String keyword )
  {
    // searchTerm is set before the task starts. For example, after typing "li" then "lib", a late
    // "li" result no longer matches searchTerm "lib" and is discarded.
    searchTerm = keyword;
    BackgroundSearch doSearch = new BackgroundSearch();
    // From Honeycomb on, execute() runs tasks one after another, so the thread pool lets a new
    // search run while an older one is still busy. Results can then come back out of order, so
    // only the results for the current term are shown.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) 
      doSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
    else
      doSearch.execute(keyword);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return true;
  }
  
  private void getSearchHistory()
  {
    // onPreExecute runs on the UI thread inside execute(), so the older task's interrupt flag
    // always exists by the time it is set here.
    if (getHistory != null)
    {
         getHistory.cancel(true);
         // Even if the old task still delivers, its onPostExecute sees the flag and shows nothing.
         getHistory.sendInterruptMessage();
    }
    getHistory = new GetHistory();
    getHistory.execute();
  }
  
  private void getSearchSuggestions(String term)
  {
    if (getSuggestions != null)
    {
         getSuggestions.cancel(true);
         getSuggestions.sendInterruptMessage();
    }
  
    getSuggestions = new GetSuggestions();
    getSuggestions.execute(term);
  }
  
  
  /**
   * A null or empty list hides the overlay at once, without the fade. A non-empty list replaces
   * the adapter's data and shows the overlay.
   */
  private void setSearchSuggestions(ArrayList<String> suggestions)
  { 
    if(suggestions != null)
    {
      suggestAdapter.setData(suggestions);
      suggestAdapter.notifyDataSetInvalidated();
      if(suggestions.size()>0)
        this.showSuggestions();
      else
        llSuggestionContainer.setVisibility(View.GONE);
    }
    else
      llSuggestionContainer.setVisibility(View.GONE);
  }
  
  @SuppressLint("NewApi")
  private void showSuggestions()
  { handler.removeCallbacksAndMessages(null);
    // If the overlay is hidden, it fades to full opacity and becomes VISIBLE after 200 ms. If it
    // is visible, only the alpha is raised back to 1, which undoes a fade-out still in progress.
    if( llSuggestionContainer.getVisibility() != View.VISIBLE )
  {
    // if the suggestions are not visible
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
    {
      llSuggestionContainer.animate().alpha(1.0f).setDuration( SUGGESTION_ANIMATION_DURATION );
      handler.postDelayed( new Runnable()
      { @Override
        public void run(){
        llSuggestionContainer.setVisibility(View.VISIBLE);
      }}, SUGGESTION_ANIMATION_DURATION);
    }
    else
      llSuggestionContainer.setVisibility(View.VISIBLE);
  }
  else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
    llSuggestionContainer.animate().alpha(1.0f).setDuration( SUGGESTION_ANIMATION_DURATION );
  }
  
  @SuppressLint("NewApi")
  private void dismissSuggestions()
  {
    // The mirror of showSuggestions: the view fades out and is set to GONE after 200 ms. A show
    // cancels any pending delayed visibility change, so a hide posted just before it does not
    // remove the new suggestions.
    if( llSuggestionContainer.getVisibility() != View.GONE )
    {
      // if the suggestions are not hidden
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
      {
        llSuggestionContainer.animate().alpha(0.0f).setDuration( SUGGESTION_ANIMATION_DURATION );
        handler.postDelayed( new Runnable()
        { @Override
          public void run(){
          llSuggestionContainer.setVisibility(View.GONE);
        }}, SUGGESTION_ANIMATION_DURATION);
      }
      else
        llSuggestionContainer.setVisibility(View.GONE);
    }
  }
  
  /**
   * Holds the suggestion strings by reference; setData swaps the list without copying it.
   */
  private class SearchSuggestionAdapter extends BaseAdapter
  {
    ArrayList<String> items = new ArrayList<String>();
    
    public void setData(ArrayList<String> items)
    {
      this.items = items;
    }
    
    @Override
    public int getCount()
    {
      return items.size();
    }
    
    @Override
    public Object getItem(int position)
    {
      return items.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      SuggestionHolder holder;
      // Rows are reused through the holder stored as the view's tag, so findViewById runs once per
      // inflated row.
      if( convertView == null )
      {
        holder = new SuggestionHolder();
        convertView = inflater.inflate(R.layout.listitem_search_suggestion, null);
        holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
        convertView.setTag( holder );
      }
      else
      {
        holder = (SuggestionHolder)convertView.getTag();
      }
      holder.tvTitle.setText( items.get( position ) );
      
      
      return convertView;
    }
    
    private class SuggestionHolder
    {
      public TextView tvTitle;
    }    
  }
  
  /**
   * Loads up to 25 search recommendations for the typed term within this menuCode and profile.
   */
  private class GetSuggestions extends AsyncTask<String, Void, ArrayList<String>>
  {
    cmSearchManager.InterruptHandler interrupt = null;
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      interrupt = new cmSearchManager.InterruptHandler();
    }
    
    @Override
    protected ArrayList<String> doInBackground(String... params)
    { 
      return cmSearchManager.getSearchRecommendations( GuideList.this.getActivity(),
                                                       params[0], app.profileId, menuCode, 25 );
    }
    
    @Override
    protected void onPostExecute(ArrayList<String> result) 
    {
      super.onPostExecute(result);
      // A task marked interrupted by a newer request leaves the overlay untouched.
      if(!interrupt.interrupted)
        GuideList.this.setSearchSuggestions( result );
    }

    public void sendInterruptMessage() 
    {
      interrupt.interrupted = true;
      
    }
  }
  
  /**
   * Loads up to 25 past search terms for this menuCode and profile, shown in the same overlay as
   * suggestions.
   */
  private class GetHistory extends AsyncTask<Void, Void, ArrayList<String>>
  {
    cmSearchManager.InterruptHandler interrupt = null;
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      interrupt = new cmSearchManager.InterruptHandler();
    }
    
    @Override
    protected ArrayList<String> doInBackground(Void... params)
    { 
      return cmSearchManager.getSearchHistory( GuideList.this.getActivity(), app.profileId,
                                               menuCode, 25 );
    }
    
    @Override
    protected void onPostExecute(ArrayList<String> result) 
    {
      super.onPostExecute(result);
      if( !interrupt.interrupted )
        GuideList.this.setSearchSuggestions( result );
    }

    public void sendInterruptMessage() 
    {
      interrupt.interrupted = true;
      
    }
  }
  
  
  /**
   * Clears and shows progress on the UI thread, queries app.dh in the background, then shows
   * results only if they still match searchTerm.
   */
  private class BackgroundSearch extends AsyncTask<String, Void, ArrayList<Object>> {
    private String term;
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (searchResults == null) {
        searchResults = new ArrayList<Object>();
      }
      
      // The adapter may hold this same list, so clearing it empties the grid while the search
      // runs.
      searchResults.clear();
      if(m_adapter != null){
        m_adapter.notifyDataSetChanged();
      }
      pbLoading.setVisibility(View.VISIBLE);
    }
    @Override
    protected ArrayList<Object> doInBackground(String... args) {
      // The term is kept so onPostExecute can compare it with the current searchTerm.
      term = args[0];
      return app.dh.getPocketGuideItems(app.profileId, args[0], menuCode);
    }
    @Override
    protected void onPostExecute(ArrayList<Object> result) {
      // Results for an older term are dropped. The progress bar is hidden here only when the
      // search was closed, since otherwise the newer task will hide it.
      if (!term.equals(searchTerm)) {
        if (searchTerm == null) {
          pbLoading.setVisibility(View.GONE);
        }
        return;
      }
      searchResults = result;
      // An empty result shows the empty notice, and any result hides it again.
      if (searchResults.size() > 0) {
        emptyNotice.setVisibility(View.GONE);
      }else {
        emptyNotice.setVisibility(View.VISIBLE);
      }
      if(m_adapter != null){
        m_adapter.setData(searchResults);
        m_adapter.notifyDataSetInvalidated();
      }
      pbLoading.setVisibility(View.GONE);
    }
  }
  
  
  
  /**
   * Binds HashMap rows to the grid, showing each row's "desc". setData swaps the backing list
   * between pocketGuideItems and searchResults.
   */
  private class ListItemAdapter extends BaseAdapter {
    private ArrayList<Object> items;
    private LayoutInflater inflater;

    public ListItemAdapter(ArrayList<Object> items) {
      this.items = items;
      inflater = getActivity().getLayoutInflater();
    }
    @Override
    public int getCount() {
      return items.size();
    }
    @Override
    public Object getItem(int index) {
      return items.get(index);
    }
    @Override
    public long getItemId(int id) {
      return id;
    }
    @Override
    public View getView(int index, View recycled, ViewGroup parent) {
      GuideListHolder holder;
      if(recycled == null){
        holder = new GuideListHolder();
        recycled = inflater.inflate(R.layout.listitem_guide, null);

        // Set view items
        holder.label = (TextView) recycled.findViewById(R.id.tvLabel);

        recycled.setTag(holder);
      }else{
        holder = (GuideListHolder)recycled.getTag();
      }
      
      // A null entry leaves a reused row showing its previous label.
      HashMap<String, Object> d = (HashMap<String, Object>) items.get(index);
      if (d != null) {
        // Set item data
        
          holder.label.setText(((String)d.get("desc")));
        }
      return recycled;
    }

    public void setData(ArrayList<Object> data)
    {
      this.items = data;
    }
  }



  private AdapterView.OnItemClickListener listlistener =
          new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
              // An open search view means the tap came from search results, so the query is stored
              // in the search history.
              if( searchView != null && !searchView.isIconified() )
              {
                // if the search view is open, remember the query
                app.dh.insertSearchHistory( searchView.getQuery().toString(),
                                            app.profileId, menuCode );
              }
              if(searchItem != null) {
                // If the search view is collapsed, the search state is dropped, so coming back
                // shows the full list.
                if (!MenuItemCompat.isActionViewExpanded(searchItem)) {
                  searchResults = null;
                  searchTerm = null;
                }
              }

              lastItemPosition = position;
              
              HashMap<String, Object> pgi = (HashMap<String, Object>) m_adapter.getItem(position);
              
              // For a "menu" entry, its children are put in app.pgPass, which setupList takes and
              // clears, and the title is passed along.
              if(pgi.get("type").equals("menu")){
                /*pocketguide list*/
                app.pgPass = app.dh.getPGItemsFromParentItemNo((String)(pgi.get("itemNo")), app.profileId);
                Bundle args = new Bundle();
                args.putString("title", (String)pgi.get("desc"));
                ((FragmentHolder)GuideList.this.getActivity()).navigate(6, args);
              }else{
                // Entries with non-empty HTML content open with their title, HTML, stylesheet and
                // item number.
                String itemHTML = app.dh.getContentForItemNo( (String)(pgi.get("itemNo")), app.profileId );
                if( itemHTML != null && !itemHTML.equals("") )
                {
                  Bundle args = new Bundle();
                  args.putString("title", (String)pgi.get("desc"));
                  args.putString("itemHTML", itemHTML);
                  args.putString("itemCSS", (String)pgi.get("stylesheet"));
                  args.putString("itemNo", (String)pgi.get("itemNo"));
                  ((FragmentHolder)GuideList.this.getActivity()).navigate(7, args);
                }
                else
                {
                  
                  String url = (String)pgi.get("url");
                  // With no HTML, the entry's url is either downloaded and opened, or passed on as
                  // a url argument.
                  if(NetworkHelper.isFileToDownload(url)){
                    NetworkHelper.downloadAndOpenFileWithURL(url, GuideList.this.getActivity());
                  }else{
                  
                    Bundle args = new Bundle();
                    args.putString("url", url); 
                    ((FragmentHolder)GuideList.this.getActivity()).navigate(17, args);
                  }
                }
              }
            }
  };

  public class GuideListHolder {
    TextView label;
  }

  /**
   * An ArrayAdapter that binds rows with the same layout and holder as ListItemAdapter, getting
   * its inflater from the given context.
   */
  public class GuideListAdapter extends ArrayAdapter<Object> {
    private ArrayList<Object> items;
    private LayoutInflater inflater;

    public GuideListAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int index, View recycled, ViewGroup parent) {
      GuideListHolder holder;
      if(recycled == null){
        holder = new GuideListHolder();
        recycled = inflater.inflate(R.layout.listitem_guide, null);

        // Set view items
        holder.label = (TextView) recycled.findViewById(R.id.tvLabel);

        recycled.setTag(holder);
      }else{
        holder = (GuideListHolder)recycled.getTag();
      }
      HashMap<String, Object> d = (HashMap<String, Object>) items.get(index);
      if (d != null) {
        // Set item data
        holder.label.setText(((String)d.get("desc")));
      }
      return recycled;
    }

    public void setData(ArrayList<Object> data)
    {
      this.items = data;
    }
  }

}
