package com.aldevia.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a ListAdapter and inserts a title row before the rows that start a section. The title row
 * is inflated from the section layout given to the constructor; its root TextView (or its
 * android.R.id.text1) shows the section title. Positions seen by the list ("sectioned positions")
 * count the title rows; positions of the wrapped adapter do not.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private final int mSectionResourceId;
    private final ListAdapter mBaseAdapter;
    /**
     * Sections keyed by their sectioned position.
     */
    private final SparseArray<Section> mSections = new SparseArray<Section>();
    private boolean mValid = true;

    /**
     * A section starting at firstPosition of the wrapped adapter.
     */
    public static class Section {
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
    }

    public SimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
        mBaseAdapter = baseAdapter;
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mValid = !mBaseAdapter.isEmpty();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mValid = false;
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Replaces the sections. They may come in any order; each one's sectioned position is its
     * first position plus the number of sections before it.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition) ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Position of the wrapped adapter to the list position, counting the section rows before it.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * List position to the position of the wrapped adapter; a section row gives
     * ListView.INVALID_POSITION.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return android.widget.ListView.INVALID_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public int getCount() {
        return (mValid ? mBaseAdapter.getCount() + mSections.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeaderPosition(position)
                ? mSections.get(position)
                : mBaseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? getViewTypeCount() - 1
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1; // the section rows
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeaderPosition(position)
                && mBaseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mBaseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeaderPosition(position)) {
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            }
            TextView titleView = findTitleView(view);
            if (titleView != null) {
                titleView.setText(mSections.get(position).title);
            }
            return view;
        }
        return mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
    }

    private static TextView findTitleView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        View text = view.findViewById(android.R.id.text1);
        return (text instanceof TextView) ? (TextView) text : null;
    }
}
