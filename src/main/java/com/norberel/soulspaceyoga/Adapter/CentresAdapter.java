package com.norberel.soulspaceyoga.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norberel.soulspaceyoga.Model.Centre;

import java.util.ArrayList;

/**
 * Rows for the centre picker dialogs: one single-choice row per centre, showing its name. Row
 * index equals list index; a null list shows no rows.
 */
public class CentresAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<Centre> centres;

    public CentresAdapter(Context context, ArrayList<Centre> centres)
    {
        this.context = context;
        this.centres = centres;
    }

    @Override
    public int getCount()
    {
        return centres == null ? 0 : centres.size();
    }

    @Override
    public Object getItem(int position)
    {
        return centres.get(position);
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
            // A CheckedTextView, so the dialog's single-choice check shows.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(centres.get(position).name);

        return view;
    }
}
