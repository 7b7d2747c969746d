/*
 * Fills a grid with one icon per AppsObject and turns a tap on an icon into an intent for that
 * item. getView looks up a drawable named after the item's label plus "_apps". Labels containing
 * email, phone or website get a tinted icon on a circle background, and other labels show the
 * drawable as it is. clickApps picks the intent action from the item's type and builds its data
 * from the value. An intent that no installed app can handle is dropped without feedback.
 */
package com.jaldarix.sphere.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldarix.models.v2.AppsObject;
import com.jaldarix.sphere.R;

import java.util.ArrayList;

public class GridViewAppsSphereAdapter extends BaseAdapter
{
    private ArrayList<AppsObject> mItems;
    private Context mContext;

    private static final String APPS_TYPE_EMAIL = "email";
    private static final String APPS_TYPE_URL = "url";
    private static final String APPS_TYPE_YOUTUBE = "youtube";
    private static final String APPS_TYPE_PHONE = "phone";
    private static final String APPS_TYPE_ADDRESS = "address";
    /**
     * These are label fragments checked by getString. The check runs on the label, not the type,
     * uses contains rather than equality, and lists "website" rather than the url type constant.
     */
    private static final String[] APPS_TYPE = new String[]{
            APPS_TYPE_EMAIL,
            APPS_TYPE_PHONE,
            "website"
    };

    public GridViewAppsSphereAdapter(Context context, ArrayList<AppsObject> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A new cell is inflated and its ImageView cached in a tagged holder; a recycled cell
        // reuses that holder, so findViewById runs only once per cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_apps_sphere_item, parent, false);

            // Création de l'item avec le layout
            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AppsObject item = mItems.get(position);

        if(item != null)
        {
            // For example, the label "email" looks up the drawable "email_apps" in this package.
            // getIdentifier returns 0 when no drawable has that name.
            String iconFormattedName = item.getLabel() + "_apps";
            Resources resources = mContext.getResources();
            int resourceId = resources.getIdentifier(iconFormattedName, "drawable", mContext.getPackageName());

            // Set the correct circle background, image color and padding
            if(getString(item.getLabel(),APPS_TYPE))
            {
                Drawable drawable = resources.getDrawable(resourceId);
                // SRC_IN recolours every visible pixel with the primary colour and keeps the
                // icon's alpha, so only its shape survives.
                drawable.setColorFilter(resources.getColor(R.color.sphere_primaryColor), PorterDuff.Mode.SRC_IN);
                viewHolder.ivIcon.setImageDrawable(drawable);
                viewHolder.ivIcon.setBackground(resources.getDrawable(R.drawable.button_circle_apps));
                // The padding is in pixels and shrinks the icon inside the circle background.
                viewHolder.ivIcon.setPadding(16, 16, 16, 16);
            }
            else {
                viewHolder.ivIcon.setImageDrawable(resources.getDrawable(resourceId));
            }
        }

        // The listener is replaced on every bind, so a recycled cell always opens the item at its
        // current position, which is captured as the final local item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickApps(item);
            }
        });

        return convertView;
    }

    /**
     * Returns true when type contains any entry of arraystring. The loop does not stop at the
     * first hit, but the result is the same. For example, "home_phone" against {email, phone,
     * website} matches on "phone" and gives true.
     */
    private boolean getString(String type, String[] arraystring){
        boolean resultat = false;
        for(String sequence : arraystring){
            if(type.contains(sequence)) resultat=true;
        }
        return resultat;
    }


    private void clickApps(AppsObject apps)
    {
        Intent intentAction;
        // A switch on a String compares with equals, so the type must match a constant exactly,
        // including case. A null type makes the switch itself throw NullPointerException.
        switch(apps.getType())
        {
            case APPS_TYPE_YOUTUBE:
                try {
                    intentAction = new Intent(Intent.ACTION_VIEW, Uri.parse(apps.getValue()));
                } catch (ActivityNotFoundException ex) {
                    intentAction = new Intent(Intent.ACTION_VIEW);
                    intentAction.setData(Uri.parse(apps.getValue()));
                }
                break;

            case APPS_TYPE_ADDRESS:
                intentAction = new Intent(Intent.ACTION_VIEW);
                // The address is encoded and appended as the q parameter of a Google Maps URL.
                intentAction.setData(Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(apps.getValue())));
                break;

            case APPS_TYPE_PHONE:
                intentAction = new Intent(Intent.ACTION_DIAL);
                // trim drops surrounding spaces from the number. ACTION_DIAL only opens the dialer
                // with the number filled in and places no call.
                intentAction.setData(Uri.parse("tel:" + apps.getValue().trim()));
                break;

            case APPS_TYPE_URL:
                intentAction = new Intent(Intent.ACTION_VIEW);
                intentAction.setData(Uri.parse(apps.getValue()));
                break;

            case APPS_TYPE_EMAIL:
                intentAction = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto: URI limits the choice of handlers to email apps.
                intentAction.setData(Uri.parse("mailto:" + apps.getValue()));
                break;

            // Any other type is opened as a plain URI, in the same way as the url type.
            default:
                intentAction = new Intent(Intent.ACTION_VIEW);
                intentAction.setData(Uri.parse(apps.getValue()));

        }
        // startActivity throws ActivityNotFoundException when no app handles the intent. It is
        // swallowed here, so the tap simply does nothing.
        try {
            mContext.startActivity(intentAction);
        }
        catch (ActivityNotFoundException anfe) {}
    }

    // CLASSES INTERNES

    private static class ViewHolder {
        ImageView ivIcon;
    }
}
