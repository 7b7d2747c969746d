/*
 * Shows a RecyclerView strip of contact profile pictures and opens a chat with a contact when its
 * picture is tapped. onBindViewHolder stores the bound User in the holder and loads that user's
 * picture. The click listener is set once, when the holder is created, and reads that stored
 * field. As a result, a recycled holder always opens the chat for the user it currently shows.
 */
package com.jaldarix.sphere.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.ChatActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.CircleTransform;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListNewContact extends RecyclerView.Adapter<ListNewContact.ViewHolder>
{
    private List<User> users;
    private Activity activity;

    public ListNewContact(Activity act, List<User> userList)
    {
        this.users = userList;
        this.activity = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_new_contact, parent, false);

        // The activity is handed to the holder so its click listener can start ChatActivity from
        // it.
        ViewHolder vh = new ViewHolder(view, activity);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i)
    {
        // The user is stored on every bind so that the click target stays in step with the
        // displayed picture when holders are recycled.
        viewHolder.user = users.get(i);

        // Affichage image de profil
        Picasso.with(activity).load(viewHolder.user.getUserInfos().getProfilPicture()).transform(new CircleTransform())
                .into(viewHolder.ivNewContact);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView ivNewContact;

        private User user = null;

        public ViewHolder(View itemView, final Activity activity)
        {
            super(itemView);
            ivNewContact = (ImageView) itemView.findViewById(R.id.ivNewContact);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The user is passed to ChatActivity as a JSON string in the "user" extra, the
                    // same form the chat list adapter sends.
                    Gson gson = new Gson();
                    String userSerialized = gson.toJson(user);
                    Intent intentChat = new Intent(activity,ChatActivity.class);
                    intentChat.putExtra("user",userSerialized);
                    activity.startActivity(intentChat);
                }
            });
        }
    }
}
