/*
 * Shows one member's profile. The label comes straight from the launching intent, and the rest
 * comes from an asynchronous getUser call whose callback fills the views. Back, from either the
 * on-screen arrow or the system key, goes through manageReturn. When the screen was opened from
 * the chat list, manageReturn reopens MainActivity on the chat page, then it finishes.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.adapters.GridViewAppsSphereAdapter;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A member's profile, fetched by the "user_url" extra, with its label ("user_label") and its apps.
 * Opened from the chat list ("come_from_list_chat"), back returns to the chat page.
 */
public class UserProfileActivity extends AppCompatActivity {
    /**
     * Refers to this activity; the listeners and the task callbacks use it as their Context.
     */
    Context ctx = this;

    private ImageView ivProfilPicture;
    private TextView tvFullname, tvUserLabel, tvJob, tvSociety, tvDescription;
    private GridView gvApps;

    /**
     * Stays false unless the intent sets it, so a plain back only finishes this screen.
     */
    private boolean comeFromListChat = false;
    private GetUserTask mGetUserTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);
        tvFullname = (TextView) findViewById(R.id.tvFullname);
        tvUserLabel = (TextView) findViewById(R.id.tvUserLabel);
        tvJob = (TextView) findViewById(R.id.tvJob);
        tvSociety = (TextView) findViewById(R.id.tvSociety);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        gvApps = (GridView) findViewById(R.id.gvApps);

        String userUrl = getIntent().getStringExtra("user_url");
        String userLabel = getIntent().getStringExtra("user_label");
        comeFromListChat = getIntent().getBooleanExtra("come_from_list_chat", false);

        // Without a label the row is hidden rather than shown empty.
        if (userLabel != null) {
            tvUserLabel.setText(userLabel);
        } else {
            tvUserLabel.setVisibility(View.GONE);
        }

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageReturn();
            }
        });

        // Started only in onCreate, so a recreated activity fetches the member again.
        mGetUserTask = new GetUserTask(userUrl);
        mGetUserTask.execute((Void) null);
    }

    /**
     * Overrides the default so the system back key follows the same path as the on-screen arrow.
     */
    @Override
    public void onBackPressed() {
        manageReturn();
    }

    /**
     * Example: when opened from the chat list, back starts MainActivity with vp_pos 2. CLEAR_TOP
     * removes the activities above MainActivity in the task, so the chat page shows, and this
     * screen then finishes. Otherwise back only finishes, which reveals the screen beneath.
     */
    private void manageReturn() {
        if (comeFromListChat) {
            Intent intentMainChat = new Intent(ctx, MainActivity.class);
            intentMainChat.putExtra("vp_pos", 2);
            intentMainChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMainChat);
        }
        finish();
    }

    /**
     * Runs from the Retrofit callback on the main thread, so it sets views directly. A null text
     * leaves its view empty.
     */
    private void fillUser(User user) {
        Picasso.with(ctx).load(user.getUserInfos().getProfilPicture()).transform(new CircleTransform()).into(ivProfilPicture);
        tvFullname.setText(user.getUserInfos().getFullname());
        tvJob.setText(user.getUserInfos().getJob());
        tvSociety.setText(user.getUserInfos().getJobSociety());
        tvDescription.setText(user.getUserInfos().getResume());
        // A member without apps shows an empty grid
        if (user.getUserApps() != null && user.getUserApps().getAppsObjects() != null) {
            gvApps.setAdapter(new GridViewAppsSphereAdapter(ctx, user.getUserApps().getAppsObjects()));
        }
    }

    /**
     * Same pattern as the home list's task: doInBackground only queues getUser and returns true,
     * and the result arrives later in the callback.
     */
    public class GetUserTask extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;

        GetUserTask(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                RestCallback<User> callback = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        mGetUserTask = null;
                        // Shows the generic error string instead of the server's message, and the
                        // profile views stay unfilled.
                        Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
                    }

                    @Override
                    public void success(User user, Response response) {
                        fillUser(user);
                    }
                };
                // The stored token goes in the Authorization header, and mUserUrl becomes the
                // user_url query.
                apiService.getUser(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, callback);
                return true;
            } catch (RetrofitError re) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so no finished or cancelled task is kept.
            mGetUserTask = null;
        }
    }
}
