/*
 * Supplies RouteItem rows to a ListView as RouteItemView rows, building a new view for an empty
 * slot and rebinding a recycled one through resetView. Every mutation calls notifyDataSetChanged
 * so an attached list redraws.
 */
package com.evleria.traffic.route;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class RouteItemArrayAdapter extends BaseAdapter
{
    private Context context;
    public ArrayList<RouteItem> items;
    private int ContextIndex;

    public RouteItemArrayAdapter(Context ctx)
    {
    	context = ctx;
    	items = new ArrayList<RouteItem>();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Always 0; rows are addressed by position only.
     */
    public long getItemId(int position)
    {
        return 0;
    }

    public void setContextIndex(int n)
    {
        ContextIndex = n;
    }

    /**
     * A recycled view is cast to RouteItemView, so this works only with views this adapter
     * produced itself.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        RouteItem item = items.get(position);
        if (convertView == null)
        {
            convertView = new RouteItemView(context,
            		item.getDrawable(),
                    item.getItemName(),
                    item.getItemDescribe(),
                    item.isHasLeaf(),
                    item.isIndex());
                        
            
        }
        else
        {
            ((RouteItemView) convertView).resetView(context, item.getDrawable(),
                    item.getItemName(),
                    item.getItemDescribe(),
                    item.isHasLeaf(),
                    item.isIndex()); 
        }
        
        
        return convertView;
    }

    /**
     * Inserts only before an existing row, since pos has to lie within 0..size-1; appending, or
     * inserting into an empty list, is silently ignored.
     */
    public void addItem(int pos, RouteItem it)
    {
        if (pos < 0 || pos >= items.size())
            return;
        items.add(pos, it);
        notifyDataSetChanged();
    }
    
    public void addItem(RouteItem it)
    {
        items.add(it);
        notifyDataSetChanged();
    }

    /**
     * Replaces row n; an n outside the list makes ArrayList throw IndexOutOfBoundsException.
     */
    public void updItem(int n, RouteItem it)
    {
        items.set(n, it);
        notifyDataSetChanged();
    }
}
