/*
 * Suggests names for typed text in a list view. The Filter's worker thread asks
 * SearchThreadManager for names near the current map centre, blocks until the result list is
 * notified, and publishResults swaps that list in on the UI thread. mNames is only ever replaced,
 * never edited, so getView always reads one whole result.
 */
package com.evleria.traffic.poisearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evleria.maplet.MapCoordinate;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.mapper.panel.PanelSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入提示适配器: the names suggested by the server (type=2) for the typed text, around the map
 * centre. Each row is the layout given to the constructor, a TextView.
 */
public class InputAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Only the first entry of a result is compared with this marker, using equals.
	 */
	private static final String STOP_WORD = "STOP&&STOP";
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<String> mNames = new ArrayList<String>();
	private Filter mFilter;

	public InputAdapter(Context context, int resource)
	{
		mContext = context;
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return mNames.size();
	}

	@Override
	public String getItem(int position)
	{
		return mNames.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// The row layout must have a TextView at its root, because the view is cast straight
			// to TextView below.
			view = mInflater.inflate(mResource, parent, false);
		}
		((TextView) view).setText(getItem(position));
		return view;
	}

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
		{
			mFilter = new InputFilter();
		}
		return mFilter;
	}

	/**
	 * Runs the suggestion thread for the typed text and waits for its notify. A list that starts
	 * with the stop marker belongs to a search that was replaced, so it publishes nothing.
	 */
	private class InputFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			// A null constraint gives results whose values stay null; publishResults ignores
			// those, so the old suggestions stay shown.
			if (constraint == null)
			{
				return results;
			}
			MapCoordinate coor = new MapCoordinate();
			ApplicationEx mApplication = (ApplicationEx) mContext.getApplicationContext();
			mApplication.getMapAct().getMap().getController().getCenter(coor);
			List<String> resList = new ArrayList<String>();
			// The lock is held from before the search starts until wait() releases it, so a notify
			// from the search thread, which must own this monitor to call notify, cannot happen
			// before the wait begins and be missed.
			synchronized (resList)
			{
				SearchThreadManager.GetInstance().StartPOIInputSearch(resList, constraint.toString(), coor.x, coor.y);
				try
				{
					resList.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt returns empty results, which leaves the shown list unchanged.
					return results;
				}
			}
			if (resList.size() > 0 && STOP_WORD.equals(resList.get(0)))
			{
				return results;
			}
			results.values = resList;
			results.count = resList.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			if (results.values == null)
			{
				return;
			}
			// The worker's list becomes the adapter's data as it is, without a copy.
			mNames = (List<String>) results.values;
			notifyDataSetChanged();
			if (results.count > 0)
			{
				// 有提示时翻到提示页
				PanelSearch.toViewPagerItem(0);
			}
		}
	}
}
