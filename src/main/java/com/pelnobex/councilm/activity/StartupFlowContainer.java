/*
 * Builds a paged walkthrough in which each page is a StartupFlowItem made from one startup flow of
 * the current profile. The user moves through it only with the page's yes/no buttons and the back
 * key. Each choice writes to default shared preferences, may open a postcode, school or planning
 * dialog, and switches the page's FlowService entries on or off before moving on. After the last
 * page, finishThis copies each page's services into its stored StartupFlow, saves them through
 * app.dh and posts them in the background with FlowServiceSubmitter. Only when that task completes
 * is the tutorial marked finished and the activity closed.
 */
package com.pelnobex.councilm.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.NoSwipeViewPager;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.EmailInputDialog;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.fragment.StartupFlowItem;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

public class StartupFlowContainer extends ActionBarActivity 
{
	/**
	 * One entry per rendered page, in page order. The adapter is given this same list instance, so
	 * a position from the pager, a click listener or a dialog callback indexes straight into it.
	 */
	private ArrayList<StartupFlowItem> items = new ArrayList<StartupFlowItem>();
	private NoSwipeViewPager viewPager;
	private StepAdapter adapter;
	private cmApp app;
	private SharedPreferences sp;
	/**
	 * One editor kept for the activity's life; each setter below commits its own writes before
	 * returning.
	 */
	private SharedPreferences.Editor spe;
	private FlowServiceSubmitter submitter;
	
	/**
	 * Holds the schools page's first service URL, user name and password, in that order, for the
	 * school dialog. If that page has no services, the values from an earlier tap are reused.
	 */
	private String[] holdServiceStuff=new String[3];
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_startup_container);
		
		this.app=(cmApp)this.getApplication();
		this.sp=PreferenceManager.getDefaultSharedPreferences(this);
		this.spe=sp.edit();
		this.submitter=new FlowServiceSubmitter(this);
		
		this.viewPager=(NoSwipeViewPager)findViewById(R.id.viewpager);
		// With swiping off, pages change only through setCurrentItem calls in advancePage and
		// onBackPressed.
		this.viewPager.setSwipeable(false);
		// The page transformer and the view alpha, translation and scale setters it relies on
		// exist from Honeycomb on; older devices get the plain slide.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			this.viewPager.setPageTransformer(true, new DepthPageTransformer());
		}
		
		ArrayList<StartupFlow> flows=this.app.dh.getStartupFlows(this.app.profileId);
		
		if(flows!=null && flows.size()>0)
		{
            //filter the startupflows so only current profile ones are rendered
            ArrayList<StartupFlow> currentProfileFlow=new ArrayList<StartupFlow>();
            for (StartupFlow flow:flows)
            {
                // The profile ids are compared ignoring case, so a flow stored as "ABC" still
                // shows for profile "abc".
                if(flow.getProfileId().equalsIgnoreCase(this.app.profileId))
                {
                    currentProfileFlow.add(flow);
                }
            }
            flows=currentProfileFlow;
            
			for(int i=0;i<flows.size();i++)
			{
				final StartupFlow flow=flows.get(i);
				if(flow!=null)
				{
                    // Captured per page so each button listener reports the page it was built for.
                    final int position=i;
					String nativeComponent=flow.getNativeComponent();
					StartupFlowItem newItem=new StartupFlowItem();
                    newItem.setFlowId(flow.getFlowId());
					Bundle args=new Bundle();
					args.putString("step", flow.getStepDescription());
					args.putString("desc", flow.getStepPrompt());
					args.putString("menuTitle", flow.getMenuDescription());
					args.putString("nativeComponent", nativeComponent);
					
					//Check to see if we need to add any additional listviews
					
					if(nativeComponent.equals("SCHOOLS"))
					{
					    // The schools page relabels its two buttons and is given the schools
					    // returned by getFlowSchools, so schools added earlier are listed at once.
					    args.putString("textNext", DataHelper.getDatabaseString("Add School"));
					    args.putString("textPrev", DataHelper.getDatabaseString("Next"));
						ArrayList<School> schools=this.app.dh.getFlowSchools();
						newItem.setItems(schools);
					}

					newItem.setArguments(args);
					

					// The listeners hold the page index, not the item, so the handlers reach the
					// page through items.get(position).
					newItem.setOnYesClickedListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							StartupFlowContainer.this.onYesClicked(position);
						}
					});
					
					newItem.setOnNoClickedListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							StartupFlowContainer.this.onNoClicked(position);
						}
					});
					
					// A flow with no services leaves the item's own service list untouched.
					if(flow.getFlowServices().size()>0)
					{
						newItem.setServices(flow.getFlowServices());
					}
					
					this.items.add(newItem);
				}
			}
		}
		else
		{
			//Finish this activity, no flow items
			Dbg.e("SAINTSFLOW", "No startup flow items. Finishing...");
			// With no flows, items is still empty, so finishThis saves and posts an empty list and
			// the activity closes when that task completes. The adapter below is still attached
			// meanwhile, with zero pages.
			this.finishThis();
		}
		this.adapter=new StepAdapter(this.getSupportFragmentManager(), this.items);
		this.viewPager.setAdapter(adapter);
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int positon)
			{
				// The action bar title comes from the fragment's toString for the newly selected
				// page.
				StartupFlowContainer.this.getSupportActionBar().setTitle(StartupFlowContainer.this.adapter.getItem(positon).toString());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
		});
	}
	
	/**
	 * Runs once the last page is answered, or at once when no flows exist. It rebuilds the list of
	 * StartupFlow objects from the pages so the saved and posted data reflect the user's on/off
	 * choices.
	 */
	private void finishThis()
	{
		ArrayList<StartupFlow> updatedServices=new ArrayList<StartupFlow>();
		//before any end, commit services
		for(StartupFlowItem item:this.items)
		{

			// The stored flow is found again by profile and native component. The first match
			// takes the page's current services, replacing those loaded at startup.
			ArrayList<StartupFlow> flows=this.app.dh.getStartupFlows(this.app.profileId, item.getNativeComponent());
			StartupFlow flow=flows.get(0); //TODO: add error checking here
			flow.setFlowServices(item.getServices());
			updatedServices.add(flow);
		}
		//Update everything
		this.app.dh.updateStartupFlows(updatedServices);
		//posts back async
		SendFlows send=new SendFlows();
		// The post runs off the UI thread; SendFlows closes the activity only after it returns.
		send.execute(updatedServices);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back steps to the previous page and never leaves the activity. On the first page the
		// index is -1, which ViewPager clamps to 0, so the key has no effect there.
		this.viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
	}
	
	private void advancePage()
	{
		// The last page is index count-1. With 3 pages, an answer on page 2 calls finishThis
		// instead of moving on.
		if(this.viewPager.getCurrentItem()==this.adapter.getCount()-1)
		{		
			this.finishThis();
		}
		else
		{
			this.viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
		}
	}
	
	/**
	 * Stores the chosen address, postcode and property id under fixed keys, then marks the page's
	 * first service so the property id is posted with the flow.
	 */
	private void setAddress(int position,CouncilAddress address,String postcode)
	{
		this.spe.putString("_address", address.getAddress());
		this.spe.putString("_postcode", postcode);
		this.spe.putString("_propid", address.getPropertyId());
		
		// The first service of the page carries the property id as its capture value, and is
		// switched on, so it is posted with the flow.
		if(this.items.get(position).getServices().size()>0)
		{
			this.items.get(position).getServices().get(0).setCaptureValue(address.getPropertyId());
			this.items.get(position).getServices().get(0).setOn(true);
		}
		
		this.spe.commit();
	}
	
	private void setEmailAddress(int position, String email)
	{
		this.spe.putString("_emailaddress", email);
		this.spe.commit();
	}
	
	/**
	 * The radius is stored as a float, and its double form becomes the capture value; for example,
	 * 0.5 gives "0.5". Services are indexed without a size check, so a planning page is expected
	 * to carry at least one service.
	 */
	private void setPlanningRadius(int position,double radius)
	{
		this.spe.putFloat("_planningradius", (float)radius).commit();
		
		this.items.get(position).getServices().get(0).setCaptureValue(""+radius);
		this.items.get(position).getServices().get(0).setOn(true);
	}
	
	/**
	 * Handles the no button. The prompt key is "promptfor_<type>_<profileId>", so type BINS and
	 * profile "7" give "promptfor_BINS_7". The key is removed unless its value is 2, which is
	 * kept.
	 */
	private void onNoClicked(int position)
	{
		StartupFlowItem item=this.items.get(position);
		String type=item.getNativeComponent();
		
		//Remove show dialog prompts
		if(sp.contains("promptfor_"+type+"_"+this.app.profileId) && sp.getInt("promptfor_"+type+"_"+this.app.profileId, 0)!=2)
		{
			this.spe.remove("promptfor_"+type+"_"+this.app.profileId).commit();
		}
		
		//handle "no's" here
		
		if(type.equals("BINS"))
		{
			// Clears the saved address and postcode, so a later yes on this page shows the
			// postcode dialog again unless the app still has its own address.
			this.spe.remove("_address");
			this.spe.remove("_postcode");
			this.spe.commit();
			this.items.get(position).getServices().get(0).setOn(false);
		}
		else if(type.equals("SCHOOLS"))
		{
			//on schools, they may still need to have a primary school. If they hit none, burn away the table and the key
			if(item.getItems().size()==0)
			{
				// No schools were added, so the stored schools are removed and the schools service
				// is not posted as on. With at least one school, the service stays on.
				this.app.dh.removeAllFlowSchools();
				this.items.get(position).getServices().get(0).setOn(false);
			}
			else
			{
				this.items.get(position).getServices().get(0).setOn(true);
			}
		}
		else if(type.equals("PLANNING"))
		{
			this.spe.remove("_planningradius").commit();
			this.items.get(position).getServices().get(0).setOn(false);
		}
		else if(type.equals("OTHERSERVICES"))
		{
			//As this is a listview/checkbox group
			for(int i=0;i<item.getServices().size();i++)
			{
				// Every checkbox service on the page is switched off.
				this.items.get(position).getServices().get(i).setOn(false);
			}
		}
		else
		{
			// A single-service page switches off its only service, if it has one.
			if(item.getServices().size()>1)
			{
				// Pages with several services switch them all off.
				for(int i=0;i<item.getServices().size();i++)
				{
					this.items.get(position).getServices().get(i).setOn(false);
				}
			}
			else
			{
				if(item.getServices().size()>0 && item.getServices().get(0)!=null)
				{
					this.items.get(position).getServices().get(0).setOn(false);
				}
			}
		}
		// Every branch ends here, so a no answer always moves on, or finishes on the last page.
		this.advancePage();
	}
	
	/**
	 * Handles the yes button. The prompt key is set to 1, or kept at 2 if it already holds 2, so a
	 * stored 2 survives both yes and no answers.
	 */
	private void onYesClicked(final int position)
	{
		StartupFlowItem item=this.items.get(position);
		String type=item.getNativeComponent();

		//Restore show dialog prompts
		int usePromptVal=1;
		if(this.sp.contains("promptfor_"+type+"_"+this.app.profileId) && this.sp.getInt("promptfor_"+type+"_"+this.app.profileId, 0)==2)
		{
			usePromptVal=2;
		}
		this.spe.putInt("promptfor_"+type+"_"+this.app.profileId, usePromptVal).commit();
		
		if(type.equals("BINS"))
		{
			//Launch postcode dialog
			String serviceUrl=null;
			String serviceUser=null;
			String servicePass=null;
			if(item.getServices().size()>0)
			{
			    FlowService service=item.getServices().get(0);
			    serviceUrl=service.getServiceURL();
	            serviceUser=service.getHttpUsername();
	            servicePass=service.getHttpPassword();
			}
			
			// When the app already holds a postcode, an address and a last selected address, they
			// are reused and no dialog is shown.
			if(this.app.getUserPostcode()!=null && this.app.getUserAddress()!=null && this.app.lastSelectAddress!=null)
			{
				this.setAddress(position, this.app.lastSelectAddress, this.app.getUserPostcode());
				this.advancePage();
			}
			else
			{
				PostcodeDialog dialog = new PostcodeDialog();
				dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
	            Bundle args=new Bundle();
	            args.putString("_serviceUrl", serviceUrl);
	            args.putString("_serviceuser", serviceUser);
	            args.putString("_sevicepass", servicePass);
	            dialog.setArguments(args);
				dialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener()
				{
					@Override
					public void onPostcodeSelected(CouncilAddress address, String postcode)
					{	
						// The page advances only once an address is picked; dismissing the dialog
						// leaves the user on this page.
						StartupFlowContainer.this.setAddress(position, address, postcode);	
						StartupFlowContainer.this.advancePage();
					}
				});
				dialog.show(this.getSupportFragmentManager(), "_ADDRESSDIALOG");
			}
		}
		else if(type.equals("SCHOOLS"))
		{
			//Launch add schools dialog
			if(item.getServices().size()>0)
            {
				FlowService service=item.getServices().get(0);
                holdServiceStuff[0]=service.getServiceURL();
                holdServiceStuff[1]=service.getHttpUsername();
                holdServiceStuff[2]=service.getHttpPassword();
                Dbg.d("FindSchool",service.getServiceURL());
            }
			// The page does not advance here, so more schools can be added. Leaving it goes
			// through onNoClicked, which keeps the service on when schools exist.
			this.showSchoolDialog(holdServiceStuff[0],holdServiceStuff[1],holdServiceStuff[2]);
		}
		else if(type.equals("PLANNING"))
		{
			PlanningApplicationDialog dialog = new PlanningApplicationDialog();
			dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			dialog.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener()
			{
				@Override
				public void onRadiusSelected(double radius)
				{
					StartupFlowContainer.this.setPlanningRadius(position,radius);
					// As with the address, the page only advances after a radius is chosen in the
					// dialog.
					StartupFlowContainer.this.advancePage();
				}
			});
			dialog.show(this.getSupportFragmentManager(), "_PLANNINGDIALOG");
		}
		else if(type.equals("OTHERSERVICES"))
		{
			//as this is a listview/checkbox group, just advance page and cache the populated item.
			this.advancePage();
		}
		else
		{
			if(item.getServices().size()>1)
			{
				for(FlowService service:item.getServices())
				{
					if(service.isOn())
					{
						//subscribe
					}
					else
					{
						//unsubscribe
					}
				}
				// Pages with several services keep whatever on/off state their services already
				// hold.
				this.advancePage();
			}
			else
			{
				if(item.getServices().size()>0 && item.getServices().get(0)!=null)
				{
					// A single-service page switches its service on when the user answers yes.
					this.items.get(position).getServices().get(0).setOn(true);
				}
				this.advancePage();
			}
		}
	}		
	
	/**
	 * Saves the entered email under "_emailaddress" and does not change page.
	 */
	public void showEmailInputDialog(final int position)
	{
		EmailInputDialog dialog=new EmailInputDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		dialog.setOnEmailInputListener(new EmailInputDialog.OnEmailInputListener()
		{
			@Override
			public void onEmailInput(String email)
			{
				StartupFlowContainer.this.setEmailAddress(position, email);
			}
		});
		dialog.show(this.getSupportFragmentManager(), "_EMAILADDRESSDIALOG");
	}
	
	/**
	 * Logs the chosen radius and advances without storing it, unlike the planning branch of
	 * onYesClicked.
	 */
	@SuppressWarnings("unused")
	private void showPlanningDialog()
	{
		PlanningApplicationDialog dialog = new PlanningApplicationDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        dialog.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener()
        {
			@Override
			public void onRadiusSelected(double radius)
			{
				Dbg.d("PLANNING", "Radius: "+radius);
				StartupFlowContainer.this.advancePage();
				
			}
        });
        dialog.show(this.getSupportFragmentManager(), "_PLANNINGDIALOG");
	}
	
	/**
	 * The service URL and credentials reach the dialog through its arguments bundle under the keys
	 * below.
	 */
	private void showSchoolDialog(String serviceUrl,String username, String password)
	{
		SchoolDialog dialog = new SchoolDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		Bundle args=new Bundle();
		args.putString("_serviceUrl", serviceUrl);
		args.putString("_serviceUser", username);
		args.putString("_servicePass", password);
        dialog.setArguments(args);
        dialog.setOnSchoolSelectedListener(new SchoolDialog.OnSchoolSelectedListener()
        {
			@Override
			public void onSelected(School school)
			{
				Dbg.e("SCHOOL","Selected school: "+school.getName()+ " ("+school.getId()+")");
				
				// Each picked school is inserted, then the full list is read back, so the page
				// always shows the complete stored set.
				StartupFlowContainer.this.app.dh.insertFlowSchool(school);
				
				ArrayList<School> schools=StartupFlowContainer.this.app.dh.getFlowSchools();
				
				// The pager's current page is used instead of a stored index, because the dialog
				// is opened from the page on screen.
				StartupFlowContainer.this.items.get(StartupFlowContainer.this.viewPager.getCurrentItem()).setItems(schools);
			}
        });
        dialog.show(this.getSupportFragmentManager(), "_SCHOOLDIALOG");
	}
	
	
	/**
	 * Serves the shared items list as pager fragments.
	 */
	private class StepAdapter extends FragmentPagerAdapter
	{
		ArrayList<StartupFlowItem> items=new ArrayList<StartupFlowItem>();
		
		public StepAdapter(FragmentManager fm, ArrayList<StartupFlowItem> items)
		{
				super(fm);
				this.items=items;
		}

		@Override
		public int getCount()
		{
			return this.items.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is the page index, so FragmentPagerAdapter tags and reuses each page's
			// fragment by position.
			return position;
		}
		
	}
	
	/**
	 * Fades and shrinks the outgoing page in place while the incoming page slides over it. At
	 * position 0.5 the page gets alpha 0.5, a shift of minus half its width and scale
	 * 0.75+0.25*0.5=0.875.
	 */
	@SuppressLint("NewApi")
	public class DepthPageTransformer implements ViewPager.PageTransformer
	{
	    private float MIN_SCALE = 0.75f;

	    @Override
		public void transformPage(View view, float position)
	    {
	    	int pageWidth = view.getWidth();

	    	if (position < -1)
	    	{ // [-Infinity,-1)
	    		// This page is way off-screen to the left.
	    		view.setAlpha(0);
	    	}
	    	else if (position <= 0)
	    	{ // [-1,0]
	    		// Use the default slide transition when moving to the left page
	    		view.setAlpha(1);
	    		// Values are reset here because a view faded or scaled on an earlier pass can be
	    		// shown again.
	    		view.setTranslationX(0);
	    		view.setScaleX(1);
	    		view.setScaleY(1);
	    	}
	    	else if (position <= 1)
	    	{ // (0,1]

	    		// Fade the page out.
	    		view.setAlpha(1 - position);
	    		// Counteract the default slide transition
	    		view.setTranslationX(pageWidth * -position);
	    		
	    		// Scale the page down (between MIN_SCALE and 1)
	    		float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));

	    		view.setScaleX(scaleFactor);
	    		view.setScaleY(scaleFactor);
	    	}
	    	else
	    	{ // (1,+Infinity]
	    		// This page is way off-screen to the right.
	    		view.setAlpha(0);
	    	}
	    }
	}
	
	/**
	 * Posts the flows with the submitter on a worker thread, then closes the activity on the UI
	 * thread.
	 */
	private class SendFlows extends AsyncTask<ArrayList<StartupFlow>, Void, Void>
	{
		@Override
		protected Void doInBackground(ArrayList<StartupFlow>... params) 
		{
			StartupFlowContainer.this.submitter.sendServices(params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
        {
			// The tutorial is marked finished only after sendServices returns, so closing the
			// activity always follows the post.
			StartupFlowContainer.this.app.finishedTutorial();
			StartupFlowContainer.this.finish();
		}
	}
}
