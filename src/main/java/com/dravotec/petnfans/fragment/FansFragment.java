/*
 * Drives a tabbed screen that lists top fans, searches pets by type, sex, breed and name, and
 * gathers service-shop filters before opening a shop search. Tab clicks go through onClick, which
 * empties the list, records currentTab and picks a ViewAnimator child; tab 1 fetches top fans, and
 * the pet search fills the list while tab 2 is showing. Both requests go through AppServerClient
 * and share requestId, so only the newest response is shown. Every callback checks listView and
 * the activity before touching views. Picker activities report back through onActivityResult,
 * keyed by request code, which updates the filter fields and their labels.
 */
package com.dravotec.petnfans.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchResultActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity;
import com.dravotec.petnfans.adapter.CommunityStatusAdapter;
import com.dravotec.petnfans.adapter.FansAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.LoadingDialogs;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also takes the tab headers' clicks through onClick. onResumeFragment is left empty, so the
 * listener interface adds no behavior.
 */
public class FansFragment extends BaseFragment implements View.OnClickListener, OnResumeFragmentListener {

	private View rootView;
	private LinearLayout retryButtonLayout;
	/**
	 * Set to null in onDestroy; the network callbacks and onClick test it for null to tell whether
	 * the views still exist.
	 */
	private PullToRefreshListView listView;
	FansAdapter adapter;
	
	//UI components
	private EditText petNameEditText;
	private Button dogButton, catButton;
	private Button petTypeAllButton;
	private Button breedButton;
	private Button maleButton;
	private Button femaleButton;
	private Button sexAllButton;
	private Button searchButton, resetButton;
	
	//Variables for starSearch
	private int petType = 0, gender = 0;
	/**
	 * An empty string means no breed filter, and searchPets then sends no breed parameter.
	 */
	private String breedId="";
	
	/**
	 * Holds the rows behind the current list adapter, so an item click can look up the tapped
	 * row's JSON.
	 */
	private JSONArray contentArray;
	// Dialogs
	Dialog loadingDialog;

	//ViewAnimator
	private ViewAnimator viewAnimator;

	// Currently selected tab
	private int currentTab;

	private LinearLayout servicesLayout, regionLayout, areaLayout, rankLayout;
	private Button servicesResetButton;
	private EditText shopNameEditText;
	private FrameLayout servicesSearchLayout;
	private ImageView servicesImageView;
	private TextView rankTextView, servicesTextView, regionTextView, areaTextView;
	/**
	 * Ids chosen in the service pickers. An empty string means "all" and is passed on as an empty
	 * extra by openShopSearch.
	 */
	private String servicesIndex = "", regionIndex = "", areaIndex = "", rankIndex = "";
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("***FansFragment***", "onResume");
		// Unregisters before registering, so repeated resumes leave one registration and
		// broadcasts do not run the reload twice. Nothing unregisters in onPause, so the receiver
		// keeps listening while paused until onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
		registerRefreshReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("***FansFragment***", "onPause");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("***FansFragment***", "onDestroy");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
		releaseViews(rootView);
		// Clearing listView makes pending network callbacks and the delayed tab click in
		// onCreateView skip their view work after destruction.
		listView = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the breed picker started from breedButton. The picked text becomes the
		// button label and the returned index is stored for searchPets.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 3)) {
			Bundle bs = data.getExtras();
			if (bs != null) {
				breedButton.setText(bs.getString(PetManagementSelectResultActivity.TAG_TEXT));
				breedId = bs.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
			}
		}
		// Codes 99, 98, 97 and 96 come from the services, region, area and rank pickers in
		// initServicesControls.
		if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
			Bundle bs = data.getExtras();
			if (bs != null) {
				servicesIndex = bs.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
				String services = bs.getString(PetManagementSelectResultActivity.TAG_TEXT);
				String tagimage = bs.getString("TAGIMAGE");
				servicesTextView.setText(services);
				if (tagimage != null) {
					// Looks up a drawable by the name that the picker returned, in this app's
					// package, and shows it beside the service label.
					int resid = getResources().getIdentifier(tagimage, "drawable", getActivity().getPackageName());
					servicesImageView.setImageResource(resid);
					servicesImageView.setVisibility(View.VISIBLE);
				} else {
					servicesImageView.setVisibility(View.GONE);
				}
				Logger.debug("***FansFragment***", servicesIndex + " : " + services + " : " + tagimage);
			}
		} else if (requestCode == 97 && resultCode == Activity.RESULT_OK) {
			Bundle bs = data.getExtras();
			if (bs != null) {
				areaIndex = bs.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
				String areaName = bs.getString(PetManagementSelectResultActivity.TAG_TEXT);
				areaTextView.setText(areaName);
				Logger.debug("***FansFragment***", areaIndex + ":" + areaName);
				// A new area clears the region back to "all", because a region picked earlier may
				// not belong to the new area.
				regionTextView.setText(getResources().getString(R.string.services_all));
				regionIndex = "";
			}
		} else if (requestCode == 98 && resultCode == Activity.RESULT_OK) {
			Bundle bs = data.getExtras();
			if (bs != null) {
				regionIndex = bs.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
				String regionName = bs.getString(PetManagementSelectResultActivity.TAG_TEXT);
				regionTextView.setText(regionName);
				Logger.debug("***FansFragment***", regionIndex + ":" + regionName);
				// A region result may also carry its area; when it does, the area label and index
				// follow it so the two stay consistent.
				if (bs.getString("area_index") != null) {
					areaIndex = bs.getString("area_index");
					areaTextView.setText(bs.getString("area_name"));
				}
			}
		} else if (requestCode == 96 && resultCode == Activity.RESULT_OK) {
			Bundle bs = data.getExtras();
			if (bs != null) {
				rankIndex = bs.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
				String ranks = bs.getString(PetManagementSelectResultActivity.TAG_TEXT);
				rankTextView.setText(ranks);
				Logger.debug("***FansFragment***", rankIndex + ":" + ranks);
			}

		}
		Logger.debug("***FansFragment***", "onActivityResult");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.debug("***FansFragment***", "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_fans, container, false);
		// initSearchControls and initServicesControls call selectSex, selectPetType and
		// resetServiceFilters, which need their views, so they run right after inflation.
		initSearchControls(rootView);
		initViews(rootView);
		initServicesControls(rootView);

		listView = (PullToRefreshListView) rootView.findViewById(R.id.community_listView);
		// DISABLED turns off the pull gesture; the refresh listener below stays attached for any
		// refresh that is started in code.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		retryButtonLayout = (LinearLayout)rootView.findViewById(R.id.viewanimator_retry_button);
		retryButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// shouldAcceptClick is checked first; when it returns false the retry does
				// nothing.
				if (!shouldAcceptClick()) {
					return;
				}
				// Child 2 is shown before the retried request. On tab 2 there is nothing to
				// reload, so the code goes straight to child 3.
				viewAnimator.setDisplayedChild(2);
				switch (currentTab) {
					case 1:
						loadTopFans();
						break;
					case 2:
						viewAnimator.setDisplayedChild(3);
						break;
				}
			}
		});
		loadingDialog = LoadingDialogs.create(getActivity());

		// Assigned after the retry listener is set, which still works because that listener only
		// reads viewAnimator when a click arrives.
		viewAnimator=(ViewAnimator)rootView.findViewById(R.id.viewAnimator1);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshView.setRefreshing();
				switch (currentTab) {
					case 1:
						loadTopFans();
						break;
					case 2:
						viewAnimator.setDisplayedChild(3);
						break;
				}

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				Intent intent = new Intent(getActivity(), CommunityProfile.class);
				try {
					// Row positions from the pull-to-refresh list are one ahead of contentArray
					// indexes, so position 1 opens contentArray entry 0.
					Logger.info("***FansFragment***", contentArray.getJSONObject((pos-1)).toString());
					intent.putExtra("json", contentArray.getJSONObject((pos-1)).toString());
					Logger.info("***FansFragment***", contentArray.getJSONObject((pos-1)).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getActivity().startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Acts only when the first visible row changes. A higher index (scrolling down,
				// for example 3 to 5) calls onShow; a lower one calls onHide, and the new index is
				// saved for the next comparison.
				if(lastFirstVisibleItem != firstVisibleItem) {
					if (lastFirstVisibleItem < firstVisibleItem) {
						onShow();
					} else {
						onHide();
					}
					lastFirstVisibleItem = firstVisibleItem;
				}
			}
		});

		// After 2000 ms the relativeA tab is clicked in code. If the fragment was destroyed in the
		// meantime, onClick returns early because listView is null.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onClick(layoutA);
			}
		}, 2000);

		return rootView;


	}

	private void initSearchControls(View rootView) {
		petNameEditText = (EditText) rootView.findViewById(R.id.svNameEditText);
		dogButton = (Button) rootView.findViewById(R.id.svDogButton);
		catButton = (Button) rootView.findViewById(R.id.svCatButton);
		petTypeAllButton = (Button) rootView.findViewById(R.id.svPetTypeAllButton);
		maleButton = (Button) rootView.findViewById(R.id.svMaleButton);
		femaleButton = (Button) rootView.findViewById(R.id.svFamaleButton);
		sexAllButton = (Button) rootView.findViewById(R.id.svSexAllButton);
		breedButton = (Button) rootView.findViewById(R.id.svBreedButton);
		searchButton = (Button) rootView.findViewById(R.id.svSearchButton);
		resetButton = (Button) rootView.findViewById(R.id.svResetButton);
		
		//petNAme filter
		petNameEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter or D-pad center starts a search and is
				// consumed. Every other key, and every key-up, is passed on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							searchPets();
							return true;
						default:
							break;
					}
				}
				return false;
			}
		});
		InputFilter objectCharFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Replaces the object replacement character U+FFFC, which stands in for embedded
				// objects, with a space. Returning null accepts the input as typed.
				if (source.toString().contains("\uFFFC")) {
					return source.toString().replace('\uFFFC', ' ');
				}
				return null;
			}};
		// setFilters replaces any filters already on the field with this one.
		petNameEditText.setFilters(new InputFilter[]{objectCharFilter});
		
		dogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPetType(v);
			}
		});
		catButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPetType(v);
			}
		});
		petTypeAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPetType(v);
			}
		});
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSex(v);
				
			}
		});
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSex(v);
			}
		});
		sexAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSex(v);
			}
		});
		breedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// petType 2 (all) has no breed list, so the picker is not opened. Dog (0) asks for
				// dog breeds, and cat (1) for cat breeds.
				if (petType == 2) {
					return;
				}
				Logger.debug("***FansFragment***", "pet_management_breed");
				Intent intent = new Intent(getActivity(), PetManagementSelectResultActivity.class);
				if (petType == 0) {
					intent.setAction("ACTION_DOG_BREED");
				} else {
					intent.setAction("ACTION_CAT_BREED");
				}
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult with request code 3.
				FansFragment.this.startActivityForResult(intent, 3);
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!shouldAcceptClick()) {
					return;
				}
				
				searchPets();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//reset the inputs
				resetSearchFields();
			}
		});
		// Starts with both groups on "all" (gender 2, petType 2), so a fresh search sends no
		// gender or type filter.
		selectSex(sexAllButton);
		selectPetType(petTypeAllButton);
	}

	/********
	服务
	************/
	private void initServicesControls(View sv) {
		servicesLayout = (LinearLayout) sv.findViewById(R.id.ss_linearlayout0);
		areaLayout = (LinearLayout) sv.findViewById(R.id.ss_linearlayout1);
		regionLayout = (LinearLayout) sv.findViewById(R.id.ss_linearlayout2);
		rankLayout = (LinearLayout) sv.findViewById(R.id.ss_LinearLayout01);

		servicesSearchLayout = (FrameLayout) sv.findViewById(R.id.ss_FrameLayout1);
		servicesResetButton = (Button) sv.findViewById(R.id.ss_button1);
		shopNameEditText = (EditText) sv.findViewById(R.id.ss_editText1);
		servicesImageView = (ImageView) sv.findViewById(R.id.ss_imageView1);
		servicesTextView = (TextView) sv.findViewById(R.id.ss_textView2);
		regionTextView = (TextView) sv.findViewById(R.id.ss_textView6);
		areaTextView = (TextView) sv.findViewById(R.id.ss_textView4);
		rankTextView = (TextView) sv.findViewById(R.id.ss_TextView01);
		
		servicesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent serviceSearchIntent = new Intent(getActivity(), ServicesSearchResultActivity.class);
				serviceSearchIntent.setAction("SEARCH_ACTION_SERVICES");
				FansFragment.this.startActivityForResult(serviceSearchIntent, 99);
			}
		});
		regionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), ServicesSearchResultActivity.class);
				i.setAction("SEARCH_ACTION_REGION");
				// Passes the chosen area so the region picker can narrow its list; when no area is
				// set, the extra is left out.
				if (areaIndex != null && areaIndex != "") {
					i.putExtra("areaIndex", areaIndex);
				}
				FansFragment.this.startActivityForResult(i, 98);
			}
		});
		areaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), ServicesSearchResultActivity.class);
				i.setAction("SEARCH_ACTION_AREA");
				FansFragment.this.startActivityForResult(i, 97);
			}
		});

		//go to shop search page
		servicesSearchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openShopSearch();
			}
		});

		servicesResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetServiceFilters();
			}
		});

		shopNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				Logger.debug("***FansFragment***", "" + id);
				if (id == EditorInfo.IME_ACTION_SEARCH) {
					openShopSearch();
					return true;
				}
				return false;
			}
		});
		rankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ServicesSearchResultActivity.class);
				i.setAction("SEARCH_ACTION_RANK");
				FansFragment.this.startActivityForResult(i, 96);

			}
		});
		// Sets every service label to the "all" text at startup; the text views must already be
		// found above.
		resetServiceFilters();
	}
	
	
	/**
	 * Clears all three sex buttons to transparent with gray text, then highlights only the tapped
	 * one. The left, middle and right backgrounds give the three buttons a segmented look.
	 */
	private void selectSex(View view) {
		// reset the background color
		maleButton.setBackgroundResource(R.color.transparent);
		femaleButton.setBackgroundResource(R.color.transparent);
		sexAllButton.setBackgroundResource(R.color.transparent);
		
		// make the text become gray
		maleButton.setTextColor(getResources().getColor( R.color.Gray));
		femaleButton.setTextColor(getResources().getColor( R.color.Gray));
		sexAllButton.setTextColor(getResources().getColor( R.color.Gray));
		
		// mark the selected button
		Button selectedButton = (Button) view;
		
		selectedButton.setTextColor(getResources().getColor(R.color.white));
		//change the gender id and the background
		if (view.getId() == R.id.svMaleButton) {
			gender = 0;
			view.setBackgroundResource(R.drawable.star_search_select_box_left);
		} else if (view.getId() == R.id.svFamaleButton) {
			gender = 1;
			view.setBackgroundResource(R.color.app_main_color);
		} else if (view.getId() == R.id.svSexAllButton) {
			gender = 2;
			view.setBackgroundResource(R.drawable.star_search_select_box_right);
		}
	}
	/**
	 * Works like selectSex for the pet type buttons, and also drops any chosen breed and restores
	 * the breed label, since a breed picked for dogs does not apply to cats.
	 */
	private void selectPetType(View view) {
		// make the text become gray
		dogButton.setTextColor(getResources().getColor( R.color.Gray));
		catButton.setTextColor(getResources().getColor( R.color.Gray));
		petTypeAllButton.setTextColor(getResources().getColor( R.color.Gray));
		
		// reset the background color
		dogButton.setBackgroundResource(R.color.transparent);
		catButton.setBackgroundResource(R.color.transparent);
		petTypeAllButton.setBackgroundResource(R.color.transparent);
		
		// mark the selected button
		Button selectedButton = (Button) view;
		selectedButton.setTextColor(getResources().getColor(R.color.white));

		breedId = "";
		
		// change the petType Int value
		if (view.getId() == R.id.svDogButton) {
			petType = 0;
			breedButton.setEnabled(true);
			view.setBackgroundResource(R.drawable.star_search_select_box_left);
			breedButton.setText(R.string.activity_petmanagement_breed);
		} else if (view.getId() == R.id.svCatButton) {
			petType = 1;
			breedButton.setEnabled(true);
			view.setBackgroundResource(R.color.app_main_color);
			breedButton.setText(R.string.activity_petmanagement_breed);
		} else if (view.getId() == R.id.svPetTypeAllButton) {
			petType = 2;
			// Disabling the button and the petType 2 check in its listener both keep the breed
			// picker closed for "all".
			breedButton.setEnabled(false);
			view.setBackgroundResource(R.drawable.star_search_select_box_right);
			breedButton.setText(R.string.activity_petmanagement_breed);
		}
	}
	@Override
	public void onClick(View v) {
		// Also protects the delayed click and the broadcast receiver, which can call this method
		// after the fragment's views are gone.
		if (getActivity() == null || listView == null) return;
		if (!shouldAcceptClick()) {
			return;
		}
		// The list is emptied and given an empty CommunityStatusAdapter before the chosen tab's
		// content is shown, so rows from the previous tab never appear under the new one.
		onHide();
		resetListAdapter();
		resetTabs();
		highlightTab(v);
		listView.setAdapter(new CommunityStatusAdapter(getActivity(), new JSONArray()));

		// relativeA sets tab 4 and child 5, relativeB sets tab 2 and the search form at child 3,
		// and relativeC sets tab 1, shows child 2 and loads. Any other view leaves currentTab as
		// it was.
		if (v.getId() == R.id.relativeA) {
			currentTab = 4;
			viewAnimator.setDisplayedChild(5);
		} else if (v.getId() == R.id.relativeB) {
			currentTab = 2;
			viewAnimator.setDisplayedChild(3);

		} else if (v.getId() == R.id.relativeC) {
			currentTab = 1;
			viewAnimator.setDisplayedChild(2);
			loadTopFans();
		}

	}
	
	private void loadTopFans() {
			// A fresh id for every call. The response handler drops any reply whose request_id
			// differs, so only the latest of several overlapping loads reaches the list.
			requestId = PetUtils.generateRequestId();
			RequestParams params=new RequestParams();
			params.put("user_id", UserPreferences.getUserId(getActivity()));
			params.put("mode", "get_top_fans");
			params.put("app_id", "2");
			params.put("request_id", requestId);
			AppServerClient client=new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					try {
						if (listView != null && getActivity() != null) {
							if (currentTab == 1) {
								// On a transport failure while still on tab 1, child 4 is shown;
								// the retry layout calls loadTopFans again. The refresh indicator
								// is stopped either way.
								viewAnimator.setDisplayedChild(4);
							}
							listView.onRefreshComplete();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				@Override
				public void onError(int errorcode, String errorMessage) {
					try {
						if (listView != null && getActivity() != null) {
							if (currentTab == 1) {
								// A server-reported error shows child 1 instead of the failure
								// child, and leaves the refresh state untouched.
								viewAnimator.setDisplayedChild(1);
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				@Override
				public void onResult(JSONObject jsonObject) {
					try {
						// ignore responses to an older request
						if(!jsonObject.isNull("request_id") && !requestId.equals(jsonObject.getString("request_id")))
							return;
						if (listView != null && getActivity() != null) {
							try {
								if (currentTab == 1) {
									// The new array replaces contentArray so item clicks index
									// into the rows now on screen. The list is built with the
									// adapter flag set to true here, while the pet search passes
									// false.
									contentArray = jsonObject.getJSONArray("content");
									adapter = new FansAdapter(getActivity(), contentArray, true);
									listView.setAdapter(adapter);
									listView.onRefreshComplete();
									viewAnimator.setDisplayedChild(0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Logger.debug("***FansFragment***", e.toString());
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			});
			client.post(params);


	}
	
	@Override
	public void onResumeFragment() {
	
	}

	private void searchPets() {
		// search the pets
		loadingDialog.show();
		// Shares requestId with loadTopFans, so a search started after a top-fans load also makes
		// the older reply be ignored.
		requestId = PetUtils.generateRequestId();
		RequestParams params=new RequestParams();
		params.put("user_id", UserPreferences.getUserId(getActivity()));
		params.put("mode", "get_pet_searching");
		params.put("app_id", "2");
		params.put("request_id", requestId);

		// Gender 2 (all) and petType 2 (all) match no case, so those parameters are left out. For
		// example, female and all types sends gender "1" and no pet_type.
		switch (gender) {
			case 0:
				params.put("gender", "0");
				break;
			case 1:
				params.put("gender", "1");
				break;
		}
		switch (petType) {
			case 0:
				params.put("pet_type", "0");
				break;
			case 1:
				params.put("pet_type", "1");
				break;
		}
		if (!breedId.equals("")) {
			params.put("breed", "" + breedId);
		}
		// The name is trimmed, and is sent only when something remains; it passes through
		// StringUtils.encode before being added.
		if(!petNameEditText.getText().toString().trim().equals("") && !petNameEditText.getText().toString().trim().isEmpty()) {
			params.put("petname", (StringUtils.encode(petNameEditText.getText().toString().trim())));
		}
		AppServerClient client=new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				try {
					if (listView != null && getActivity() != null) {
						// The loading dialog opened at the start of the search is dismissed on
						// each path that reaches the views: failure, error and success.
						loadingDialog.dismiss();
						viewAnimator.setDisplayedChild(4);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			@Override
			public void onError(int errorcode, String errorMessage) {
				try {
					if (listView != null && getActivity() != null) {
						loadingDialog.dismiss();
						// A server error is reported as "no record" only while tab 2 is showing.
						if (currentTab == 2) {
							ToastUtil.showToast(getActivity(), R.string.warning_no_record);
							Logger.info("***FansFragment***", "" + errorcode);
						}

					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		@Override
			public void onResult(JSONObject jsonObject) {
			try {
				// ignore responses to an older request
				if(!jsonObject.isNull("request_id") && !requestId.equals(jsonObject.getString("request_id")))
					return;
				if (listView != null && getActivity() != null) {
					try {
						loadingDialog.dismiss();
						// Results are applied only while tab 2 is current. The host activity is
						// then told to switch to its tab 1, which requires the host to be a
						// CommunityMainActivity.
						if (currentTab == 2) {
							listView.onRefreshComplete();
							contentArray = jsonObject.getJSONArray("content");
							adapter = new FansAdapter(getActivity(), contentArray, false);
							listView.setAdapter(adapter);
							viewAnimator.setDisplayedChild(0);
							((CommunityMainActivity) getActivity()).setCurrentTab(1);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Logger.debug("***FansFragment***", e.toString());
					}
				}
			}catch (Exception exception){
				exception.printStackTrace();
			}
			}
		});
			client.post(params);

	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("***FansFragment***", "onReceive"+intent.getAction());
			// On the "RefrestFansList" action, tab 1 reloads top fans and tab 2 runs the tab click
			// for layoutB again; other tabs ignore it.
			if (intent.getAction().equals("RefrestFansList")) {
				if (currentTab == 1) {
					loadTopFans();
				} else if (currentTab == 2) {
					onClick(layoutB);
				}
			}
		}
	};

	private void registerRefreshReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("RefrestFansList");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
		// the same manager reach the receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
	}

	private void resetListAdapter() {
		if (listView == null || getActivity() == null) return;
		// The empty array also empties contentArray, so no stale row is left behind the empty
		// list.
		contentArray = new JSONArray();
		adapter = new FansAdapter(getActivity(), contentArray, false);
		listView.setAdapter(adapter);
	}

	private void resetSearchFields() {
		// Goes back to the start state: "all" sex and type, no breed, empty name. selectPetType
		// already clears breedId.
		selectSex(sexAllButton);
		selectPetType(petTypeAllButton);
		petNameEditText.setText("");
		breedId = "";
	}

	private void resetServiceFilters() {
		// Empty strings mean "all" for each service filter, and every label is set to the "all"
		// text to match.
		rankIndex = "";
		areaIndex = "";
		servicesIndex = "";
		regionIndex = "";

		String all = getResources().getString(R.string.services_all);
		regionTextView.setText(all);
		areaTextView.setText(all);
		servicesTextView.setText(all);
		servicesImageView.setVisibility(View.GONE);
		rankTextView.setText(all);
		shopNameEditText.setText("");
		Logger.debug("***FansFragment***", servicesIndex + "|" + areaIndex + "|" + regionIndex);
	}

	/**
	 * Passes each filter as an extra, with an empty string when a filter is unset, so the shop
	 * list always gets every key.
	 */
	private void openShopSearch() {
		Intent intent = new Intent(getActivity(), ServicesSearchShopListActivity.class);
		intent.setAction("SEARCH_ACTION_KEY");
		if (servicesIndex.equals("") || servicesIndex == null) {
			intent.putExtra("servicesIndex", "");
		} else {
			intent.putExtra("servicesIndex", servicesIndex);
		}
		if (areaIndex.equals("") || areaIndex == null) {
			intent.putExtra("areaIndex", "");
		} else {
			intent.putExtra("areaIndex", areaIndex);
		}
		if (regionIndex.equals("") || regionIndex == null) {
			intent.putExtra("regionIndex", "");
		} else {
			intent.putExtra("regionIndex", regionIndex);
		}
		if (shopNameEditText.getText().toString().trim().equals("") || shopNameEditText.getText().toString().trim().isEmpty()) {
			intent.putExtra("shop_name", "");
		} else {
			// A name that is blank after trimming is sent as empty; otherwise the untrimmed text
			// is sent, so "  Pet " keeps its spaces.
			intent.putExtra("shop_name", shopNameEditText.getText().toString());
		}
		if (rankIndex.equals("") || rankIndex == null) {
			intent.putExtra("rankIndex", "");
		} else {
			intent.putExtra("rankIndex", rankIndex);
		}

		startActivity(intent);
	}
}
