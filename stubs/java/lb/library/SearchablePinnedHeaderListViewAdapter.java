// Stand-in for the pinned-header ListView library's SearchablePinnedHeaderListViewAdapter
// (lb.library): the adapter of a PinnedHeaderListView over a list of items grouped in sections by
// a SectionIndexer. It binds the section header of each row and of the pinned header, and filters
// its items with doFilter, telling an OnSearchResultListener the result.
package lb.library;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class SearchablePinnedHeaderListViewAdapter<T> extends BaseAdapter implements SectionIndexer,
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter, Filterable {
    private SectionIndexer sectionIndexer;
    private int headerBackgroundColor = Color.WHITE;
    private int headerTextColor = Color.BLACK;
    private ArrayList<T> filterListCopy;
    private OnSearchResultListener resultListener;
    private Filter filter;

    public abstract boolean doFilter(T item, CharSequence constraint);

    public abstract ArrayList<T> getOriginalList();

    public abstract CharSequence getSectionTitle(int sectionIndex);

    public void setSectionIndexer(SectionIndexer indexer) {
        sectionIndexer = indexer;
    }

    public void setPinnedHeaderBackgroundColor(int color) {
        headerBackgroundColor = color;
    }

    public void setPinnedHeaderTextColor(int color) {
        headerTextColor = color;
    }

    public void setResultListener(OnSearchResultListener listener) {
        resultListener = listener;
    }

    /**
     * The items the last filtering kept, or null when no filter is applied.
     */
    public ArrayList<T> getFilterListCopy() {
        return filterListCopy;
    }

    private ArrayList<T> shownList() {
        return filterListCopy != null ? filterListCopy : getOriginalList();
    }

    @Override
    public int getCount() {
        ArrayList<T> list = shownList();
        return list != null ? list.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return shownList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer != null ? sectionIndexer.getSections() : new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        return sectionIndexer != null ? sectionIndexer.getPositionForSection(section) : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer != null ? sectionIndexer.getSectionForPosition(position) : -1;
    }

    /**
     * Shows the header text on the first row of a section and hides it elsewhere; the divider, if
     * any, shows except above the next section.
     */
    public void bindSectionHeader(TextView headerView, View dividerView, int position) {
        int section = getSectionForPosition(position);
        if (section >= 0 && getPositionForSection(section) == position) {
            headerView.setText(getSectionTitle(section));
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            boolean lastOfSection = section >= 0 && section + 1 < getSections().length
                    && getPositionForSection(section + 1) == position + 1;
            dividerView.setVisibility(lastOfSection ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (sectionIndexer == null || position < 0 || position >= getCount() || getSections().length == 0) {
            return PinnedHeaderListView.PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        if (section + 1 < getSections().length && getPositionForSection(section + 1) == position + 1) {
            return PinnedHeaderListView.PINNED_HEADER_PUSHED_UP;
        }
        return PinnedHeaderListView.PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView text = (TextView) header;
        text.setText(getSectionTitle(getSectionForPosition(position)));
        text.setBackgroundColor(Color.argb(alpha, Color.red(headerBackgroundColor),
                Color.green(headerBackgroundColor), Color.blue(headerBackgroundColor)));
        text.setTextColor(Color.argb(alpha, Color.red(headerTextColor), Color.green(headerTextColor),
                Color.blue(headerTextColor)));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint != null && constraint.length() > 0) {
                        ArrayList<T> kept = new ArrayList<>();
                        for (T item : getOriginalList()) {
                            if (doFilter(item, constraint)) {
                                kept.add(item);
                            }
                        }
                        results.values = kept;
                        results.count = kept.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filterListCopy = (ArrayList<T>) results.values;
                    if (resultListener != null) {
                        resultListener.OnSearchResult(constraint);
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
