/*
 * Feeds the visa/passport size list in PrintActivity: groups are the header strings, and each
 * group's children are found by using its header as a key into the child map. Row views are
 * recycled, so each view property is set in both branches on every bind. Tapping a child writes
 * its size and option 5 straight into the activity's public fields, triggers a recount there, and
 * records the tapped position so that one row at a time is drawn highlighted.
 */
package com.dradadex.ezphoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradadex.ezphoto.tools.VisaPassData;

import java.util.HashMap;
import java.util.List;

public class PrintExpandListAdapter extends BaseExpandableListAdapter {

	private PrintActivity _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child items
	private HashMap<String, List<VisaPassData>> _listDataChild;
	
	/**
	 * Group and child of the tapped row; -1 means nothing has been tapped yet, so no row is
	 * highlighted.
	 */
	private int nSelectedGroupIndex = -1;
	private int nSelectedChildIndex = -1;
	
	public PrintExpandListAdapter(PrintActivity context, List<String> listDataHeader,
			HashMap<String, List<VisaPassData>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
        // The header string is the key into the child map, so every header must have an entry
        // there.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions that are unique only within a group, which is why hasStableIds
		// returns false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final VisaPassData childItem = (VisaPassData) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_child,
					null);
		}

		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
		// Type 1 rows have no icon; other rows prefer a drawable and fall back to an image
		// resource id.
		if(childItem.getType() == 1)
		{
			ivIcon.setVisibility(View.GONE);
		}
		else {
			if(childItem.getDrawable() != null)
			{
				ivIcon.setImageDrawable(childItem.getDrawable());
			}
			else{
				ivIcon.setImageResource(childItem.getImage());
			}
			ivIcon.setVisibility(View.VISIBLE);
		}
		
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		tvName.setText(childItem.getTitle());
		
		TextView tvPassport = (TextView) convertView.findViewById(R.id.tvPassport);
		// Each optional text is shown with its label prefix when present and hidden when null, so
		// a recycled row never keeps an earlier row's text.
		if(childItem.getPassport() != null)
		{
			tvPassport.setVisibility(View.VISIBLE);
			tvPassport.setText(this._context.getResources().getString(R.string.passportc) + childItem.getPassport());
		}
		else{
			tvPassport.setVisibility(View.GONE);
		}
		
		
		TextView tvVisa = (TextView) convertView.findViewById(R.id.tvVisa);
		if(childItem.getVisa() != null)
		{
			tvVisa.setVisibility(View.VISIBLE);
			tvVisa.setText(this._context.getResources().getString(R.string.visac) + childItem.getVisa());
		}
		else{
			tvVisa.setVisibility(View.GONE);
		}
		
		TextView tvMisc = (TextView) convertView.findViewById(R.id.tvMisc);
		if(childItem.getMisc() != null)
		{
			tvMisc.setVisibility(View.VISIBLE);
			tvMisc.setText(childItem.getMisc());
		}
		else{
			tvMisc.setVisibility(View.GONE);
		}
		
		LinearLayout ll_bar_layout = (LinearLayout)convertView.findViewById(R.id.llBarLayout);		
		
		// The background is set in both cases because a recycled view may previously have been the
		// highlighted row.
		if(nSelectedGroupIndex == groupPosition && nSelectedChildIndex == childPosition)
			ll_bar_layout.setBackgroundColor(0xffa0a0a0);
		else
			ll_bar_layout.setBackgroundColor(0xffffffff);

		// A new listener on each bind captures this row's item and positions.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Option 5 and the item's size go to the activity before recounting, so
				// calculateCount sees the new size; the size label is updated after.
				_context.currentOption = 5;
				_context.currentPhotoWidth = childItem.getWidth();
				_context.currentPhotoHeight = childItem.getHeight();
				_context.calculateCount();
				
				nSelectedGroupIndex = groupPosition;
				nSelectedChildIndex = childPosition;
								
				_context.tvPhotoSize.setText(_context.currentPhotoWidth 
						+ "x" + _context.currentPhotoHeight + "px");
				
				// Rebinding every row moves the highlight from the previous row to the tapped one.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_parent,
					null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		ImageView ivIndicator = (ImageView)convertView.findViewById(R.id.ivIndicator);
		// The arrow image follows the group's expanded state and is reset on each bind, since
		// views are recycled.
		if(isExpanded)
		{
			ivIndicator.setImageResource(R.drawable.btn_indicator_down);
		}
		else{
			ivIndicator.setImageResource(R.drawable.btn_indicator_up);
		}
		
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
