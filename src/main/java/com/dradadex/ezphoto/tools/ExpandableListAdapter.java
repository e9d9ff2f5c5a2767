/*
 * Fills an ExpandableListView from a list of group titles and a map from each title to its
 * VisaPassData rows. Groups are found by position in the title list, then by map key. Tapping a
 * row copies its width and height into the owning VisaPassDlg, sets that dialog's result flag and
 * dismisses it. The dialog supplies the context used for inflating layouts and reading strings.
 */
package com.dradadex.ezphoto.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradadex.ezphoto.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * This is the dialog, not an Android Context; getContext() supplies the inflater and m_context
     * supplies the string resources.
     */
    private VisaPassDlg _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<VisaPassData>> _listDataChild;

	public ExpandableListAdapter(VisaPassDlg context, List<String> listDataHeader,
								 HashMap<String, List<VisaPassData>> listChildData) {
        _context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Each title must have a map entry; a missing key makes get return null, and the next call
		// then throws.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final VisaPassData childItem = (VisaPassData) getChild(groupPosition, childPosition);

		// Recycled rows are reused, so every branch below sets visibility explicitly to clear a
		// previous row's state.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_child, null);
		}

		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
		// Type 1 hides the icon; otherwise a drawable takes precedence over the image resource id.
		if (childItem.getType() == 1) {
			ivIcon.setVisibility(View.GONE);
		} else {
			if (childItem.getDrawable() != null)
				ivIcon.setImageDrawable(childItem.getDrawable());
			else
				ivIcon.setImageResource(childItem.getImage());
			ivIcon.setVisibility(View.VISIBLE);
		}

		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		tvName.setText(childItem.getTitle());

		TextView tvPassport = (TextView) convertView.findViewById(R.id.tvPassport);
		// A null passport, visa or misc value hides that line; otherwise the passport and visa
		// lines get a label string prefixed.
		if (childItem.getPassport() != null) {
			tvPassport.setVisibility(View.VISIBLE);
			tvPassport.setText(_context.m_context.getResources().getString(R.string.passportc) + childItem.getPassport());
		} else {
			tvPassport.setVisibility(View.GONE);
		}

		TextView tvVisa = (TextView) convertView.findViewById(R.id.tvVisa);
		if (childItem.getVisa() != null) {
			tvVisa.setVisibility(View.VISIBLE);
			tvVisa.setText(_context.m_context.getResources().getString(R.string.visac) + childItem.getVisa());
		} else {
			tvVisa.setVisibility(View.GONE);
		}

		TextView tvMisc = (TextView) convertView.findViewById(R.id.tvMisc);
		if (childItem.getMisc() != null) {
			tvMisc.setVisibility(View.VISIBLE);
			tvMisc.setText(childItem.getMisc());
		} else {
			tvMisc.setVisibility(View.GONE);
		}

		// The listener is replaced on each bind so it captures the row now shown, not a recycled
		// one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_context.m_nNewWidth = childItem.getWidth();
				_context.m_nNewHeight = childItem.getHeight();
                _context.m_bResult = true;
                _context.dismiss();
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Same title-to-list lookup as getChild, with the same need for a map entry per title.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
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
			LayoutInflater infalInflater = (LayoutInflater) this._context.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_parent, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		ImageView ivIndicator = (ImageView) convertView.findViewById(R.id.ivIndicator);
		if (isExpanded) {
			// The indicator image follows the expanded state on each bind.
			ivIndicator.setImageResource(R.drawable.btn_indicator_down);
		} else {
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
