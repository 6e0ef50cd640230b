package com.aldevia.ui.widget;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a ListAdapter and inserts a row before the rows that start a section. Subclasses build the
 * section rows from their Section objects in buildUiFromSection. Positions seen by the list
 * ("sectioned positions") count the section rows; positions of the wrapped adapter do not.
 */
public abstract class BaseSectionedListAdapter extends BaseAdapter {

    private final ListAdapter mBaseAdapter;
    /**
     * Sections keyed by their sectioned position.
     */
    private final SparseArray<Section> mSections = new SparseArray<Section>();
    private boolean mValid = true;

    /**
     * A section starting at getFirstPosition() of the wrapped adapter. The adapter sets its
     * sectioned position in setSections.
     */
    public interface Section {
        CharSequence getTitle();

        int getFirstPosition();

        int getSectionedPosition();

        void setSectionedPosition(int sectionedPosition);
    }

    public BaseSectionedListAdapter(ListAdapter baseAdapter) {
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
     * Builds the row of one section.
     */
    public abstract View buildUiFromSection(Section section, View convertView, ViewGroup parent);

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
                return (o.getFirstPosition() == o1.getFirstPosition()) ? 0
                        : ((o.getFirstPosition() < o1.getFirstPosition()) ? -1 : 1);
            }
        });

        int offset = 0;
        for (Section section : sorted) {
            section.setSectionedPosition(section.getFirstPosition() + offset);
            mSections.append(section.getSectionedPosition(), section);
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
            if (mSections.valueAt(i).getFirstPosition() > position) {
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
            return ListView.INVALID_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).getSectionedPosition() > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * The list position of the section row that the given list position belongs to (the position
     * itself for a section row). Positions before the first section give the first section's
     * row; without sections the result is ListView.INVALID_POSITION.
     */
    public int getParentSectionPositionForPosition(int position) {
        if (mSections.size() == 0) {
            return ListView.INVALID_POSITION;
        }
        int result = mSections.keyAt(0);
        for (int i = 0; i < mSections.size(); i++) {
            int sectionedPosition = mSections.keyAt(i);
            if (sectionedPosition > position) {
                break;
            }
            result = sectionedPosition;
        }
        return result;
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
            return buildUiFromSection(mSections.get(position), convertView, parent);
        }
        return mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
    }
}
