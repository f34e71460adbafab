/*
 * Feeds an auto-complete field with saved history strings of one keyType, filtered by
 * case-insensitive substring and capped at maxResults. originalValues keeps the full set, while
 * values holds what the rows show. ValueFilter builds a new list from originalValues on a worker
 * thread, and publishResults swaps it into values on the UI thread. Each row's delete icon removes
 * its entry from the lists and from the DbControl history for keyType, then refreshes the list.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.cache.DbControl;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable
{
    private Context context;

    private List<String> values;
    private final Object lock = new Object();
    private List<String> originalValues;

    private ValueFilter filter;
    private int maxResults = 10;
    private DbControl store = null;
    private int keyType;

    /**
     * values must not be null, because the log text calls values.size(). One list object serves as
     * both values and originalValues until a filter result replaces values.
     */
    public AutoCompleteAdapter(Context context, List<String> values,
    		int maxResults, int keyType)
    {
    	this.keyType = keyType;
    	this.context = context;
        this.originalValues = values;
        this.maxResults = maxResults;
        this.values = values;
        store = DbControl.getInstance(context);
        log("size = " + values.size());
        
    }

    
	
	private void log(String msg)
	{
	}
	

    @Override
    public Filter getFilter()
    {
        // Created lazily and then reused, so every getFilter call returns the same ValueFilter.
        if (filter == null)
        {
            filter = new ValueFilter();
        }

        return filter;
    }
    
    @Override
    public int getCount()
    {
        return values.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return values.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they shift whenever a row is deleted or a filter replaces values.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ItemViewHolder holder;
        if (convertView == null)
        {
        	holder = new ItemViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_list_item_for_autocomplete, null);
            
            holder.nameView = (TextView)convertView.findViewById(R.id.simple_item_0);
            holder.deleteButton = (ImageView)convertView.findViewById(R.id.simple_item_1);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemViewHolder) convertView.getTag();
        }
        
        holder.nameView.setText(values.get(position));
        // A new listener is set on every bind and captures this bind's position, so a recycled row
        // deletes its current item.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
		{

				@Override
				public void onClick(View view)
				{
					// Before any filter result is published the two fields are one list: the first
					// remove already takes the entry out of both, and the second removes only a
					// further equal string, if one exists.
					String value = values.remove(position);
					originalValues.remove(value);
					store.deleteKeyHistory(value, keyType);
					
					AutoCompleteAdapter.this.notifyDataSetChanged();
					
				}
		});
        
        return convertView;
    }
    
    
    class ItemViewHolder
    {
    	TextView nameView;
    	ImageView deleteButton;
    }
    

    public int getOriginalCount()
    {
    	return originalValues != null ? originalValues.size() : 0;
    }


	private class ValueFilter extends Filter
    {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();
            
            // A null or empty prefix returns a copy of every original entry, with no maxResults
            // cap.
            if (prefix == null || prefix.length() == 0)
            {
                synchronized (lock)
                {
                    Log.i("tag", "mOriginalValues.size=" + originalValues.size());
                    ArrayList<String> list = new ArrayList<String>(originalValues);
                    results.values = list;
                    results.count = list.size();
                }
            }
            else
            {
                String prefixString = prefix.toString().toLowerCase();

                final int count = originalValues.size();
                final ArrayList<String> newValues = new ArrayList<String>(count);

                for (int i = 0; i < count; i++)
                {
                    final String value = originalValues.get(i);
                    final String valueText = value.toLowerCase();

                    // Case-insensitive substring match
                    if (valueText.contains(prefixString))
                    {
                        newValues.add(value);
                    }
                    
                    // A maxResults of zero or less disables the cap. With 10, the tenth match
                    // makes the size 10, which is above 9 and ends the scan.
                    if (maxResults > 0)
                    {
                        if (newValues.size() > maxResults - 1)
                        {
                            break;
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
                
            }

            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The cast holds because performFiltering always stores an ArrayList<String>. Zero
            // results invalidate the data set instead of notifying a change.
            values = (List<String>) results.values;
            log("mObjects size = " + values.size());
            
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }
}
