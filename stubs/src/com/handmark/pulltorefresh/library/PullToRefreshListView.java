// Stand-in for the PullToRefresh library's list view (not served by any registry here): wraps a
// ListView with id android.R.id.list whose one header is the pull indicator, a spinner shown
// while a refresh runs.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private final ProgressBar mIndicator;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicator = new ProgressBar(context);
        mIndicator.setVisibility(View.GONE);
        // The spinner sits in a frame so that the header takes no room while it is hidden.
        FrameLayout header = new FrameLayout(context);
        header.addView(mIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        getRefreshableView().addHeaderView(header, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        View first = listView.getChildAt(0);
        return listView.getFirstVisiblePosition() == 0
                && (first == null || first.getTop() >= listView.getPaddingTop());
    }

    @Override
    protected void showRefreshing(boolean refreshing) {
        mIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
