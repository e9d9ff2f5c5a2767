/*
 * Lets the user pick a paper size and a photo size, shows how many photos fit on one sheet, then
 * either opens an image picker and passes the chosen image plus the sizes to PrintResultActivity,
 * or returns the sizes to the caller. The starting paper and photo option come from the launching
 * intent. The spinner, the radio buttons, the custom-size dialog and the visa/passport list
 * adapter all write the shared current* fields and then call calculateCount. The finish-broadcast
 * receiver is registered in initView and removed in onDestroy, so initView must run exactly once
 * per creation.
 */
package com.dradadex.ezphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dradadex.ezphoto.tools.CustomRatioDlg;
import com.dradadex.ezphoto.tools.VisaPassData;
import com.dradadex.ezphoto.tools.VisaPassDlg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintActivity extends BaseActivity implements View.OnClickListener {
	Spinner spinnerPaperSize;

	TextView tvCount;

	TextView tvPhotoSize;

	/**
	 * Title, width and height of the chosen paper; they follow the spinner selection, are read by
	 * calculateCount and are sent in the outgoing extras.
	 */
	public String currentPaper;

	public int currentPaperHeight;

	public int currentPaperWidth;

	/**
	 * Current photo size, in the same units as the paper size, set by a radio option, the custom
	 * dialog or a tapped visa-list row.
	 */
	public int currentPhotoHeight;

	public int currentPhotoWidth;

	/**
	 * Photo size passed in by the caller; used only when the starting option is 4 or 5, whose size
	 * is not fixed.
	 */
	public int oldPhotoHeight;

	public int oldPhotoWidth;

	/**
	 * Options shown by the spinner; spinner positions index into this list, so its order is the
	 * menu order.
	 */
	private ArrayList<PaperSize> paperSizes;

	RadioButton radioID;

	RadioButton radioHalf;

	RadioButton radioFull;

	RadioButton radio_3545;

	RadioButton radio_custom;

	RadioButton radio_visapass;

	ExpandableListView expListView;

	PrintExpandListAdapter listAdapter;

	List<String> listDataHeader;

	HashMap<String, List<VisaPassData>> listDataChild;

	/**
	 * Photo option code: 0 ID, 1 half, 2 full, 3 the 3545 size, 4 custom, 5 a size from the visa
	 * list; sent out as "OptionIndex" so a later launch can restore the choice.
	 */
	int currentOption = 0;

	public String oldPaper = "";

	public int oldPhoto = 0;

	private AdView mAdView;

	/**
	 * When true the OK button opens an image picker; when false it hands the current settings back
	 * to the caller through setResult.
	 */
	public boolean bIsNew = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);
		// Each extra falls back to a default when absent, except "Paper", which may come back
		// null.
		bIsNew = getIntent().getBooleanExtra("IsNew", true);
		oldPaper = getIntent().getStringExtra("Paper");
		oldPhoto = getIntent().getIntExtra("OptionIndex", 0);
		oldPhotoWidth = getIntent().getIntExtra("PhotoWidth", 0);
		oldPhotoHeight = getIntent().getIntExtra("PhotoHeight", 0);
		String lang = this.getResources().getConfiguration().locale
				.getLanguage();
		// A missing or empty paper title becomes "4x6", or "A4" for Korean ("ko") locales, whose
		// spinner list has no inch sizes (see initView).
		if (oldPaper == null) {
			if (!(lang.equals("ko"))) {
				oldPaper = "4x6";
			} else
				oldPaper = "A4";
		} else if (oldPaper.equals("")) {
			if (!(lang.equals("ko"))) {
				oldPaper = "4x6";
			} else
				oldPaper = "A4";
		}
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		radioID = (RadioButton) findViewById(R.id.radio_id);
		radioHalf = (RadioButton) findViewById(R.id.radio_half);
		radioFull = (RadioButton) findViewById(R.id.radio_full);
		radio_3545 = (RadioButton) findViewById(R.id.radio_3545);
		radio_custom = (RadioButton) findViewById(R.id.radio_custom);
		radio_visapass = (RadioButton) findViewById(R.id.radio_visapass);
		tvCount = (TextView) findViewById(R.id.textview_print_count);
		tvPhotoSize = (TextView) findViewById(R.id.tvPhotoSize);
		spinnerPaperSize = (Spinner) findViewById(R.id.spinner_paper_size);

		paperSizes = new ArrayList<PaperSize>();
		String lang = this.getResources().getConfiguration().locale
				.getLanguage();
		// Inch sizes are listed only outside Korean locales, so spinner positions differ by
		// locale; papers are matched by title rather than by index.
		if (!lang.equals("ko")) {
			paperSizes.add(new PaperSize("4x6", 1200, 1800));
			paperSizes.add(new PaperSize("5x7", 1500, 2100));
		}
		paperSizes.add(new PaperSize("A3", 3508, 4961));
		paperSizes.add(new PaperSize("A4", 2480, 3508));
		paperSizes.add(new PaperSize("A5", 1748, 2480));
		paperSizes.add(new PaperSize("A6", 1240, 1748));
		paperSizes.add(new PaperSize("B5", 2079, 2953));
		paperSizes.add(new PaperSize("B4", 2953, 4169));
		paperSizes.add(new PaperSize("B3", 4169, 5906));

		PaperSizeAdapter adapter = new PaperSizeAdapter(this, paperSizes);
		spinnerPaperSize.setAdapter(adapter);
		// Select the paper whose title matches; if none matches, nothing is set here and the
		// current* paper fields keep their earlier values.
		if (oldPaper != null) {
			for (int i = 0; i < paperSizes.size(); i++) {
				if (paperSizes.get(i).getTitle().equals(oldPaper)) {
					currentPaper = paperSizes.get(i).getTitle();
					currentPaperWidth = paperSizes.get(i).getWidth();
					currentPaperHeight = paperSizes.get(i).getHeight();
					spinnerPaperSize.setSelection(i);
					break;
				}
			}
		} else {
			currentPaper = paperSizes.get(0).getTitle();
			currentPaperWidth = paperSizes.get(0).getWidth();
			currentPaperHeight = paperSizes.get(0).getHeight();
			spinnerPaperSize.setSelection(0);
		}

		currentOption = oldPhoto;
		// Restores the option passed in; the fixed sizes for 0 to 3 must match those in onClick,
		// while 4 and 5 reuse the caller's width and height and show them in px.
		switch (oldPhoto) {
		case 0:
			currentPhotoWidth = 295;
			currentPhotoHeight = 354;
			radioID.setChecked(true);
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_id_photo_size) + "cm");
			break;
		case 1:
			currentPhotoWidth = 354;
			currentPhotoHeight = 472;
			radioHalf.setChecked(true);
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_half_card_size) + "cm");
			break;
		case 2:
			currentPhotoWidth = 591;
			currentPhotoHeight = 827;
			radioFull.setChecked(true);
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_full_card_size) + "cm");
			break;
		case 3:
			currentPhotoWidth = 413;
			currentPhotoHeight = 531;
			radio_3545.setChecked(true);

			tvPhotoSize
					.setText(getResources().getString(R.string.kind_3545) + "cm");
			break;
		case 4:
			currentPhotoWidth = oldPhotoWidth;
			currentPhotoHeight = oldPhotoHeight;
			tvPhotoSize.setText(currentPhotoWidth + "x" + currentPhotoHeight
					+ "px");
			radio_custom.setChecked(true);
			break;
		case 5:
			currentPhotoWidth = oldPhotoWidth;
			currentPhotoHeight = oldPhotoHeight;
			tvPhotoSize.setText(currentPhotoWidth + "x" + currentPhotoHeight
					+ "px");
			radio_visapass.setChecked(true);
			break;
		}
		// Each user pick overwrites the paper fields and recounts.
		spinnerPaperSize
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// selected normal item
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						PaperSize p = paperSizes.get(position);
						currentPaper = p.getTitle();
						currentPaperWidth = p.getWidth();
						currentPaperHeight = p.getHeight();

						calculateCount();
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

		radioID.setOnClickListener(this);
		radioFull.setOnClickListener(this);
		radioHalf.setOnClickListener(this);
		findViewById(R.id.radio_3545).setOnClickListener(this);
		findViewById(R.id.radio_custom).setOnClickListener(this);
		findViewById(R.id.radio_visapass).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);

		// Any "com.dradadex.ezphoto.allfinish" broadcast closes this screen. The receiver is
		// unregistered in onDestroy.
		IntentFilter itFilter = new IntentFilter();	
		itFilter.addAction("com.dradadex.ezphoto.allfinish");		
		this.registerReceiver(myReceiver, itFilter);
		
		// Must run before any radio click can arrive, since onClick uses expListView for every
		// option.
		initVisaPass();

		// First count uses the paper and photo sizes restored above.
		calculateCount();

		setAdmobAds();
	}

	/**
	 * Adds a 60-unit margin to the photo width and height, uses integer division to get whole
	 * photos per row and per column, and shows their product. Example: 4x6 paper (1200x1800) with
	 * option 0 (295x354) gives 1200/355 = 3 across and 1800/414 = 4 down, so 12.
	 */
	public void calculateCount() {

		int pw = currentPaperWidth;
		int ph = currentPaperHeight;
		int burderline = 60;
		int countx = pw / (currentPhotoWidth + burderline);
		int county = ph / (currentPhotoHeight + burderline);

		tvCount.setText(String.valueOf(countx * county));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the picker started by the OK button when bIsNew is true; a cancelled
		// pick, or a result without data or a URI, does nothing.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			if (null == data) {
				return;
			}

			Uri uFile = data.getData();
			if (uFile == null)
				return;
			// The picked image and all current paper and photo settings go to the result screen;
			// this activity stays open behind it.
			Intent it = new Intent(this, PrintResultActivity.class);
			it.setData(uFile);
			it.putExtra("title",
					this.getResources().getString(R.string.print_household));
			it.putExtra("PhotoSizeWidth", currentPhotoWidth);
			it.putExtra("PhotoSizeHeight", currentPhotoHeight);
			it.putExtra("Paper", currentPaper);
			it.putExtra("PaperWidth", currentPaperWidth);
			it.putExtra("PaperHeight", currentPaperHeight);
			it.putExtra("OptionIndex", currentOption);

			startActivity(it);
		}
	}

	/**
	 * Name and size of one paper choice, in the same units as the photo sizes.
	 */
	public class PaperSize {
		private String title;

		private int width;

		private int height;

		public PaperSize(String title, int width, int height) {
			super();
			this.title = title;
			this.width = width;
			this.height = height;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	/**
	 * getView builds the closed spinner from count_layout, and getDropDownView builds each
	 * open-list row from count_dropdown_layout through the private initView; the 0 resource id
	 * given to super goes unused because both view methods inflate their own layouts.
	 */
	public class PaperSizeAdapter extends ArrayAdapter<PaperSize> implements
			SpinnerAdapter {

		public PaperSizeAdapter(Context context, ArrayList<PaperSize> list) {
			super(context, 0, list);
		}

		private View initView(int position, View convertView) {

			PaperSize item = getItem(position);

			// A recycled convertView already has the layout, so only its text is reset.
			if (convertView == null) {
				convertView = View.inflate(PrintActivity.this,
						R.layout.count_dropdown_layout, null);
			}

			CheckedTextView textView = (CheckedTextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(item.getTitle());
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PaperSize item = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.count_layout, parent, false);
			}

			TextView tvName = (TextView) convertView
					.findViewById(android.R.id.text1);

			tvName.setText(item.getTitle());

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return initView(position, convertView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			if (bIsNew) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(Intent.createChooser(i, null),
						2);

			} else {
				// Editing an existing print: hand the settings back as the result instead of
				// picking a new image.
				Intent it = new Intent();
				it.putExtra("PhotoSizeWidth", currentPhotoWidth);
				it.putExtra("PhotoSizeHeight", currentPhotoHeight);
				it.putExtra("Paper", currentPaper);
				it.putExtra("PaperWidth", currentPaperWidth);
				it.putExtra("PaperHeight", currentPaperHeight);
				it.putExtra("OptionIndex", currentOption);
				setResult(RESULT_OK, it);
				finish();
			}
			break;
		// Each fixed-size option hides the visa list, stores its code and size, recounts and shows
		// its size label; these values must match the cases in initView.
		case R.id.radio_id:
			expListView.setVisibility(View.INVISIBLE);
			currentOption = 0;
			currentPhotoWidth = 295;
			currentPhotoHeight = 354;

			calculateCount();
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_id_photo_size) + "cm");
			break;
		case R.id.radio_full:
			expListView.setVisibility(View.INVISIBLE);
			currentOption = 2;
			currentPhotoWidth = 591;
			currentPhotoHeight = 827;

			calculateCount();
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_full_card_size) + "cm");
			break;
		case R.id.radio_half:
			expListView.setVisibility(View.INVISIBLE);
			currentOption = 1;
			currentPhotoWidth = 354;
			currentPhotoHeight = 472;

			calculateCount();
			tvPhotoSize.setText(getResources()
					.getString(R.string.kind_half_card_size) + "cm");
			break;
		case R.id.radio_3545:
			expListView.setVisibility(View.INVISIBLE);
			currentOption = 3;
			currentPhotoWidth = 413;
			currentPhotoHeight = 531;
			calculateCount();
			tvPhotoSize.setText(getResources().getString(R.string.kind_3545)
					+ "cm");
			break;
		case R.id.radio_custom:
			expListView.setVisibility(View.INVISIBLE);
			// The dialog opens with the current photo size.
			CustomRatioDlg dlg = new CustomRatioDlg(this, currentPhotoWidth,
					currentPhotoHeight);
			dlg.show();
			// On dismiss, only a confirmed dialog (m_bResult true) changes the size and sets
			// option 4; the float results are truncated to int, and a cancelled dialog leaves the
			// previous size and option.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					CustomRatioDlg dlg = (CustomRatioDlg) dialog;
					if (dlg.m_bResult == true) {
						currentPhotoWidth = (int) dlg.m_fNewWidth;
						currentPhotoHeight = (int) dlg.m_fNewHeight;
						currentOption = 4;
						calculateCount();

						tvPhotoSize.setText(currentPhotoWidth + "x"
								+ currentPhotoHeight + "px");
					}
				}
			});
			break;
		case R.id.radio_visapass:

			// Only reveals the list; option 5 and the size are set when a row is tapped, in
			// PrintExpandListAdapter.
			expListView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			
			if ("com.dradadex.ezphoto.allfinish".equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initView.
		this.unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	/**
	 * Initialises the ads library and requests a banner; the ad view is made visible only once an
	 * ad has loaded.
	 */
	private void setAdmobAds() {
		MobileAds.initialize(this, getResources().getString(R.string.banner_ad_app_id));
		mAdView = (AdView) findViewById(R.id.ad_view);
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	            .build();
	    
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	super.onAdLoaded();
		        mAdView.setVisibility(View.VISIBLE);
		    }
		});
	}
	
	/**
	 * loadSizeGroups fills the header list and child map, and the adapter keeps these same
	 * objects; the list stays hidden until the visa option is chosen.
	 */
	private void initVisaPass() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<VisaPassData>>();
		
		VisaPassDlg.loadSizeGroups(this, listDataHeader, listDataChild);
		
		expListView = (ExpandableListView) findViewById(R.id.expandableList);
		listAdapter = new PrintExpandListAdapter(this, listDataHeader, listDataChild);

		// setting list adapter
		expListView.setAdapter(listAdapter);

		expListView.setVisibility(View.INVISIBLE);
	}
}
