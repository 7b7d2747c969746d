/*
 * Lists user profiles as search results, each row showing a round profile picture, name, employer
 * and job, and narrows them by name through its Filter. items is what the list shows, and
 * originialItems is the source the filter searches. publishResults swaps items for a new filtered
 * list and leaves the source in place. Tapping a row opens UserProfileActivity with the user's URL
 * and label as extras.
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
import android.widget.TextView;

import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.UserProfileActivity;
import com.jaldarix.tools.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SwipeSearchAdapter extends BaseAdapter implements Filterable {
    ArrayList<UserProfile> items = new ArrayList<>();
    /**
     * Starts as the very same list object as items, and refresh replaces both, so filtering
     * searches the latest full list.
     */
    ArrayList<UserProfile> originialItems = new ArrayList<>();
    Context context;

    public SwipeSearchAdapter(Context context, ArrayList<UserProfile> items) {
        this.context = context;
        this.items = items;
        originialItems = items;
    }

    /**
     * Also makes the new list the filter source.
     */
    public void refresh(ArrayList<UserProfile> items) {
        this.items = items;
        originialItems = items;
        notifyDataSetChanged();
    }
    public void removeAll(){
        // While items is still the unfiltered list, this also empties the filter source.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UserProfile getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change whenever filtering or refresh changes the list.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        SearchHolder holder;
        // A new row gets a fresh holder, and a recycled row reuses the holder stored in its tag.
        if (view == null) {
            holder = new SearchHolder();
            view = LayoutInflater.from(context).inflate(R.layout.list_swipe_search_item, viewGroup, false);
        } else {
            holder = (SearchHolder) view.getTag();
        }

        final UserProfile item = items.get(i);

        if (item != null) {
            holder.tvFullname = (TextView) view.findViewById(R.id.tvFullname);
            holder.tvSociety = (TextView) view.findViewById(R.id.tvSociety);
            holder.tvJob = (TextView) view.findViewById(R.id.tvJob);
            holder.ivProfilPicture = (ImageView) view.findViewById(R.id.ivProfilPicture);
            view.setTag(holder);

            //load Picture
            Picasso.with(context).load(item.getUser().getUserInfos().getProfilPicture())
                    .transform(new CircleTransform())
                    .into(holder.ivProfilPicture);
            //load user fullname
            holder.tvFullname.setText(item.getUser().getUserInfos().getFullname());
            //load info professionnel
            holder.tvSociety.setText(item.getUser().getUserInfos().getJobSociety());
            holder.tvJob.setText(item.getUser().getUserInfos().getJob());
            //load user label
            String userLabel=null;
            try {
                // A missing label leaves userLabel null, and that null is passed as the user_label
                // extra.
                userLabel = item.getSphereLabel().getLabel();
            }catch (NullPointerException exceptionNullPoint){}

            //load user sur clique
            final String finalUserLabel = userLabel;
            // The listener is replaced on each bind, so a recycled row opens the profile it now
            // shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentUser = new Intent(context, UserProfileActivity.class);
                    intentUser.putExtra("user_url", item.getUser().getUserInfos().getUserUrl());
                    intentUser.putExtra("user_label", finalUserLabel);
                    context.startActivity(intentUser);
                }
            });
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults res = new FilterResults();
                ArrayList<UserProfile> filteredResult = new ArrayList<UserProfile>();

                // Falls back to the shown list when no source list is set.
                if (originialItems == null) {
                    originialItems = items;
                }

                // Matches are case-insensitive substrings of the full name, so the query "ann"
                // keeps "Joanna Smith". An empty query matches every profile, because any string
                // contains the empty one.
                if (charSequence != null) {
                    if (originialItems != null && originialItems.size() > 0) {
                        for (final UserProfile userProfile : originialItems) {
                            if (userProfile.getUser().getUserInfos().getFullname().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                filteredResult.add(userProfile);
                            }
                        }
                    }
                    res.values = filteredResult;
                }
                return res;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // items now points to the new filtered list rather than the source, so removeAll
                // and getItems act on the filtered list until refresh is called.
                items = (ArrayList<UserProfile>) filterResults.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Returns the list currently shown, filtered or not, not a copy.
     */
    public ArrayList<UserProfile> getItems(){
        return items;
    }

    private static class SearchHolder {
        TextView tvFullname, tvSociety, tvJob;
        ImageView ivProfilPicture;
    }
}
