// Stand-in for the astickyheader library's SimpleSectionedListAdapter (dev.dworks.libs.astickyheader):
// wraps a list adapter and inserts a section header row before the item each Section starts at.
// Header rows are disabled and return their Section from getItem.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import dev.dworks.libs.astickyheader.ui.PinnedSectionListView;

public class SimpleSectionedListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private final BaseAdapter baseAdapter;
    private final LayoutInflater inflater;
    private final int sectionResourceId;
    private final int textResourceId;
    private Section[] sections = new Section[0];

    public static class Section {
        final int firstPosition;
        final CharSequence title;
        int sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        @Override
        public String toString() {
            return String.valueOf(title);
        }
    }

    public SimpleSectionedListAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId, int textResourceId) {
        this.baseAdapter = baseAdapter;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        inflater = LayoutInflater.from(context);
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Sections are ordered by their first item; each header sits just before that item.
     */
    public void setSections(Section[] newSections) {
        sections = newSections.clone();
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < sections.length; i++) {
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section sectionAt(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    private int sectionedToPosition(int position) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition > position) {
                break;
            }
            offset++;
        }
        return position - offset;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + sections.length;
    }

    @Override
    public Object getItem(int position) {
        Section section = sectionAt(position);
        return section != null ? section : baseAdapter.getItem(sectionedToPosition(position));
    }

    /**
     * The section adapter in the library also forwards hasStableIds to the wrapped adapter; this
     * stub keeps BaseAdapter's false, so the header ids below are never declared stable.
     */
    @Override
    public long getItemId(int position) {
        Section section = sectionAt(position);
        return section != null ? Integer.MAX_VALUE - Arrays.asList(sections).indexOf(section)
                : baseAdapter.getItemId(sectionedToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) != null ? baseAdapter.getViewTypeCount()
                : baseAdapter.getItemViewType(sectionedToPosition(position));
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == baseAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return sectionAt(position) == null && baseAdapter.isEnabled(sectionedToPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = sectionAt(position);
        if (section == null) {
            return baseAdapter.getView(sectionedToPosition(position), convertView, parent);
        }
        // Any recycled view is reused for a header without checking that it holds textResourceId,
        // so a view lacking it makes setText throw; the library's adapter inflates a new header
        // view in that case.
        View view = convertView != null ? convertView : inflater.inflate(sectionResourceId, parent, false);
        ((TextView) view.findViewById(textResourceId)).setText(section.title);
        return view;
    }
}
