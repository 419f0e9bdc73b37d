/*
 * Hosts two child fragments, NewsList and NewsManager, swapping them in the same container.
 * onCreateView restores the title and editing flag, then builds both children once. onResume shows
 * whichever mode isEditing selects. The edit menu item switches to the manager and installs
 * Done/Discard. Both buttons go back to the list, and Done first calls sendFeedsBackHome.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;

public class News extends Fragment {
	private static final int MODE_LIST = 0;
	private static final int MODE_EDIT = 1;

	
	private String title;
	private View v;

	/**
	 * Saved in onSaveInstanceState, so a recreated fragment reopens in the editor.
	 */
	private boolean isEditing = false;

	private NewsList newsList;
	private NewsManager newsManager;
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_news, null);
		
		// Saved state wins over arguments. A new instance takes its title from the "desc"
		// argument, or "" when there are no arguments.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("title"))
				title = savedInstanceState.getString("title");
			isEditing = savedInstanceState.getBoolean("isEditing",false);
		}else{
			if(getArguments() != null)
				title = getArguments().getString("desc");
			else title = "";

		}

        setupFragments();
		
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.news_manage, menu);
		
		MenuItem edit = menu.findItem(R.id.action_edit);

		// The edit item is hidden while editing. setMode invalidates the menu so this runs again
		// after each switch.
		if(isEditing){
			edit.setVisible(false);
		}else {
			edit.setVisible(true);
			edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					setupEditor();

					return true;
				}
			});
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_edit){
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates each child fragment only if missing, so repeated onCreateView calls on this instance
	 * reuse them. The list gets the title as its "title" argument.
	 */
	private void setupFragments(){
		if(newsList == null){
			Bundle listArgs = new Bundle();
			listArgs.putString("title", title);
			this.newsList = new NewsList();
			newsList.setArguments(listArgs);
		}
		if(newsManager == null){
			newsManager = new NewsManager();
			

		}


	}
	private void replaceFragment(int id,Fragment f){

		// Any exception from the transaction is printed and swallowed, so a failed swap leaves the
		// previous child in place.
		try{
		FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
		ft.replace(id, f);
		ft.commit();
		}catch(Exception ex){
			ex.printStackTrace();;
			
		}

	}

		public void setTitle(){
		FragmentHolder activity = (FragmentHolder)getActivity();
		activity.setTitle(title);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		setTitle();
		
		// Re-applies the mode and, when editing, the Done/Discard bar, because onPause reset the
		// action bar.
		if(this.isEditing){
			setMode(MODE_EDIT);
			setupDoneDiscard();
		}else{
			setMode(MODE_LIST);
		}
			
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((FragmentHolder)getActivity()).resetActionBar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title",title);
		outState.putBoolean("isEditing", isEditing);
		
		super.onSaveInstanceState(outState);
	}

	private void setupEditor() {
		isEditing = true;
		setMode(MODE_EDIT);
		setupDoneDiscard();

	}
	
	private void setMode(int mode){
		// The edit container is always hidden; both modes use fvList.
		FrameLayout f = (FrameLayout)v.findViewById(R.id.fvEdit);
		f.setVisibility(View.GONE);
		if(mode == MODE_LIST)
			this.replaceFragment(R.id.fvList, newsList);
		else this.replaceFragment(R.id.fvList, newsManager);
		((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();
	}
	

	
	private void setupDoneDiscard(){
		View.OnClickListener discardAction = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDoneDiscardAction();
				
			}
		};
		View.OnClickListener doneAction = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FragmentHolder)getActivity()).sendFeedsBackHome();
				doDoneDiscardAction();
				
			}
		};
		
		((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneAction,  discardAction);
	}
	
	private void doDoneDiscardAction(){
		((FragmentHolder)getActivity()).resetActionBar();
		setMode(MODE_LIST);
		
		
		// The flag is cleared only after the list is shown again.
		isEditing = false;

	}

	


}
