// Stand-in for the pinned-header ListView library's OnSearchResultListener (lb.library): told the
// constraint once a SearchablePinnedHeaderListViewAdapter has filtered its rows.
package lb.library;

public interface OnSearchResultListener {
    void OnSearchResult(CharSequence constraint);
}
