/*
 * Backs an expandable list in which each TravelServiceDetialLineInfo is a group whose list field
 * supplies the children, and marks at most one child as selected with a check icon. The selection
 * is the pair set by setSelectedPosition. A group's open and arrow icons follow expandedStates,
 * which only toggleGroup changes. Neither method refreshes views, so new state appears on the next
 * bind. For PinnedExpandableListView it reports pinned state 0 for every position.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model_new.TravelServiceDetialLineInfo;
import com.pelrirex.traveller.view.PinnedExpandableListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineListAdapter extends BaseExpandableListAdapter implements
		PinnedExpandableListView.PinnedHeaderAdapter
{

	private Activity activity;
	private List<TravelServiceDetialLineInfo> lines;
	/**
	 * -1 means nothing is selected, since no real position is negative.
	 */
	private int selectedGroupPosition = -1;
	private int selectedChildPosition = -1;
	private LayoutInflater inflater;

	/**
	 * Holds only groups passed to toggleGroup; any other group keeps the icon setup from its
	 * layout.
	 */
	private Map<Integer, Boolean> expandedStates = new HashMap<Integer, Boolean>();

	public LineListAdapter(Activity activity,
			List<TravelServiceDetialLineInfo> lines, Handler handler,
			PinnedExpandableListView expandableListView)
	{
		this.activity = activity;
		this.lines = lines;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount()
	{
		return lines.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A negative group, or a group whose list is null, counts as having no children.
		return groupPosition > -1 && lines.get(groupPosition).list != null ? lines
				.get(groupPosition).list.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupPosition > -1 ? lines.get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groupPosition > -1 ? lines.get(groupPosition).list
				.get(childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are plain positions, so they do not stay stable when lines changes.
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		// Inflates a new view on every call without reusing convertView, so no icon state carries
		// over between groups.
		View groupView = inflater.inflate(R.layout.all_line_group, null);

		TextView nameView = (TextView) groupView.findViewById(R.id.tvGroup);

		ImageView openIcon = (ImageView) groupView.findViewById(R.id.ivOpen);
		ImageView arrowIcon = (ImageView) groupView.findViewById(R.id.ivArrow);

		if (lines.get(groupPosition).list != null
				&& lines.get(groupPosition).list.size() > 0)
		{
			openIcon.setVisibility(View.VISIBLE);

		}

		// The isExpanded argument is not consulted; the icon state comes from expandedStates
		// alone.
		if (expandedStates.size() > 0
				&& expandedStates.containsKey(groupPosition))
		{
			boolean isE = expandedStates.get(groupPosition);
			if (isE)
			{
				openIcon.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.icon_arrow_open));

				arrowIcon.setVisibility(View.VISIBLE);
			} else
			{
				openIcon.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.icon_arrow_open_right));
				arrowIcon.setVisibility(View.GONE);
			}
		}

		nameView.setText(lines.get(groupPosition).name);
		return groupView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean param, View convertView, ViewGroup parent)
	{
		LineViewHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.all_line_item, null);

			holder = new LineViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.tvItem);
			holder.singleIcon = (ImageView) convertView
					.findViewById(R.id.ivSingle);
			holder.endIcon = (ImageView) convertView
					.findViewById(R.id.ivChildEnd);

			convertView.setTag(holder);

		} else
		{
			holder = (LineViewHolder) convertView.getTag();
		}

		holder.nameView.setText(lines.get(groupPosition).list.get(childPosition).name);

		// Both indices must match, because child positions repeat across groups. The else branch
		// clears a check left on a recycled row.
		if (selectedChildPosition == childPosition
				&& selectedGroupPosition == groupPosition)
		{
			holder.singleIcon.setImageResource(R.drawable.icon_check_selected);
		} else
		{
			holder.singleIcon.setImageResource(R.color.transparent);
		}

		// The end icon is hidden only on a group's last child; for example, child 2 of a
		// three-child group.
		if (childPosition == lines.get(groupPosition).list.size() - 1)
		{
			holder.endIcon.setVisibility(View.GONE);
		} else
		{
			holder.endIcon.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public int getPinnedState(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public void configurePinnedHeader(View v, int groupPosition,
			int childPosition, int alpha)
	{
	}

	public void setSelectedPosition(int g, int c)
	{
		selectedGroupPosition = g;
		selectedChildPosition = c;
	}

	public void toggleGroup(int group)
	{
		// A group's first toggle marks it expanded, and each later call flips it: three calls for
		// group 2 leave true, then false, then true.
		boolean isExpanded = true;
		if (expandedStates.containsKey(group))
		{
			isExpanded = !expandedStates.get(group);
		}
		expandedStates.put(group, isExpanded);
	}

	public class LineViewHolder
	{
		public TextView nameView;
		public ImageView endIcon;
		public ImageView singleIcon;
	}
}
