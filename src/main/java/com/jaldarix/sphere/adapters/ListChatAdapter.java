/*
 * Lists chat conversations, one row per User, with the user's picture, name, company, sphere name
 * and last message. Rows holding an unread incoming message are highlighted. The adapter displays
 * items and keeps originialItems as the full list. getFilter's filter reads originialItems and
 * publishes a name-matched sub-list into items, while refresh swaps in a new list for both.
 * Tapping the picture opens the user's profile, and tapping the row serialises the User to JSON
 * and opens the chat with it.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.models.v2.LastMessage;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.ChatActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.UserProfileActivity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ListChatAdapter extends BaseAdapter implements Filterable
{
    Context context;

    /**
     * This is the list currently displayed, filtered or not; getCount, getItem and getView all
     * read it.
     */
    ArrayList<User> items = new ArrayList<User>();

    /**
     * The full, unfiltered list that name filtering searches.
     */
    ArrayList<User> originialItems = new ArrayList<>();

    public ListChatAdapter(Context context, ArrayList<User> items)
    {
        this.context = context;
        this.items = items;
        // items and originialItems start as the same list object. Filtering searches this list,
        // and refresh replaces both.
        originialItems = items;
    }
    public void refresh(ArrayList<User> items)
    {
        this.items = items;
        originialItems = items;
        notifyDataSetChanged();
    }
    public void removeAll()
    {
        // clear empties the list object itself. While items and originialItems are the same
        // object, which they are after the constructor or refresh, the full list is emptied as
        // well, and so is the list the caller passed in.
        this.items.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ChatHolder holder;
        // A new row gets an empty holder. Its views are looked up and the holder is tagged on the
        // row further down, so a recycled row's tag already holds a filled holder.
        if(convertView == null){
            holder = new ChatHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_chat_item, parent, false);
        }

        else {
            holder = (ChatHolder) convertView.getTag();
        }

        final User item = items.get(position);
        if(item != null)
        {


            // The views are looked up again on every bind, even for a recycled row whose holder
            // already has them.
            holder.tvFullname = (TextView) convertView.findViewById(R.id.tvFullname);
            holder.tvSphereName = (TextView) convertView.findViewById(R.id.tvSphereName);
            holder.tvSociety = (TextView) convertView.findViewById(R.id.tvSociety);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvLastMsg = (TextView) convertView.findViewById(R.id.tvLastMsg);
            holder.ivProfilPicture = (ImageView) convertView.findViewById(R.id.ivProfilPicture);
            holder.ivIconConnect = (ImageView) convertView.findViewById(R.id.ivIconConnect);
            holder.llActions=(LinearLayout)convertView.findViewById(R.id.llActions);
            holder.layoutChatRow = (LinearLayout) convertView.findViewById(R.id.layoutChatRow);

            convertView.setTag(holder);
            // Picasso loads the picture in the background and applies CircleTransform. Calling
            // into on a reused ImageView replaces any earlier request for that view.
            Picasso.with(context)
                    .load(item.getUserInfos().getProfilPicture())
                    .transform(new CircleTransform())
                    .into(holder.ivProfilPicture);
            holder.tvFullname.setText(item.getUserInfos().getFullname());
            holder.tvSociety.setText(item.getUserInfos().getJobSociety());
            // A non-empty sphere label wins; an empty one falls back to the sphere name. When the
            // label object is missing, the NullPointerException falls back to the sphere name, or
            // to empty text when that is null too.
            try{

                if(!item.getSphereLabel().getLabel().isEmpty()) holder.tvSphereName.setText(item.getSphereLabel().getLabel());
                else holder.tvSphereName.setText(item.getSphereName());
            }
            catch (NullPointerException ex)
            {
                if(item.getSphereName() != null)holder.tvSphereName.setText(item.getSphereName());
                else holder.tvSphereName.setText("");
            }
            LastMessage lastMsg = null;
            Boolean bHasNewMessage = false;
            // lastMsg is assigned before any call that can throw. A message whose status or sender
            // is missing is therefore still shown below, just not highlighted.
            try {
                lastMsg = item.getLastMessage();
                String messageStatus = lastMsg.getStatus();
                // A row is highlighted only when the message was sent by someone other than the
                // current user and its status is STATUS_NEW or STATUS_ACK. For example, another
                // user's message with STATUS_ACK is highlighted; the user's own message never is.
                if(!lastMsg.getUserFrom().equals(AppDatasManager.getUserAppDatas(context).getUserInfos().getUserUrl())
                    && (messageStatus.equals("STATUS_NEW")
                    || messageStatus.equals("STATUS_ACK"))){
                     bHasNewMessage = true;
                }
            }
            catch (NullPointerException ex)
            {
                //Il a pas de lastMsg
            }

            // Both branches set visibility, and the highlight below sets both colours, so a
            // recycled row never keeps the previous row's state.
            if (lastMsg!=null)
            {
                holder.tvDate.setVisibility(View.VISIBLE);
                holder.tvLastMsg.setVisibility(View.VISIBLE);
                holder.tvLastMsg.setText(lastMsg.getMessage());
                holder.tvDate.setText(Helper.extractDayMonthFromTS(lastMsg.getDate()));
            }
            else
            {
                holder.tvDate.setVisibility(View.GONE);
                holder.tvLastMsg.setVisibility(View.GONE);
            }
            if(bHasNewMessage)
            {

                holder. layoutChatRow .setBackgroundColor(context.getResources().getColor(R.color.sphere_exception));
                holder.tvLastMsg.setTextColor(context.getResources().getColor(R.color.sphere_textStrong));

            }
            else
            {
                holder. layoutChatRow .setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                holder.tvLastMsg.setTextColor(context.getResources().getColor(R.color.sphere_textLight));
            }
            holder.ivProfilPicture.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("user_url",item.getUserInfos().getUserUrl());
                    intent.putExtra("come_from_list_chat",true);
                    context.startActivity(intent);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    // The whole User is serialised with Gson into the "user" extra, so
                    // ChatActivity receives a copy rather than this object.
                    Gson gson = new Gson();
                    String userSerialized = gson.toJson(item);
                    Intent intentChat = new Intent(context,ChatActivity.class);
                    intentChat.putExtra("user",userSerialized);
                    context.startActivity(intentChat);
                }
            });
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                Filter.FilterResults res = new Filter.FilterResults();
                ArrayList<User> filteredResult = new ArrayList<>();

                // originialItems is set by the constructor, refresh and here, so a filter
                // searches the latest full list.
                if(originialItems ==null){
                    originialItems = items;
                }

                if (constraint!=null){

                    if( originialItems !=null && originialItems.size( )>0){
                        for ( final User user : originialItems ) {
                            // The match is a case-insensitive substring test on the full name:
                            // "ann" matches "Joanna Smith", and an empty constraint matches every
                            // user.
                            if ( user.getUserInfos().getFullname().toLowerCase().contains ( constraint.toString( ).toLowerCase( )) ) filteredResult.add(user ); } }

                    res.values =filteredResult ;
                } return res;
            }

            @SuppressWarnings ( "unchecked" )
            @Override
            protected void publishResults(CharSequence constraint , Filter.FilterResults results) {
                // Only items is replaced; originialItems is kept, so the next filter still
                // searches every user.
                items =(ArrayList<User>) results.values;
                notifyDataSetChanged( );
            }
        };
    }
    /**
     * Returns the list currently displayed, which is the filtered sub-list when a filter has been
     * applied.
     */
    public ArrayList<User> getItems ()
    {
        return this.items;
    }
    private static class ChatHolder
    {
        TextView tvFullname;
        TextView tvSociety;
        TextView tvSphereName;
        TextView tvDate;
        TextView tvLastMsg;
        ImageView ivProfilPicture;
        ImageView ivIconConnect;
        LinearLayout llActions;
        LinearLayout layoutChatRow;
    }
}
