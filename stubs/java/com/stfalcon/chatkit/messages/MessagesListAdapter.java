// Stand-in for ChatKit's MessagesListAdapter (the library is not served here): one row a message,
// newest first (shown at the bottom); messages of other users than the sender carry their avatar.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps messages newest first at index 0, the row that MessagesList puts at the bottom, and builds
 * each row in code as an avatar image and a text bubble. The avatar is loaded only for another
 * user's message that has a picture URL. When MessagesList sees the oldest row, onOldestShown
 * raises the page count and reports it with the row count; clear sets the count back to zero.
 * Unlike ChatKit, which also adds date headers between messages of different days, this stub makes
 * one plain row per message.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.MessageViewHolder> {

    public interface OnLoadMoreListener {
        // page: pages asked so far; totalItemsCount: rows shown
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView text;

        MessageViewHolder(LinearLayout row) {
            super(row);
            avatar = (ImageView) row.getChildAt(0);
            text = (TextView) row.getChildAt(1);
        }
    }

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private int page = 0;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    // A new message at the bottom
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    // Older messages, given newest first unless reverse
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    public void clear() {
        items.clear();
        page = 0;
        notifyDataSetChanged();
    }

    void onOldestShown() {
        if (loadMoreListener != null) {
            page++;
            loadMoreListener.onLoadMore(page, items.size());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(16, 8, 16, 8);
        int avatarSize = (int) (32 * parent.getResources().getDisplayMetrics().density);
        row.addView(new ImageView(parent.getContext()), new LinearLayout.LayoutParams(avatarSize, avatarSize));
        TextView text = new TextView(parent.getContext());
        text.setPadding(16, 8, 16, 8);
        row.addView(text);
        return new MessageViewHolder(row);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        boolean outgoing = message.getUser().getId().equals(senderId);
        holder.text.setText(message.getText());
        ((LinearLayout) holder.itemView).setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.text.setBackgroundColor(outgoing ? 0xFFE8EAF6 : 0xFFEEEEEE);
        String avatar = message.getUser().getAvatar();
        holder.avatar.setVisibility(outgoing || avatar == null ? View.GONE : View.VISIBLE);
        if (!outgoing && avatar != null) {
            imageLoader.loadImage(holder.avatar, avatar);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
