package com.mivitra.taxidriver.client.feature.signin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.client.core.model.AvisFleetCode;

import java.util.List;

/**
 * Rows of the fleet dialog. The row layout's root is a TextView showing the fleet's name.
 */
public class FleetCodeAdapter extends ArrayAdapter<AvisFleetCode> {

    public FleetCodeAdapter(Context context, int resource, List<AvisFleetCode> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getShowName());
        return view;
    }
}
