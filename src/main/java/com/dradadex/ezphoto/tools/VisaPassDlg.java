/*
 * Builds the preset sizes that the dialog shows as three expandable groups: a few fixed common
 * sizes, per-country sizes read from a JSON asset with a flag image per entry, and a fixed set of
 * social network sizes. onCreate sets up an untitled dialog with a transparent window, fills the
 * header list and the child map, and passes both to ExpandableListAdapter along with the dialog
 * itself. Each group's children are stored in the map under the same resource string that is used
 * as its header.
 */
package com.dradadex.ezphoto.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ExpandableListView;

import com.dradadex.ezphoto.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the preset sizes (common, by country, social networks); tapping a row hands its
 * size back in dots through the public fields and closes.
 */
public class VisaPassDlg extends Dialog {
	/**
	 * Kept from the constructor so that onCreate can reach resources and assets when it loads the
	 * size groups.
	 */
	public Context m_context = null;
	public int m_nNewWidth, m_nNewHeight;
	public boolean m_bResult = false;

	public VisaPassDlg(Context context) {
		super(context, R.style.SampleTheme);
		m_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android refuses to change window features
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the layout's own drawing visible around the
		// list.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_visa_pass);

		List<String> listDataHeader = new ArrayList<String>();
		HashMap<String, List<VisaPassData>> listDataChild = new HashMap<String, List<VisaPassData>>();
		// Group order follows the order in which headers were appended to listDataHeader, since a
		// HashMap keeps no order.
		loadSizeGroups(m_context, listDataHeader, listDataChild);
		ExpandableListView expListView = (ExpandableListView) findViewById(R.id.expandableList);
		expListView.setAdapter(new ExpandableListAdapter(this, listDataHeader, listDataChild));
	}

	/**
	 * Appends to the caller's collections rather than replacing them, so calling it twice adds
	 * every header again. The second put for a repeated header replaces the earlier child list.
	 */
	public static void loadSizeGroups(Context context, List<String> listDataHeader,
			HashMap<String, List<VisaPassData>> listDataChild) {
		List<VisaPassData> most_lists = new ArrayList<VisaPassData>();
		listDataHeader.add(context.getResources().getString(R.string.most_common_sizes));
		
		most_lists.add(new VisaPassData(1, context.getResources().getString(
				R.string.visapass01_name), context.getResources().getString(
				R.string.visapass01_passport), context.getResources().getString(
				R.string.visapass01_visa), null, 0, 600, 600));
		
		most_lists.add(new VisaPassData(1, context.getResources().getString(
				R.string.visapass02_name), context.getResources().getString(
				R.string.visapass02_passport), context.getResources().getString(
				R.string.visapass02_visa), null, 0, 413, 531));
		
		// This common size passes null for the fourth argument, where the other two pass a string.
		most_lists.add(new VisaPassData(1, context.getResources().getString(
				R.string.visapass03_name), context.getResources().getString(
				R.string.visapass03_passport), null, null, 0, 413, 531));
		listDataChild.put(context.getResources().getString(R.string.most_common_sizes), most_lists); // Header, Child data

		listDataHeader.add(context.getResources().getString(R.string.choose_your_country));
		// Adding child data
		List<VisaPassData> por_lists = new ArrayList<VisaPassData>();
		String json = null;
		try {
            InputStream is = context.getAssets().open("country_pass_size.json");
            // The buffer is sized from available() and filled by a single read of the asset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Converts the bytes with the platform's default charset.
            json = new String(buffer);
            try
    		{
    			JSONObject objs = new JSONObject(json);
    			JSONArray sizes_array = objs.getJSONArray("sizes");
    			String strName = "";
    			String strCountry = "";
    			String strDetail = "";
    			int nWidth = 0;
    			int nHeight = 0;
    			InputStream ims = null;
    			for(int i = 0 ; i <sizes_array.length();i++)
    			{
    				JSONObject obj = sizes_array.getJSONObject(i);
    				strName = obj.getString("name");
    				strCountry = obj.getString("country");
    				strDetail = obj.getString("detail");
    				
    				nWidth = obj.getInt("width");
    				nHeight = obj.getInt("height");
    				// The flag asset name comes from the entry's country field; for example,
    				// country "fr" gives flag_fr.png. If that asset is missing, open throws
    				// IOException, which the outer catch handles. This ends the loop and keeps the
    				// countries added before it.
    				String imgFileName = "flag_"+strCountry+".png";
    				ims = context.getAssets().open(imgFileName);
    				Drawable d = Drawable.createFromStream(ims, null);   					
    				por_lists.add(new VisaPassData(2, strName, null, null, strDetail, d, nWidth, nHeight));
    			}
    		} catch (JSONException e) {
    		    Log.d("VISAPassDlg", "JSON Parsing error");
    		}
        } 
        catch (IOException ex) {
            Log.d("VISAPassDlg", "Cannot read json file");
        }
		
		// This runs after both catches, so the country group always exists, though it may be empty
		// or only partly filled.
		listDataChild.put(context.getResources().getString(R.string.choose_your_country), por_lists); // Header, Child data

		listDataHeader.add(context.getResources().getString(R.string.choose_social_network));
		// Adding child data
		List<VisaPassData> countries = new ArrayList<VisaPassData>();
		// Unlike the country entries, these pass a drawable resource id and a fixed detail string
		// in pixels.
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.instagram), null, null, "612 x 612(px)", R.drawable.icon_instagram, 612, 612));
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.facebook_cover), null, null, "851 x 315(px)", R.drawable.icon_facebook, 851, 315));
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.pinterest_post), null, null, "736 x 736(px)", R.drawable.icon_pinterest, 736, 736));
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.google_header), null, null, "2120 x 1192(px)", R.drawable.icon_google, 2120, 1192));
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.linkedin_cover), null, null, "646 x 220(px)", R.drawable.icon_linkedin, 646, 220));
		countries.add(new VisaPassData(2, context.getResources().getString(
				R.string.twitter_cover), null, null, "520 x 260(px)", R.drawable.icon_twitter, 520, 260));
		listDataChild.put(context.getResources().getString(R.string.choose_social_network), countries); // Header, Child data
	}
}
