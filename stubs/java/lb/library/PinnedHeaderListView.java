// Stand-in for the pinned-header ListView library's PinnedHeaderListView (lb.library): a ListView
// that draws a header view over its top for the section of the first visible row; the next
// section pushes it up. Its adapter configures the header (see SearchablePinnedHeaderListViewAdapter).
package lb.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * What the adapter of a PinnedHeaderListView provides.
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private View header;
    private boolean headerVisible;
    private boolean transparencyChanges = true;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        if (header != null) {
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setEnableHeaderTransparencyChanges(boolean enable) {
        transparencyChanges = enable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (header != null) {
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Shows, hides or pushes up the header for the given first visible position.
     */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (header == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        int height = header.getMeasuredHeight();
        switch (pinned.getPinnedHeaderState(position)) {
            case PINNED_HEADER_VISIBLE:
                pinned.configurePinnedHeader(header, position, 255);
                header.layout(0, 0, header.getMeasuredWidth(), height);
                headerVisible = true;
                break;
            case PINNED_HEADER_PUSHED_UP:
                View first = getChildAt(0);
                int bottom = first != null ? first.getBottom() : height;
                int y = bottom < height ? bottom - height : 0;
                int alpha = transparencyChanges && height > 0 ? 255 * (height + y) / height : 255;
                pinned.configurePinnedHeader(header, position, alpha);
                header.layout(0, y, header.getMeasuredWidth(), height + y);
                headerVisible = true;
                break;
            default:
                headerVisible = false;
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, header, getDrawingTime());
        }
    }
}
