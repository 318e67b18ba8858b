/*
 * Lets the user pick fax destination numbers from two address books, the phone's contacts and the
 * connected device's speed-dial book, and returns the chosen numbers to the caller. Startup
 * resolves a FaxTxFunc from the intent's UUID, and a background task fetches the device adapter;
 * the tab bar is shown once that adapter exists. Each tab loads its entries once through an async
 * task into a cache list (hideListInMobile or hideListInDevice). dispList, the adapter's backing
 * list, is refilled from the active cache or from the search filter. Checkbox state lives in the
 * shared entry objects, so selections survive tab switches and searches, and Done gathers every
 * selected number from both caches into the result intent.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.PhoneBookReader;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.CustomVerticalImageSpan;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.capabilities.GeneralPhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneNumberCaps;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Vcards;
import com.obvovan.sdk.pdflocal.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class FaxTxPhoneNumbersActivity
	extends ActivityBase
		implements SearchView.OnQueryTextListener {
	
	/**
	 * Intent key under which onClickDone returns the selected entries; the key embeds the class's
	 * toString, so callers must use this constant rather than a literal.
	 */
	public static final String EXTRA_M_PHONE_BOOKS_LIST = "extra." + FaxTxPhoneNumbersActivity.class + ".phonebookslist";
    /**
     * Optional int extra read by updateDoneButton as the starting count of numbers chosen before
     * this screen; it defaults to 1 when absent and feeds the 11-number limit checks in getView.
     */
    public static final String EXTRA_O_SEND_NUMBERS = "extra." + FaxTxPhoneNumbersActivity.class + "send.number";

    private static final String TAG = FaxTxPhoneNumbersActivity.class.getSimpleName() + "";

    /**
     * Set in initAppInfo from the function list; supplies the dial prefix mode and the device
     * adapter.
     */
    private FaxTxFunc mFaxTxFunc;
	/**
	 * Running total of the EXTRA_O_SEND_NUMBERS value plus every selected number in both caches,
	 * recomputed by updateDoneButton. Example: extra 4, with two device numbers and one mobile
	 * number selected, gives 7.
	 */
	private int select_send_number;
	/**
	 * Which address book is shown; phonebookMode is set to InMobile or InDevice in this class, and
	 * the value is also passed to PhoneBookReader and to placeholder entries.
	 */
	public enum PhoneBookDispMode {
		InMobile,
		InDevice,
		SendMainActivity
	}
	
	private PhoneBookDispMode phonebookMode = PhoneBookDispMode.InMobile;
	/**
	 * Pause symbol from the device's phone-number capabilities, set by GetDeviceBookTask and
	 * attached to device entries; mobile entries use a comma instead.
	 */
	private String mfcPauseSymbol = "";
	/**
	 * GetPhoenixTask overwrites this from the fax function, and GetDeviceBookTask refreshes it if
	 * it is still UNKNOWN.
	 */
	private OidFactory.BrDialPrefix dialPrefixMode = OidFactory.BrDialPrefix.Off;
	PhoneNumListAdapter phoneNumsListAdapter;
	ListView phoneNumsListView;
	/**
	 * Written by GetPhoenixTask on a background thread; null until then, or when the device lacks
	 * the capability, in which case the device tab cannot load.
	 */
	PhoenixControl mPhoenix = null;
	/**
	 * Full, unfiltered lists for each tab. A non-empty list is reused instead of reloading, and
	 * these lists hold the selection state that updateDoneButton and onClickDone read.
	 */
	ArrayList<FaxTxPhoneBookInfo> hideListInDevice = new ArrayList<FaxTxPhoneBookInfo>();
	ArrayList<FaxTxPhoneBookInfo> hideListInMobile = new ArrayList<FaxTxPhoneBookInfo>();
	
	/**
	 * Title label placed in the custom action bar view; setTitle writes here instead of to the
	 * real title.
	 */
	TextView dummyTitle;
	Button mDoneButton;
	InputMethodManager inputMethodManager;
	TabWidget tabWidget;
	TextView phoneNumbers;
	/**
	 * Entries the adapter shows: either a copy of the active cache or the filter's subset. It
	 * holds the same entry objects as the caches, so toggling a checkbox also updates the cache.
	 */
	ArrayList<FaxTxPhoneBookInfo> dispList = new ArrayList<FaxTxPhoneBookInfo>();
	
	GetPhoenixTask phoenixTask = null;
	GetDeviceBookTask deviceBookTask = null;
	GetMobileBookTask mobileBookTask = null;
	/**
	 * Created during construction on the UI thread, so background tasks can post view changes back
	 * to it.
	 */
	Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Finishes at once if the application is not ready. Phones are locked to portrait, while
		// tablets may rotate. initAppInfo starts the background adapter lookup, and initView then
		// builds the list and tabs, hiding the tab bar while mPhoenix is still null.
		super.onCreate(savedInstanceState);
		
		if (!TheApp.getInstance().isReady()) {
			finish();
			return;
		}
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		//Initialize some values
		initAppInfo();

		//Set View
		initView();

        // Kept for hiding the soft keyboard when the search loses focus or is submitted.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		super.returnTopActivity(this, false);
	}

	private void initAppInfo() {
		// A missing extra.uuid, or a function that is not a FaxTxFunc, goes to failIntentArgument
		// and returns early, so no adapter task is started.
		TheApp app = super.getApplicationContext();

		UUID uuid = (UUID) getIntent().getSerializableExtra("extra.uuid");
		if (uuid == null) {
			failIntentArgument("no uuid");
			return;
		}
		FuncBase func = app.getFuncList().get(uuid);
		if ( ! (func instanceof FaxTxFunc)) {
			failIntentArgument("not FaxTxFunc");
			return;
		}
		mFaxTxFunc = (FaxTxFunc) func;	
		// Fetching the adapter runs off the UI thread; until it finishes, mPhoenix stays null.
		phoenixTask = new GetPhoenixTask(mFaxTxFunc);
		phoenixTask.execute();
	}
	
	private void initView() {
		setContentView(R.layout.activity_send_a4_a3_phonenum_list);
		
		// The adapter must exist before onCreateTab, which attaches it to the list and may start a
		// load that notifies it.
		phoneNumsListAdapter =new PhoneNumListAdapter();

		onCreateTab();
	}
	
	/**
	 * Any mode other than InDevice maps to the mobile cache. The search filter reads from this
	 * method, so a search only covers the current tab.
	 */
	private ArrayList<FaxTxPhoneBookInfo> getCurrentHideList() {
		ArrayList<FaxTxPhoneBookInfo> currentHideList = null;
		if (phonebookMode.equals(PhoneBookDispMode.InDevice)) {
			currentHideList = hideListInDevice;
		} else {
			currentHideList = hideListInMobile;
		}
		return currentHideList;
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// Calling setTitle creates dummyTitle when it is still missing, so the addView below never
    	// receives null.
    	if (dummyTitle == null) {
    		setTitle("");
    	}
    	if (menu != null) {
			RelativeLayout layoutOptionsMenu = new RelativeLayout(this);
			layoutOptionsMenu.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams layoutParamsTitle =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	layoutParamsTitle.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParamsTitle.setMargins(0, 0, 0, 0);
			layoutOptionsMenu.addView(dummyTitle, layoutParamsTitle);
			RelativeLayout.LayoutParams layoutParamsDoneButton =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParamsDoneButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View doneButtonLayout = layoutInflater.inflate(R.layout.layout_send_a4_a3_fragment_done, null);
			final Button doneButton = (Button) doneButtonLayout.findViewById(R.id.a4_a3_fragment_done);
			// The inflated Done layout's id is the anchor that keeps the search view to the left
			// of the Done area.
			final int id = doneButtonLayout.getId();
        	doneButton.setText(getText(R.string.menu_done));
            doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickDone();
				}
            });
        	// Done starts disabled and gray; updateDoneButton enables it once any number is
        	// selected.
        	doneButton.setEnabled(false);
        	doneButton.setTextColor(getResources().getColor(R.color.literal_gray));
			mDoneButton = doneButton;
			layoutOptionsMenu.addView(doneButtonLayout, layoutParamsDoneButton);

			final SearchView searchView = new SearchView(this);
			// The fixed id 2 lets the count label below be placed to the left of the search view.
			searchView.setId(2);
			{
				ImageView searchHint = (ImageView)searchView.findViewById(R.id.search_button);
				searchHint.setImageResource(R.drawable.ic_search);
				searchView.setQueryHint(this.getString(R.string.search_hint_send_a4_a3_mobile));
				// Restyles the support SearchView's inner widgets by their library ids; any
				// lookup, cast or reflection failure is only printed, and the default look
				// remains.
				try {
					View serchPlate = searchView.findViewById(R.id.search_plate);
					serchPlate.setBackgroundColor(Color.TRANSPARENT);
					ImageView clearQueryHint = (ImageView) searchView.findViewById(R.id.search_close_btn);
					clearQueryHint.setImageResource(R.drawable.ic_cross);
					SearchView.SearchAutoComplete searchEditTxt = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
					searchEditTxt.setBackgroundResource(R.drawable.shape_mainv3_bg_search);
					searchEditTxt.setTextColor(getResources().getColor(R.color.common_text_color));
					searchEditTxt.setHintTextColor(getResources().getColor(R.color.common_text_color));
					LinearLayout.LayoutParams editparam = (LinearLayout.LayoutParams) searchEditTxt.getLayoutParams();
					editparam.height = LinearLayout.LayoutParams.MATCH_PARENT;
					searchEditTxt.setLayoutParams(editparam);
					searchEditTxt.setGravity(Gravity.CENTER_VERTICAL);
					Class<?> autoCompleteClass = Class.forName("android.support.v7.widget.SearchView$SearchAutoComplete");
					// The hint is built as a space, then a second space that the icon span
					// replaces (characters 1 to 2), then the hint text, so the search icon appears
					// inside the hint.
					SpannableStringBuilder stopHint = new SpannableStringBuilder(" ");
					Drawable searchLogo = getResources().getDrawable(R.drawable.ic_search_white);
					int textSize = searchLogo.getIntrinsicHeight();
					searchLogo.setBounds(0,0,searchLogo.getIntrinsicWidth(),textSize);
					stopHint.append(" "+getResources().getString(R.string.search_hint_send_a4_a3_mobile));
					stopHint.setSpan(new CustomVerticalImageSpan(searchLogo), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					Method setHintMethod = autoCompleteClass.getMethod("setHint",CharSequence.class);
					setHintMethod.invoke(searchEditTxt, stopHint);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Opening the search hides the title and the count to make room, and closing shows
			// them again; returning false from onClose keeps the SearchView's default collapse.
			if (dummyTitle != null) {
	            final TextView titleView = dummyTitle;
				
	            searchView.setOnSearchClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						titleView.setVisibility(View.GONE);
						Preconditions
							.checkNotNull(phoneNumbers)
							.setVisibility(View.GONE);
					}
				});
				searchView.setOnCloseListener(
						new SearchView.OnCloseListener() {
					@Override
					public boolean onClose() {
						titleView.setVisibility(View.VISIBLE);
						Preconditions
								.checkNotNull(phoneNumbers)
								.setVisibility(View.VISIBLE);
						return false;
					}
				});
			}
			// When the query field loses focus, the keyboard is hidden and focus moves to the
			// list.
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean isFocus) {
							if (!isFocus) {
								final InputMethodManager inputMethodManager = FaxTxPhoneNumbersActivity.this.inputMethodManager;
								final ListView listView = phoneNumsListView;
								if (inputMethodManager != null && listView != null) {
									inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									listView.requestFocus();
								}
							}
						}
					});
			RelativeLayout.LayoutParams layoutParamsSearchBtn =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParamsSearchBtn.addRule(RelativeLayout.LEFT_OF, id);
			layoutParamsSearchBtn.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutOptionsMenu.addView(searchView,layoutParamsSearchBtn);
        	searchView.setOnQueryTextListener(this);
        	// The count label is created only once. On that first creation,
        	// updateCurrentSelectNumbers runs so the label and the Done state match the current
        	// selections.
        	if (phoneNumbers == null) {
        		phoneNumbers = new TextView(this);
        		Preconditions.checkNotNull(phoneNumbers).setTextAppearance(this, android.R.style.TextAppearance_Medium);
				Preconditions.checkNotNull(phoneNumbers).setTextColor(getResources().getColor(R.color.common_text_color));
	            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	            // left of the search view (id 2)
	            p.addRule(RelativeLayout.LEFT_OF, 2);
	            p.addRule(RelativeLayout.CENTER_VERTICAL);
	            layoutOptionsMenu.addView(phoneNumbers, p);
	            updateCurrentSelectNumbers();
        	}
			MenuItem item = menu.add("Items");
			MenuItemCompat.setActionView(item, layoutOptionsMenu);
			// SHOW_AS_ACTION_ALWAYS keeps the whole custom bar on the action bar instead of moving
			// it to the overflow menu.
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
    	return false;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// An item titled exactly "Done" returns the selection; any other item is reported as not
    	// handled.
    	if (item != null 
    		&& item.getTitle().equals("Done")) {
    		onClickDone();
			return true;
    	}
    	return false;
    }
	
	/**
	 * Shows "selected/total" for the visible entries only, counting numbers rather than contacts.
	 * Example: two contacts with 3 numbers and 1 number, 2 of them checked, give "2/4". It ends by
	 * refreshing the Done button.
	 */
	private void updateCurrentSelectNumbers() {
		String currentNumbersStr = "0/0";
		int sendNumbers = 0;
		int numbers = 0;
		if (dispList != null) {
			for(FaxTxPhoneBookInfo info : dispList) {
				for (FaxTxPhoneBookInfo.PhoneNumInfo numInfo : info.getNumsList()) {
					numbers++;
					if (numInfo.isSelected()) {
						sendNumbers++;
					}
				}
			}
			currentNumbersStr = sendNumbers + "/" + numbers;
		}
		if (phoneNumbers != null) {
			Preconditions
				.checkNotNull(phoneNumbers)
				.setText(currentNumbersStr);
		}
		updateDoneButton();
	}
	
	private void updateDoneButton() {
		// The count restarts from the intent extra on every call and then adds selections from
		// both caches, so numbers hidden by a search or sitting on the other tab still count. Done
		// is enabled only when at least one number is selected; the extra alone never enables it.
		select_send_number = getIntent().getIntExtra(EXTRA_O_SEND_NUMBERS, 1);
		boolean selected = false;
		for(FaxTxPhoneBookInfo info : hideListInDevice) {
			for (FaxTxPhoneBookInfo.PhoneNumInfo numInfo : info.getNumsList()) {
				if (numInfo.isSelected()) {
					select_send_number++;
					selected = true;
				}
			}
		}
		for(FaxTxPhoneBookInfo info : hideListInMobile) {
			for (FaxTxPhoneBookInfo.PhoneNumInfo numInfo : info.getNumsList()) {
				if (numInfo.isSelected()) {
					select_send_number++;
					selected = true;
				}
			}
		}
		if (mDoneButton != null) {
			mDoneButton.setEnabled(selected);
			if (selected) {
				mDoneButton.setTextColor(getResources().getColor(R.color.common_text_color));
			} else {
				mDoneButton.setTextColor(getResources().getColor(R.color.literal_gray));
			}
		}
	}

	/**
	 * Reuses the tab indicator views declared in the layout. It saves them, clears the widget,
	 * hides the static content views and re-adds each indicator as a tab whose content is the one
	 * shared list view. Each indicator's view tag becomes its tab tag.
	 */
	private void onCreateTab() {    	
		final ListView listView =
        		Preconditions.checkNotNull(
        				(ListView)findViewById(R.id.fax_tx_phone_book_list),"R.id.fax_tx_phone_book_list");
        phoneNumsListView = listView;
        final TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        listView.setFooterDividersEnabled(false);
        final View footerView = 
        		((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
        			inflate(R.layout.layout_send_a4_a3_phonebook_fragment_last_item, null);
        // The footer is added before setAdapter below, which older platform versions require for
        // ListView footers.
        listView.addFooterView(footerView);
        tabHost.setup();
        final TabWidget tabwidget = tabHost.getTabWidget();
        this.tabWidget = tabwidget;
        final FrameLayout content = tabHost.getTabContentView();
        View[] tabs = new View[tabwidget.getTabCount()];
        for (int i = 0; i < tabwidget.getTabCount(); i++) {
            tabs[i] = tabwidget.getChildTabViewAt(i);
        }
        tabwidget.removeAllViews();
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(View.GONE);
        }
        for (View view : tabs) {
            final TabHost.TabSpec spec = tabHost.newTabSpec((String) view.getTag());
            spec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return listView;
                }
            });
            spec.setIndicator(view);
            tabHost.addTab(spec);
        }
        //タブを選択された際の処理
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {
				if (tabTag != null && tabTag.equals("from_device")){
					onClickDeviceTag();
				}else{
					if (!PermissionUtil.isNeedCheckPermission ||
							PermissionUtil.checkPermissionWithDialog(FaxTxPhoneNumbersActivity.this,
									PermissionUtil.getContactsPermissions(),
									23,
									2001)) {
						onClickMobileTag();
					}
				}
			}
        });
        // The mobile tab is selected by default, and its list is loaded directly below after the
        // same permission check, because the listener above does not fire if that tab is already
        // current.
        phonebookMode = PhoneBookDispMode.InMobile;
        tabHost.setCurrentTabByTag("from_mobile");
		listView.setAdapter(phoneNumsListAdapter);
		if (!PermissionUtil.isNeedCheckPermission ||
				PermissionUtil.checkPermissionWithDialog(this,
						PermissionUtil.getContactsPermissions(),
						23,
						2001)) {
			onClickMobileTag();
		}
        // With no adapter yet, the tab bar stays hidden; GetPhoenixTask shows it later if the
        // adapter arrives.
        if (mPhoenix == null) {
        	tabwidget.setVisibility(View.GONE);
        }
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		onClickMobileTag();
	}

	/**
	 * A non-empty cache is copied into dispList at once. An empty cache clears the list and starts
	 * a load task whose result fills both dispList and the cache, so a book that loaded as empty
	 * is fetched again each time its tab is opened.
	 */
	private void setPhoneNum(PhoneBookDispMode phoneBookMode) {
		final PhoneNumListAdapter adapter = Preconditions.checkNotNull(phoneNumsListAdapter);
		switch(phoneBookMode){
		case InDevice:
			if (hideListInDevice.size() > 0) {
				dispList.clear();
        		dispList.addAll(hideListInDevice);
        		adapter.notifyDataSetChanged();
			} else {
				dispList.clear();
				adapter.notifyDataSetChanged();
        		deviceBookTask = new GetDeviceBookTask();
        		deviceBookTask.execute();
        	}
			break;
		case InMobile:
		default:
			if (hideListInMobile.size() > 0) {
				dispList.clear();
        		dispList.addAll(hideListInMobile);
        		adapter.notifyDataSetChanged();
			} else {
				dispList.clear();
        		adapter.notifyDataSetChanged();
        		mobileBookTask = new GetMobileBookTask();
        		mobileBookTask.execute();
			}
			break;
		}
		updateCurrentSelectNumbers();
	}

    /**
     * Returns the section heading for the first character after upper-casing. A hiragana, katakana
     * or half-width katakana character maps to the hiragana head of its kana row, and an ASCII
     * letter maps to itself in upper case. Anything else maps to the "other" string resource.
     * Examples: "smith" gives "S", "ガ" gives "か", and "7" gives the other label.
     */
    private String getIndexStr(final String head) {
    	// Null or empty input becomes a single space so charAt(0) is valid; a space matches no row
    	// and falls through to the other label.
    	String arranhed = (head == null || head.equals("") ? " " : head);
    	Character[] aLine = {
    		'あ', 'い', 'う', 'え', 'お',
    		'ア', 'イ', 'ウ', 'エ', 'オ',
    		'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ',
    		'ァ', 'ィ', 'ゥ', 'ェ', 'ォ','ヴ',
    		'ｱ', 'ｲ', 'ｳ', 'ｴ', 'ｵ',
    		'ｧ', 'ｨ', 'ｩ', 'ｪ', 'ｫ'
    	};
    	Character[] kaLine = {
    		'か', 'き', 'く', 'け', 'こ',
    		'カ', 'キ', 'ク', 'ケ', 'コ',
    		'が', 'ぎ', 'ぐ', 'げ', 'ご',
    		'ガ', 'ギ', 'グ', 'ゲ', 'ゴ',
    		'ｶ', 'ｷ', 'ｸ', 'ｹ', 'ｺ'
    	};
    	Character[] saLine = {
    		'さ', 'し', 'す', 'せ', 'そ',
    		'サ', 'シ', 'ス', 'セ', 'ソ',
    		'ざ', 'じ', 'ず', 'ぜ', 'ぞ',
    		'ザ', 'ジ', 'ズ', 'ゼ', 'ゾ',
    		'ｻ', 'ｼ', 'ｽ', 'ｾ', 'ｿ'
    	};
    	Character[] taLine = {
    		'た', 'ち', 'つ', 'て', 'と', 'っ',
    		'タ', 'チ', 'ツ', 'テ', 'ト', 'ッ',
    		'だ', 'ぢ', 'づ', 'で', 'ど',
    		'ダ', 'ヂ', 'ヅ', 'デ', 'ド',
    		'ﾀ', 'ﾁ', 'ﾂ', 'ﾃ', 'ﾄ', 'ｯ'
    	};
    	Character[] naLine = {
    		'な', 'に', 'ぬ', 'ね', 'の',
    		'ナ', 'ニ', 'ヌ', 'ネ', 'ノ',
    		'ﾅ', 'ﾆ', 'ﾇ', 'ﾈ', 'ﾉ'
    	};
    	Character[] haLine = {
    		'は', 'ひ', 'ふ', 'へ', 'ほ',
    		'ハ', 'ヒ', 'フ', 'ヘ', 'ホ',
    		'ば', 'び', 'ぶ', 'べ', 'ぼ',
    		'バ', 'ビ', 'ブ', 'ベ', 'ボ',
    		'ぱ', 'ぴ', 'ぷ', 'ぺ', 'ぽ',
    		'パ', 'ピ', 'プ', 'ペ', 'ポ',
    		'ﾊ', 'ﾋ', 'ﾌ', 'ﾍ', 'ﾎ'
    	};
    	Character[] maLine = {
    		'ま', 'み', 'む', 'め', 'も',
    		'マ', 'ミ', 'ム', 'メ', 'モ',
    		'ﾏ', 'ﾐ', 'ﾑ', 'ﾒ', 'ﾓ'
    	};
    	Character[] yaLine = {
    		'や', 'ゆ', 'よ',
    		'ヤ', 'ユ', 'ヨ',
    		'ゃ', 'ゅ', 'ょ',
    		'ャ', 'ュ', 'ョ',
    		'ﾔ', 'ﾕ', 'ﾖ',
    		'ｬ', 'ｭ', 'ｮ'
    	};
    	Character[] raLine = {
    		'ら', 'り', 'る', 'れ', 'ろ',
    		'ラ', 'リ', 'ル', 'レ', 'ロ',
    		'ﾗ', 'ﾘ', 'ﾙ', 'ﾚ', 'ﾛ'
    	};
    	Character[] waLine = {
    		'わ', 'ゐ', 'ゑ', 'を',
    		'ワ', 'ヰ', 'ヱ', 'ヲ',
    		'ﾜ', 'ｦ', 'ﾝ'
    	};
    	// Only the first character decides. Upper-casing first makes "a" and "A" share the heading
    	// "A".
    	final char headChar = arranhed.toUpperCase().charAt(0);
    	//japanese head converter
    	String result =
    			(Arrays.asList(aLine).contains(headChar) ?
	    				"あ"
	    			: Arrays.asList(kaLine).contains(headChar) ?
	    	    			"か"
	    	    		: Arrays.asList(saLine).contains(headChar) ?
	    	    				"さ"
	    	    			: Arrays.asList(taLine).contains(headChar) ?
	    	    					"た"
	    	    				: Arrays.asList(naLine).contains(headChar) ?
	    	    						"な"
	    	    					: Arrays.asList(haLine).contains(headChar) ?
	    	    							"は"
	    	    						: Arrays.asList(maLine).contains(headChar) ?
	    	    								"ま"
	    	    							: Arrays.asList(yaLine).contains(headChar) ?
	    	    									"や"
	    	    								: Arrays.asList(raLine).contains(headChar) ?
	    	    										"ら"
	    	    									: Arrays.asList(waLine).contains(headChar) ?
	    	    											"わ"
		    								: headChar <= 'z' && headChar >= 'a' ||
		    									headChar <= 'Z' && headChar >= 'A' ? String.valueOf(headChar)
	    	    								: getString(R.string.search_hint_send_a4_a3_mobile_other));
    	return "" + result;
    }
    
	/**
	 * Result of a load task: the entries to show, which these tasks fill with an empty list on
	 * failure, and the failure itself, which is null on success.
	 */
	private static class DisplayResult {
		public DisplayResult(ArrayList<FaxTxPhoneBookInfo> displayList, Exception error) {
			this.displayList = displayList;
			this.error = error;
		}
		public ArrayList<FaxTxPhoneBookInfo> displayList;
		public Exception error;
	}

	@Override
	public boolean onQueryTextChange(String strSearch) {
		PhoneNumListAdapter adapterTemp = phoneNumsListAdapter;
		if (adapterTemp != null) {
			Filter filterTemp = adapterTemp.getFilter();
			filterTemp.filter(strSearch);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String strSearch) {
		// Filters the same way as a change, then hides the keyboard and moves focus to the list.
		onQueryTextChange(strSearch);
		final InputMethodManager inputMethodManager = this.inputMethodManager;
		final ListView listView = phoneNumsListView;
		if (inputMethodManager != null && listView != null) {
			inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			listView.requestFocus();
		}
		return true;
	}
	
	/**
	 * Shared UI for the phone book loads: a cancelable spinner while loading and an error dialog
	 * prepared in advance. Subclasses supply doInBackground and, after calling this onPostExecute,
	 * copy the result into their own cache.
	 */
	private abstract class GetPhoneBookBase extends AsyncTaskWithTPE<Void, Void, DisplayResult> {
		ProgressDialog waitProgress = new ProgressDialog(FaxTxPhoneNumbersActivity.this); 
    	 
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FaxTxPhoneNumbersActivity.this);
		@Override
        protected void onPreExecute() {
			waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitProgress.setMessage(getString(R.string.processing));
			waitProgress.setCancelable(true);
			// Cancelling the spinner cancels the task with interruption; the device task then
			// falls back to the mobile tab in onCancelled.
			waitProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface progressDialogInterface) {
	            	cancel(true);
	            }
	        });
			waitProgress.setCanceledOnTouchOutside(false);
			waitProgress.show();
			alertDialogBuilder.setTitle(getString(R.string.common_error));
			alertDialogBuilder.setMessage(getString(R.string.e_05));
			alertDialogBuilder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	                if (dialog != null) {
	                    dialog.dismiss();
	                }
	            }
	        });
			alertDialogBuilder.setCancelable(true);
		}
		@Override
		protected void onPostExecute(DisplayResult result) {
			Exception e = result.error;
			ArrayList<FaxTxPhoneBookInfo> displayList = result.displayList;
			final PhoneNumListAdapter adapterTemp = Preconditions
						.checkNotNull(phoneNumsListAdapter);
			dispList.clear();
			dispList.addAll(displayList);
	        if (e != null) {
	        	alertDialogBuilder.create().show();
	        }
	        if (!isFinishing()) {
	        	waitProgress.dismiss();
	        }
	        adapterTemp.notifyDataSetChanged();
	        updateCurrentSelectNumbers();
		}
	}

	/**
	 * Loads the device speed-dial book through the adapter captured when the task is created.
	 */
	private class GetDeviceBookTask extends GetPhoneBookBase {
		/**
		 * Captured at construction, so a later change to mPhoenix does not affect a load that is
		 * already running.
		 */
		private final PhoenixControl px = mPhoenix;
		@Override
		protected DisplayResult doInBackground(Void... params) {
			// A non-empty cache is returned as it is, without contacting the device.
			if (hideListInDevice.size() > 0) {
				return new DisplayResult(hideListInDevice, null);
			}
			// An UNKNOWN dial prefix is refreshed from the fax function first, because
			// PhoneBookReader below is given this mode.
			if (dialPrefixMode.equals(OidFactory.BrDialPrefix.UNKNOWN) && mFaxTxFunc != null) {
				mFaxTxFunc.updateDialPrefixInfo();
				dialPrefixMode = mFaxTxFunc.getDialPrefixMode();
			}
			// Each failing step throws IOException, so every problem ends the same way: an empty
			// list plus the error, which makes onPostExecute show the error dialog. A
			// RuntimeException is handled the same way.
			try {
                final PhoenixControl px = this.px;
                if (px == null) {
                	throw new IOException("PhoenixControl is null");
                }
                px.createSession();
                // Only a GeneralPhoneBookCaps for the Speed book can provide the number
                // capabilities and the pause symbol needed below.
                PhoneBookCaps pbcaps = px.executeGetMfpCapabilities().getPhoneBook(PhoneBookType.Speed);
                if (!(pbcaps instanceof GeneralPhoneBookCaps)) {
                	throw new IOException("PhoenixControl doesn't have GeneralPhoneBookCaps.");
				}
				PhoneNumberCaps phoneNumberCaps = ((GeneralPhoneBookCaps) pbcaps).getPhoneNumberCaps(null);
				if (phoneNumberCaps == null) {
					throw new IOException("Can not get PhoneNumberCaps.");
				}
				// Stored on the activity and later passed into every device entry and into
				// onClickDone's results; an empty symbol counts as a failure.
				mfcPauseSymbol = phoneNumberCaps.getPauseSymbol(null) + "";
				if (mfcPauseSymbol.equals("")) {
					throw new IOException("MFC Pause Symbol is null.");
				}
                Vcards vcardList = px.executeGetPhoneBook(PhoneBookType.Speed);
                if (vcardList == null) {
                	throw new IOException("Vcards is null");
                }
                // Converts the vCards into entries using the current tab mode and dial prefix,
                // then sorts them with the comparator shared with the mobile book.
                ArrayList<FaxTxPhoneBookInfo> displayList = (new PhoneBookReader(phonebookMode, dialPrefixMode)).getPhoneBookInfoList(vcardList, mfcPauseSymbol);
                Collections.sort(displayList, new PhoneBookInfoComparator());
                return new DisplayResult(displayList, null);
            } catch (IOException e) {
            	final ArrayList<FaxTxPhoneBookInfo> emptyList = new ArrayList<FaxTxPhoneBookInfo>();
            	Log.e(TAG, e.getMessage());
            	return new DisplayResult(emptyList, e);
            }catch (RuntimeException e) {
            	final ArrayList<FaxTxPhoneBookInfo> emptyList = new ArrayList<FaxTxPhoneBookInfo>();
            	Log.e(TAG, e.getMessage());
            	return new DisplayResult(emptyList, e);
            } finally {
                try {
                	PhoenixControl px = this.px;
                	if( px != null ) { px.deleteSession(); }
                } catch (IOException e) {
                }
            }
		}

		@Override
		protected void onCancelled() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
					tabHost.setCurrentTabByTag("from_mobile");
					phonebookMode = PhoneBookDispMode.InMobile;
				}
			});
		}

		@Override
		protected void onPostExecute(DisplayResult result) {
			super.onPostExecute(result);
			ArrayList<FaxTxPhoneBookInfo> displayList = result.displayList;
			hideListInDevice.clear();
			hideListInDevice.addAll(displayList);
		}
    }

	/**
	 * Reads the phone's contacts off the UI thread and sorts them. This path records no error, so
	 * the error dialog is not shown for it.
	 */
	private class GetMobileBookTask extends GetPhoneBookBase {
		@Override
		protected DisplayResult doInBackground(Void... params) {
			ArrayList<FaxTxPhoneBookInfo> displayList =
					 (new PhoneBookReader(PhoneBookDispMode.InMobile, dialPrefixMode)).getPhoneBookInfoListFromMobile(FaxTxPhoneNumbersActivity.this, "");
	        Collections.sort(displayList, new PhoneBookInfoComparator());
			return new DisplayResult(displayList, null);
		}

		@Override
		protected void onPostExecute(DisplayResult result) {
			super.onPostExecute(result);
			ArrayList<FaxTxPhoneBookInfo> displayList = result.displayList;
			hideListInMobile.clear();
			hideListInMobile.addAll(displayList);
		}
    }
	
	/**
	 * Orders entries for display. Null entries go last. Each entry is keyed by its phonetic name
	 * or, when that is null or empty, its name. Keys whose heading is the other label go after all
	 * kana and letter keys, and the rest compare case-insensitively. Example: "bob" sorts before
	 * "Carl", and "#1 Office" after both.
	 */
	private class PhoneBookInfoComparator implements Comparator<FaxTxPhoneBookInfo> {
		@Override
		public int compare(FaxTxPhoneBookInfo p1, FaxTxPhoneBookInfo p2) {
			String phoneticName1, phoneticName2, other;
			if (p1 == null || p2 == null) {
				return p1 == null && p2 != null ? 1
						   : p1 != null ? -1 : 0;
			}
			phoneticName1 = p1.getPhoneticName();
			if (phoneticName1 == null || phoneticName1.equals("")) {
				phoneticName1 = p1.getName();
			}
			phoneticName2 = p2.getPhoneticName();
			if (phoneticName2 == null || phoneticName2.equals("")) {
				phoneticName2 = p2.getName();
			}
			other = getString(R.string.search_hint_send_a4_a3_mobile_other);
			boolean other1 = other.equals(getIndexStr(phoneticName1));
			boolean other2 = other.equals(getIndexStr(phoneticName2));
			return other1 && !other2 ?  1
					: !other1 && other2 ? -1 : phoneticName1.compareToIgnoreCase(phoneticName2);
		}
	}
	
	/**
	 * Each row shows a contact name, an optional section heading and one checkable line per phone
	 * number. Rows themselves are not clickable, so selection happens only through the number
	 * lines.
	 */
	private class PhoneNumListAdapter extends BaseAdapter implements Filterable {
	    PhoneBookFilter filter = null;
		@Override
		public Object getItem(int pos) {
			// A null slot is shown as an empty placeholder entry, using the device pause symbol in
			// the device tab and a comma otherwise.
			final Object item = dispList.get(pos);
			if (item == null) {
				if (phonebookMode.equals(PhoneBookDispMode.InDevice)) {
					return new FaxTxPhoneBookInfo(
							phonebookMode,
							dialPrefixMode,
							"",
							new ArrayList<String>(),
							"",
							mfcPauseSymbol);	
				}
				return new FaxTxPhoneBookInfo(
						phonebookMode,
						dialPrefixMode,
						"",
						new ArrayList<String>(),
						"",
						",");
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false for every row leaves all clicks to the inner views.
			return false;
		}

		@Override
		public int getCount() {
			return dispList.size();
		}
		
		@SuppressLint("InflateParams")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final FaxTxPhoneBookInfo pinfo = (FaxTxPhoneBookInfo) getItem(position);
			if (convertView instanceof LinearLayout) {
				convertView = (LinearLayout) convertView;
			} else {
				ArrayList<LinearLayout> subList = new ArrayList<LinearLayout>();
		        LinearLayout parentLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_send_a4_a3_phonelist_name, null);
	            for (int i = 0; i < pinfo.getNumsList().size(); i ++) {
	            	LinearLayout subLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_send_a4_a3_phonelist_number, null);
	            	parentLayout.addView(subLayout, parentLayout.getChildCount() - 1);
	            	subList.add(subLayout);
	            }
	            MyListViewHolder vh = new MyListViewHolder(parentLayout, subList);
	            parentLayout.setTag(vh);
	            convertView = parentLayout;
			}
			MyListViewHolder hodler = (MyListViewHolder)convertView.getTag();
			// A recycled row is reused only if its holder has exactly as many number lines as this
			// entry; otherwise a fresh row is inflated. Example: a row built for 2 numbers is
			// rebuilt to show a contact with 3.
			ArrayList<LinearLayout> subList = hodler != null && hodler.subList != null ? hodler.subList : null;
            if (subList == null || subList.size() != pinfo.getNumsList().size()) {            	
            	ArrayList<LinearLayout> subList2 = new ArrayList<LinearLayout>();
            	LinearLayout parentLayout2 = (LinearLayout) layoutInflater.inflate(R.layout.layout_send_a4_a3_phonelist_name, null);
            	for (int i = 0; i < pinfo.getNumsList().size(); i ++) {
            		LinearLayout subLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_send_a4_a3_phonelist_number, null);
            		parentLayout2.addView(subLayout, parentLayout2.getChildCount() - 1);
            		subList2.add(subLayout);
            	}
            	MyListViewHolder vh = new MyListViewHolder(parentLayout2, subList2);
            	parentLayout2.setTag(vh);
            	convertView = parentLayout2;
                hodler = (MyListViewHolder)convertView.getTag();
                subList = hodler != null && hodler.subList != null ? hodler.subList : null;
            }
            hodler.nameTv = (TextView) convertView.findViewById(R.id.phone_list_name);
            hodler.indexTv = (TextView) convertView.findViewById(R.id.phone_list_index);
            String headStr = pinfo.getName();
            if (hodler.nameTv != null) {
            	hodler.nameTv.setText(headStr);
            }
            String phoneticName = pinfo.getPhoneticName();
            // The heading comes from the phonetic name, or else the name, or else a space when
            // both are empty.
            headStr =
            		phoneticName != null && !phoneticName.equals("") ? phoneticName
		            		: headStr.length() > 0 ? headStr
		            		: " ";
            headStr = getIndexStr(""+ headStr.charAt(0));
    		// The heading appears on the first row and wherever it differs from the previous
    		// entry's heading, which groups correctly because dispList keeps the comparator's
    		// order.
    		if (position > 0) {
    			String currentHeadString = ((FaxTxPhoneBookInfo) getItem(position - 1)).getPhoneticName();
    			currentHeadString = 
    					currentHeadString == null || currentHeadString.equals("") ?
    							((FaxTxPhoneBookInfo) getItem(position - 1)).getName() : currentHeadString;
    			currentHeadString = getIndexStr(currentHeadString);
        		if (currentHeadString.equalsIgnoreCase(headStr)) {
        			if (hodler.indexTv != null) {
        				hodler.indexTv.setVisibility(View.GONE);
        			}
        		} else {
        			if (hodler.indexTv != null) {
    					hodler.indexTv.setVisibility(View.VISIBLE);
    					hodler.indexTv.setText(headStr);
        			}
        		}
        	} else {
        		if (hodler.indexTv != null) {
        			hodler.indexTv.setVisibility(View.VISIBLE);
        			hodler.indexTv.setText(headStr);
        		}
        	}
            for (int i = 0; i < pinfo.getNumsList().size(); i ++) {
                final int index2 = i;
                final View subLayout = hodler.subList.get(index2);
            	final CheckBox checkbox = (CheckBox) subLayout.findViewById(R.id.sub_fax_tx_phone_list_checkbox);
            	boolean checked = false;
            	// Only numbers the device can send to get a live checkbox; the others are forced
            	// to unselected and their box is disabled.
            	if (pinfo.getNumsList().get(index2).isAbleToSendToDevice()) {
            		checkbox.setEnabled(true);
            		// Fires on every change of the box, including those made by the click handlers
            		// below and by setChecked during binding, keeping the entry and the counters
            		// in step.
            		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					   @Override
					   public void onCheckedChanged(CompoundButton buttonView,
							   boolean isChecked) {
						   pinfo.getNumsList().get(index2).setSelected(isChecked);
						   updateCurrentSelectNumbers();
					   }
			        });
					checked = pinfo.getNumsList().get(index2).isSelected();
					checkbox.setChecked(checked);
		            subLayout.setClickable(true);
		            // Tapping the line toggles the box. Unchecking is allowed at any time;
		            // checking is allowed only while select_send_number is below 11. With the
		            // default extra of 1 this allows 10 numbers: at 9 selected the count is 10,
		            // and one more may be added.
		            subLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							boolean checked = checkbox.isChecked();
							if (checked || select_send_number < 11) {
								checkbox.setChecked(!checked);
								pinfo.getNumsList().get(index2).setSelected(!checked);
							} else {
								FaxTxUtil tempFunc = new FaxTxUtil(FaxTxPhoneNumbersActivity.this);
								tempFunc.showCannotAddNumDialog();
							}
						}
					});
		            // A direct tap has already toggled the box and run the change listener, which
		            // recounted select_send_number, before this runs. If the new check pushed the
		            // count past 11, it is undone and the limit dialog is shown. Example: with
		            // extra 1 and 10 already selected, an 11th check makes the count 12 and is
		            // reverted.
		            checkbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							boolean checked = checkbox.isChecked();
							if (checked && select_send_number > 11) {
								checkbox.setChecked(false);
								pinfo.getNumsList().get(index2).setSelected(false);
								FaxTxUtil tempFunc = new FaxTxUtil(FaxTxPhoneNumbersActivity.this);
								tempFunc.showCannotAddNumDialog();
							}
						}
					});
            	} else {
            		// The entry is unselected, and the old listener is replaced before setChecked,
            		// so clearing a recycled box cannot reach a listener bound to another entry.
            		pinfo.getNumsList().get(index2).setSelected(false);
            		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					   @Override
					   public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

					   }
					   });
                	checkbox.setChecked(checked);
                	checkbox.setEnabled(false);
                	// The empty handler replaces any click handler left on a recycled line.
                	subLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					});
                }
            	TextView numberTextView = (TextView) hodler.subList.get(index2).findViewById(R.id.sub_fax_tx_phone_list_tel_number);
            	numberTextView.setText(pinfo.getNumsList().get(index2).getNum());
					// Tapping the number text follows the same limit rule as tapping the line;
					// numbers that cannot be sent are grayed and their taps ignored.
					if (pinfo.getNumsList().get(index2).isAbleToSendToDevice()) {
						numberTextView.setTextColor(getResources().getColor(R.color.text_settings));
						numberTextView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
								boolean checked = checkbox.isChecked();
								if (checked || select_send_number < 11) {
									checkbox.setChecked(!checked);
									pinfo.getNumsList().get(index2).setSelected(!checked);
								} else {
									FaxTxUtil tempFunc = new FaxTxUtil(FaxTxPhoneNumbersActivity.this);
									tempFunc.showCannotAddNumDialog();
								}
							}
						});
					} else {
						numberTextView.setTextColor(getResources().getColor(R.color.literal_difgray));
						numberTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								return;
							}
						});
					}
            }
			return convertView;
		}

		@Override
		public Filter getFilter() {
			// One filter is created on first use and reused.
			if (filter == null) {
				filter = new PhoneBookFilter();
			}
			return filter;
		}
		/**
		 * Searches the current tab's cache rather than dispList, so both narrowing and widening a
		 * query start from the full list.
		 */
		private class PhoneBookFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				// The query is lower-cased. Names and phonetic names are compared lower-cased,
				// while numbers are matched as typed. An entry is added once even when several
				// fields match, and an empty query yields the whole cache.
				String keyWd = (charSequence + "").toLowerCase();
				final FilterResults filterResult = new FilterResults();
				if (keyWd.toString().length() > 0) {
					ArrayList<FaxTxPhoneBookInfo> filterItems = new ArrayList<FaxTxPhoneBookInfo>();
					int rawNum = getCurrentHideList().size();
					for (int iRow = 0; iRow < rawNum; iRow++) {
						FaxTxPhoneBookInfo f = getCurrentHideList().get(iRow);
						if (f.getName().toLowerCase().contains(keyWd) ||
								f.getPhoneticName().toLowerCase().contains(keyWd)) {
							filterItems.add(f); 
							continue;
						}
						for (FaxTxPhoneBookInfo.PhoneNumInfo num : f.getNumsList()) {
							if (num.getNum().contains(keyWd)) {
								filterItems.add(f);
								break;
							}
						}
					}
					filterResult.count = filterItems.size();
					filterResult.values = filterItems;
				} else {
					synchronized (this) {
						filterResult.values = getCurrentHideList();
						filterResult.count = getCurrentHideList().size();
					}
				}
				return filterResult;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and swaps the matches into dispList; a null result leaves
				// the list unchanged.
				if (results != null) {
					ArrayList<FaxTxPhoneBookInfo> filterItems = (ArrayList<FaxTxPhoneBookInfo>) results.values;
					if (filterItems != null) {
						dispList.clear();
						dispList.addAll(filterItems);
						PhoneNumListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		}

	}
	
	/**
	 * Holds a row's name and heading views plus its number lines; getView checks the line count
	 * before reusing a row.
	 */
	private static class MyListViewHolder{
		TextView nameTv;
		TextView indexTv;
		ArrayList<LinearLayout> subList;
		MyListViewHolder(View lw, ArrayList<LinearLayout> subList){
			if (lw != null) {
				this.indexTv = (TextView) lw.findViewById(R.id.phone_list_index);
				this.nameTv = (TextView) lw.findViewById(R.id.phone_list_name);
			}
			this.subList = subList;
		}
	}
	
	private void onClickMobileTag() {
		// Switches to the mobile book and titles the bar to match.
		phonebookMode = PhoneBookDispMode.InMobile;
		setPhoneNum(phonebookMode);
		setTitle(getString(R.string.send_phone_book_tab_mobile));
	}
	
	private void onClickDeviceTag() {
		// Without a device adapter the device tab cannot load, so the selection is pushed back to
		// the mobile tab, which fires the tab listener again for that tab.
		if (mPhoenix == null) {
			Log.e(TAG, "mPhoenix=null");
			final TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
			tabHost.setCurrentTabByTag("from_mobile");
		} else {
			phonebookMode = PhoneBookDispMode.InDevice;
			setPhoneNum(phonebookMode);
			setTitle(getString(R.string.send_phone_book_tab_device));
		}
	}
	
	/**
	 * Flattens the selections into one entry per selected number, device numbers first. Each entry
	 * is tagged with its source and its pause symbol, either the device's symbol or a comma. Both
	 * caches are scanned, so numbers hidden by the current search are included. The list is
	 * returned with RESULT_OK.
	 */
	private void onClickDone() {
		final Intent intent = new Intent();	
		ArrayList<FaxTxPhoneBookInfo> dataList = new ArrayList<FaxTxPhoneBookInfo>();
		for(FaxTxPhoneBookInfo info : hideListInDevice) {
			for (FaxTxPhoneBookInfo.PhoneNumInfo numInfo : info.getNumsList()) {
				if (numInfo.isSelected()) {
					FaxTxPhoneBookInfo item = new FaxTxPhoneBookInfo(
						dialPrefixMode,
						info.getName(),
						numInfo.getNum(),
						info.getPhoneticName(),
						mfcPauseSymbol);
					item.setType(FaxTxPhoneBookInfo.FaxTxPhoneType.InMFC);
					dataList.add(item);
				}
			}
		}
		for(FaxTxPhoneBookInfo info : hideListInMobile) {
			for (FaxTxPhoneBookInfo.PhoneNumInfo numInfo : info.getNumsList()) {
				if (numInfo.isSelected()) {
					FaxTxPhoneBookInfo item = new FaxTxPhoneBookInfo(
							dialPrefixMode,
							info.getName(),
							numInfo.getNum(),
							info.getPhoneticName(),
							",");
					item.setType(FaxTxPhoneBookInfo.FaxTxPhoneType.InPhone);
					dataList.add(item);
				}
			}
		}
		intent.putExtra(EXTRA_M_PHONE_BOOKS_LIST, dataList);
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(" ");
		if (this.dummyTitle == null) {
			this.dummyTitle = new TextView(this);
			this.dummyTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			this.dummyTitle.setTextColor(getResources().getColor(R.color.common_text_color));
		}
		
		if (this.dummyTitle != null) {
			this.dummyTitle.setText(title);
		}
	}
	
	/**
	 * Looks up the dial prefix mode and the device adapter in the background. When an adapter is
	 * found, the tab bar is made visible; if the device lacks the capability, mPhoenix stays null
	 * and the device tab remains unavailable.
	 */
	private class GetPhoenixTask extends AsyncTaskWithTPE<Void, Void, Void> {
		FaxTxFunc func;
		GetPhoenixTask(FaxTxFunc func) {
			this.func = func;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				func.updateDialPrefixInfo();
				dialPrefixMode = func.getDialPrefixMode();
				mPhoenix = func.getDevice().getPhoenixAdapter();
				// The view change is posted to the UI thread because this method runs in the
				// background.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (tabWidget != null && mPhoenix != null) {
							tabWidget.setVisibility(View.VISIBLE);
						}
					}
				});
			} catch (NotHasCapabilityException e) {
				mPhoenix = null;
			}
			return null;
		}
	}
}
