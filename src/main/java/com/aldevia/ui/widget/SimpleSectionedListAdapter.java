package com.aldevia.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Wraps a ListAdapter and inserts a title row before the rows that start a section. The title row
 * is inflated from the section layout given to the constructor; its root TextView (or its
 * android.R.id.text1) shows the section title. Positions seen by the list ("sectioned positions")
 * count the title rows; positions of the wrapped adapter do not.
 */
public class SimpleSectionedListAdapter extends BaseSectionedListAdapter {

    private final LayoutInflater mLayoutInflater;
    private final int mSectionResourceId;

    /**
     * A section starting at firstPosition of the wrapped adapter.
     */
    public static class Section implements BaseSectionedListAdapter.Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        public int getSectionedPosition() {
            return sectionedPosition;
        }

        public void setSectionedPosition(int sectionedPosition) {
            this.sectionedPosition = sectionedPosition;
        }
    }

    public SimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
        super(baseAdapter);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
    }

    /**
     * Inflates the section layout; its title goes into the layout itself when that is a
     * TextView, else into its android.R.id.text1.
     */
    @Override
    public View buildUiFromSection(BaseSectionedListAdapter.Section section, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
        }
        TextView titleView = findTitleView(view);
        if (titleView != null) {
            titleView.setText(section.getTitle());
        }
        return view;
    }

    private static TextView findTitleView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        View text = view.findViewById(android.R.id.text1);
        return (text instanceof TextView) ? (TextView) text : null;
    }
}
