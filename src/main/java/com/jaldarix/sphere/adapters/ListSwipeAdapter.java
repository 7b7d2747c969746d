/*
 * Feeds user profiles to a Shuffle swipe-card stack, one card per profile, showing name, employer,
 * job, a label tag, the profile picture, up to three recent positions, a résumé and LinkedIn
 * buttons. onCreateViewHolder inflates a card, and its holder caches the child views.
 * onBindViewHolder fills those views from the profile at that position and shows empty-state
 * panels when positions or résumé are missing. The picture loads through Picasso into the holder's
 * Target, and its callbacks also size the picture, experience and description areas from screen
 * metrics. Those sizes and the loading-dialog flag are adapter fields, so every card shares them
 * once they are computed.
 */
package com.jaldarix.sphere.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.models.v2.UserPosition;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.SwipeCardActivity;
import com.jaldarix.sphere.WebViewActivity;
import com.jaldarix.tools.Helper;
import com.meetic.shuffle.Shuffle;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSwipeAdapter extends Shuffle.Adapter<ListSwipeAdapter.CardViewHolder> {
    private List<UserProfile> userProfiles;
    private SwipeCardActivity activity;
    /**
     * Pixel heights shared by every card. A value of 0 means not yet computed, and loadHeight
     * fills each one on the first picture callback of any holder.
     */
    private int heightProfil=0, heightDescription=0, heightExperience=0;
    /**
     * Cap on position rows per card; a profile with five positions shows only the three newest.
     */
    private int MAX_NBR_EXPERIENCES = 3;
    /**
     * Number of stacked cards whose vertical offset getHeightProfil subtracts from the picture
     * height.
     */
    private int NBR_CARDS_ON_SCREEN = 3;
    /**
     * True until the picture of any card loads successfully, and onPrepareLoad shows the progress
     * dialog only while it is true. A failed load leaves it true.
     */
    private boolean loadingProgressBarr=true;
    public ListSwipeAdapter(SwipeCardActivity swipeCardActivity, List<UserProfile> user_profiles) {
        this.userProfiles = user_profiles;
        this.activity = swipeCardActivity;
    }

    //DATA
    public void updateData(List<UserProfile> user_profiles) {
        // Keeps the caller's list reference rather than a copy and rebinds every card.
        this.userProfiles = user_profiles;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_swipe, parent, false);
        return new CardViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder viewHolder, int position) {
        // The holder keeps the bound profile so the LinkedIn listeners read the link of the card
        // currently shown when tapped.
        viewHolder.userProfile = userProfiles.get(position);
        viewHolder.tvName.setText(viewHolder.userProfile.getUser().getUserInfos().getFullname());
        viewHolder.tvSociety.setText(viewHolder.userProfile.getUser().getUserInfos().getJobSociety());
        viewHolder.tvJob.setText(viewHolder.userProfile.getUser().getUserInfos().getJob());

        //DEFINITION IMAGE
        viewHolder.ivProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Loading into the holder's Target instead of the ImageView lets the callbacks handle
        // sizes and the loading dialog; onBitmapLoaded applies the bitmap itself.
        Picasso.with(viewHolder.ctx)
                .load(viewHolder.userProfile.getUser().getUserInfos().getProfilPicture())
                .into(viewHolder.target);

        //DEFINITION TAGS
        try {
            // A null label object throws here, and the catch hides the tag area as INVISIBLE,
            // which keeps its space in the layout.
            viewHolder.tvUserLabel.setText(viewHolder.userProfile.getSphereLabel().getLabel());
            viewHolder.llContentCategorie.setVisibility(View.VISIBLE);
        } catch (NullPointerException exeption) {
            viewHolder.llContentCategorie.setVisibility(View.INVISIBLE);
        }

        //Expérience
        // Rows of the profile bound before are removed first, so binding a holder again never
        // keeps or appends a second set.
        viewHolder.expLayouts.removeAllViews();
        // A non-empty list is sorted newest first and drawn as rows. An empty one shows the
        // empty-state panel, with the user's full name formatted into the message.
        if (!viewHolder.userProfile.getUser().getUserPositions().isEmpty()) {
            viewHolder.loadExperience(viewHolder.userProfile.getUser().getUserPositions());
            viewHolder.rlEmptyStateExp.setVisibility(View.GONE);
        } else {
            viewHolder.tvUserNoExp.setText(String.format(
                    activity.getResources().getString(R.string.user_no_experience),
                    viewHolder.userProfile.getUser().getUserInfos().getFullname()
            ));
            viewHolder.rlEmptyStateExp.setVisibility(View.VISIBLE);
        }

        //Résume
        try {
            // A null résumé throws on isEmpty and falls to the catch, which shows the same empty
            // state as an empty string.
            if (!viewHolder.userProfile.getUser().getUserInfos().getResume().isEmpty()) {
                viewHolder.tvDescription.setText(viewHolder.userProfile.getUser().getUserInfos().getResume());
                viewHolder.tvDescription.setVisibility(View.VISIBLE);
                viewHolder.rlEmptyStateDescription.setVisibility(View.GONE);
            } else {
                viewHolder.tvUserNoDescription.setText(String.format(
                        activity.getResources().getString(R.string.user_no_description),
                        viewHolder.userProfile.getUser().getUserInfos().getFullname()
                ));
                viewHolder.tvDescription.setVisibility(View.GONE);
                viewHolder.rlEmptyStateDescription.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException exeption){
            viewHolder.tvUserNoDescription.setText(String.format(
                    activity.getResources().getString(R.string.user_no_description),
                    viewHolder.userProfile.getUser().getUserInfos().getFullname()
            ));
            viewHolder.tvDescription.setVisibility(View.GONE);
            viewHolder.rlEmptyStateDescription.setVisibility(View.VISIBLE);
        }

        //Linkedin
        try {
            // Listeners are attached only for a non-empty link; an empty one clears those of the
            // profile bound before. A null apps object or null link hides both buttons instead.
            if (!viewHolder.userProfile.getUser().getUserApps().getLinkedin().isEmpty()) {
                viewHolder.btLinkedinExp.setVisibility(View.VISIBLE);
                viewHolder.btLinkedinDescription.setVisibility(View.VISIBLE);
                viewHolder.btLinkedinExp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.connectToLikedin();
                    }
                });
                viewHolder.btLinkedinDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.connectToLikedin();
                    }
                });
            } else {
                viewHolder.btLinkedinExp.setOnClickListener(null);
                viewHolder.btLinkedinDescription.setOnClickListener(null);
            }
        } catch (NullPointerException exeption) {
            viewHolder.btLinkedinExp.setVisibility(View.INVISIBLE);
            viewHolder.btLinkedinDescription.setVisibility(View.INVISIBLE);
        }
    }

    //GET
    public UserProfile getItem(int position) {
        return userProfiles.get(position);
    }

    @Override
    public int getItemCount() {
        return userProfiles.size();
    }




    /**
     * Holds one card's child views and the profile bound to it. It is a non-static inner class, so
     * it reads the adapter's activity, shared heights and loading flag.
     */
    public class CardViewHolder  extends Shuffle.ViewHolder {
        private UserProfile userProfile=null;
        private Context ctx;
        private TextView tvName, tvSociety, tvJob, tvUserLabel, tvUserNoExp, tvUserNoDescription, tvDescription, tvJobExp, tvDateExp, tvSocietyExp;
        private Button btLinkedinExp, btLinkedinDescription;
        private ImageView ivProfilePicture;
        private LinearLayout llContentCategorie, llContentExp, llContentDescription;
        private RelativeLayout rlEmptyStateExp, rlEmptyStateDescription;
        private ViewGroup expLayouts;
        private ProgressDialog progress;
        /**
         * Kept as a holder field so the Target stays referenced for as long as the holder does
         * while Picasso loads. Each callback stops or starts the dialog, then applies the shared
         * heights before it sets the picture.
         */
        private Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                Helper.stopLoadingDialog(ctx, progress);
                loadingProgressBarr = false;
                loadHeight();
                ivProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivProfilePicture.setImageBitmap(bitmap);
                // Fits the résumé to the description area, less three lines: a 600 px area with a
                // 40 px line height allows 600/40 - 3 = 12 lines.
                tvDescription.setMaxLines(heightDescription / tvDescription.getLineHeight() - 3);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Helper.stopLoadingDialog(ctx, progress);
                loadHeight();
                ivProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivProfilePicture.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_cover));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                if (loadingProgressBarr) Helper.startLoadingDialog(ctx, progress);
                loadHeight();
                ivProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivProfilePicture.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_cover));
            }
        };

        /**
         * The context is the SwipeCardActivity passed by onCreateViewHolder. The progress dialog
         * is built once per holder and reused for every load.
         */
        private CardViewHolder(View v, Context context) {
            super(v);
            this.ctx = context;
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvSociety = (TextView) v.findViewById(R.id.tvSociety);
            tvJob = (TextView) v.findViewById(R.id.tvJob);
            tvUserLabel = (TextView) v.findViewById(R.id.tvUserLabel);
            tvUserNoExp = (TextView) v.findViewById(R.id.tvUserNoExp);
            tvUserNoDescription = (TextView) v.findViewById(R.id.tvUserNoDescription);
            tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            btLinkedinExp = (Button) v.findViewById(R.id.btLinkedinExp);
            btLinkedinDescription = (Button) v.findViewById(R.id.btLinkedinDescription);
            ivProfilePicture = (ImageView) v.findViewById(R.id.ivProfilePicture);
            llContentCategorie = (LinearLayout) v.findViewById(R.id.llContentCategorie);
            rlEmptyStateExp = (RelativeLayout) v.findViewById(R.id.rlEmptyStateExp);
            rlEmptyStateDescription = (RelativeLayout) v.findViewById(R.id.rlEmptyStateDescription);
            llContentExp = (LinearLayout) v.findViewById(R.id.llContentExp);
            llContentDescription = (LinearLayout) v.findViewById(R.id.llContentDescription);
            expLayouts = (ViewGroup) v.findViewById(R.id.llContentExpPast);
            progress = new ProgressDialog(ctx, R.style.ProgressBarKY);
        }

        //Methods
        private int getHeightProfil(){
            // The picture height is the screen height less the menu, info and toolbar heights
            // converted from dp, the Shuffle view's top margin and the offset of the stacked
            // cards. With a 1920 px screen, a 150 px menu, 300 px info, 168 px toolbar, a 40 px
            // margin and a 20 px offset: 1920 - (150 + 300 + 40 + 3*20 + 168) = 1202.
            int height = Helper.getSizeScreen(activity).y;
            Shuffle view = (Shuffle) activity.findViewById(R.id.suffleSwipe);
            float spaceTranslation = (view).getShuffleSettings().getDifferenceTranslationY();
            // This cast requires the Shuffle view's layout params to be FrameLayout.LayoutParams.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
            int marginTop = lp.topMargin;
            return (int)(height -( Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpMenu)
                    +Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpInfoProfil) + marginTop + NBR_CARDS_ON_SCREEN * spaceTranslation
                    + Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpToolbar)));
        }
        private int getHeightDescription(){
            // Builds on heightProfil, so getHeightProfil must run first. Continuing the example
            // gives 1202 + 300 - 168 = 1334.
            return (int)(heightProfil
                    + Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpInfoProfil)
                    - Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpToolbar));
        }
        private int getHeightExperience(){
            // Also builds on heightProfil. With a 120 px LinkedIn button the example gives 1202 -
            // 120 + 300 + 150 - 168 = 1364.
            return (int)(heightProfil
                        - Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpButtonLinkedin)
                        + Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpInfoProfil)
                        + Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpMenu)
                        - Helper.pxFromDp(this.ctx, SwipeCardActivity.heightDpToolbar));
        }

        private void loadHeight(){
            // The order matters because the two later heights read heightProfil. A height that
            // computes to 0 is computed again on the next call.
            if (heightProfil==0) heightProfil=getHeightProfil();
            if (heightDescription==0) heightDescription=getHeightDescription();
            if (heightExperience==0) heightExperience=getHeightExperience();

            // Writes into the views' existing layout params, so the new heights take effect on the
            // next layout pass.
            ivProfilePicture.getLayoutParams().height = heightProfil;
            llContentExp.getLayoutParams().height = heightExperience;
            llContentDescription.getLayoutParams().height = heightDescription;
        }
        private void loadExperience(List<UserPosition> userPositions){
            try {
                // Sorts the profile's own list in place by start date, newest first. If a start
                // date is null the comparator throws, the exception is ignored, and rows are drawn
                // in whatever order the list then has.
                Collections.sort(userPositions, new Comparator<UserPosition>() {
                    public int compare(UserPosition position1, UserPosition position2) {
                        return position2.getDateStart().compareTo(position1.getDateStart());
                    }
                });
            } catch (NullPointerException nullPointException){}
            // A fresh row layout is inflated for each position and appended to expLayouts, which
            // onBindViewHolder cleared beforehand.
            for (int j = 0; j < MAX_NBR_EXPERIENCES && j<userPositions.size(); j++) {
                LinearLayout llCurrentExp = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.experience_layout, null);
                tvJobExp = (TextView) llCurrentExp.findViewById(R.id.tvJob);
                tvDateExp = (TextView) llCurrentExp.findViewById(R.id.date);
                tvSocietyExp = (TextView) llCurrentExp.findViewById(R.id.tvSociety);
                tvSocietyExp.setText(userPositions.get(j).getCompany());
                tvJobExp.setText(userPositions.get(j).getTitle());
                // Dates are filled only on API level N (24) and above; on older devices the date
                // view keeps what the row layout defines.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String experienceDateStart = Helper.extractMonthYearFromTS(userPositions.get(j).getDateStart());
                    try {
                        // If formatting the end date throws a NullPointerException, the catch
                        // shows the row as ongoing, using the from_current string and the current
                        // label.
                        tvDateExp.setText(String.format(
                                activity.getResources().getString(R.string.from_to),
                                experienceDateStart,
                                Helper.extractMonthYearFromTS(userPositions.get(j).getDateEnd())));
                    } catch (NullPointerException nullException){
                        tvDateExp.setText(String.format(
                                activity.getResources().getString(R.string.from_current),
                                experienceDateStart,
                                activity.getResources().getString(R.string.current)));
                    }
                }
                expLayouts.addView(llCurrentExp);
            }
        }

        private void connectToLikedin(){
            // Opens the link in the LinkedIn app when it is installed, by pinning the view intent
            // to that package. Otherwise the link is passed to WebViewActivity in the url extra.
            // Only listeners set for a non-empty link call this.
            if (Helper.isAppInstalled(ctx, "com.linkedin.android")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userProfile.getUser().getUserApps().getLinkedin()));
                intent.setPackage("com.linkedin.android");
                activity.startActivity(intent);
            } else {
                Intent intentWebview = new Intent(activity, WebViewActivity.class);
                intentWebview.putExtra("url", userProfile.getUser().getUserApps().getLinkedin());
                activity.startActivity(intentWebview);
            }
        }

    }
}
