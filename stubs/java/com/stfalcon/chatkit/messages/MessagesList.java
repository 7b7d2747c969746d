// Stand-in for ChatKit's MessagesList (the library is not served here): a RecyclerView showing
// the newest message at the bottom, which asks its adapter for older pages when the oldest row
// comes into view.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                Adapter adapter = getAdapter();
                if (adapter instanceof MessagesListAdapter && adapter.getItemCount() > 0
                        && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    ((MessagesListAdapter) adapter).onOldestShown();
                }
            }
        });
    }
}
