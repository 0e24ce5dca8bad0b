/*
 * An adapter that shows weekday name strings as non-selectable text views inflated under a given
 * theme.
 */
package com.obbetia.connect.healthmanager.core.controls.calender;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.R;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {

    /**
     * Built once in the constructor so that each weekday view takes its styling from
     * themeResource.
     */
    LayoutInflater localInflater;

    public WeekdayArrayAdapter(Context context, int textViewResourceId,
            List<String> objects, int themeResource) {
        super(context, textViewResourceId, objects);

        this.localInflater = getLayoutInflater(getContext(), themeResource);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false here and from isEnabled disables every header cell, so clicks and
        // selection are ignored.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused. A null parent means
        // the layout's own root parameters are not applied against the grid.
        TextView weekdayTextView = (TextView) localInflater
                .inflate(R.layout.weekday_textview, null);
        String weekday = getItem(position);
        weekdayTextView.setText(weekday);
        return weekdayTextView;
    }

    private LayoutInflater getLayoutInflater(Context context, int themeResource)
    {
        // Cloning the system inflater under a ContextThemeWrapper applies themeResource's
        // attributes to inflated views without changing the caller's context theme.
        Context contextThemeWrapper = new ContextThemeWrapper(context,
                themeResource);

        // Clone the inflater using the ContextThemeWrapper
        return ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .cloneInContext(contextThemeWrapper);
    }

}
