/*
 * Shows a searchable list of a sphere's members, taken first from the JSON sphere passed in and
 * then from a fresh server copy when online. onCreate seeds mMembers from the extra and opens a
 * loading dialog. It then either starts GetSphereAllMembersSearchTask or, offline, builds the list
 * at once from the seeded members. The task's success callback replaces mMembers and rebuilds the
 * adapter, and typing in etSearch filters whichever adapter is current.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.SwipeSearchAdapter;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwipeSearchActivity extends AppCompatActivity {
        private Context ctx = this;
        /**
         * The member list shown by the adapter; each successful fetch replaces it with a new list
         * instead of editing it.
         */
        private ArrayList<UserProfile>  mMembers;
        private Sphere                  mSphere;
        private GetSphereAllMembersSearchTask mGetSphereAllMembersSearchTask;


        private ProgressDialog progress;

        private ListView lvSearch;
        private EditText etSearch;
        private ImageView  ivClose;

        private SwipeSearchAdapter adapterSearch;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_swipe_search);

            if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }
            Bundle extras = getIntent().getExtras();
            // A missing extras bundle, a null sphere or a sphere whose members list is null raises
            // a NullPointerException here and closes the screen.
            try{
                String sphereSerialized = extras.getString("sphere");
                Gson gson = new Gson();
                mSphere = gson.fromJson(sphereSerialized, new TypeToken<Sphere>(){}.getType());

                List<UserProfile> membersList = mSphere.getMembers();
                mMembers = new ArrayList<>(membersList);
            }catch (NullPointerException e){
                Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
                finish();
                return;
            }

            lvSearch = (ListView) findViewById(R.id.lvSearch);
            etSearch = (EditText) findViewById(R.id.etSearch);
            ivClose = (ImageView) findViewById(R.id.ivClose);

            progress = new ProgressDialog(ctx, R.style.ProgressBarKY);
            // The dialog opens before the online check, so each branch is responsible for closing
            // it.
            Helper.startLoadingDialog(ctx, progress);
            if(Helper.isOnline(ctx)) {
                mGetSphereAllMembersSearchTask = new GetSphereAllMembersSearchTask(mSphere.getId());
                mGetSphereAllMembersSearchTask.execute((Void) null);
            }else{
                // Offline, the members from the extra are shown without a server round trip.
                reloadListView();
                if (progress.isShowing()) {
                    Helper.stopLoadingDialog(ctx, progress);
                }

            }

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // the adapter only exists once the member list has been loaded
                    if (adapterSearch != null) {
                        adapterSearch.getFilter().filter(s);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    /**
     * Builds a new adapter over the current mMembers each time instead of updating the existing
     * one.
     */
    private void reloadListView(){
        adapterSearch = new SwipeSearchAdapter(ctx, mMembers);
        lvSearch.setAdapter(adapterSearch);
    }


    public class GetSphereAllMembersSearchTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;

        GetSphereAllMembersSearchTask(Integer sphereId){
            mSphereId = sphereId;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try{
                RestCallback<Sphere> callback = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        // The toast shows the RestError's own message rather than a generic error
                        // string.
                        Helper.messageToaster(ctx, restError.getMessage());
                        mGetSphereAllMembersSearchTask = null;
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // The server's member list replaces the one read from the intent extra
                        // before the adapter is rebuilt.
                        mMembers = new ArrayList<UserProfile>(sphere.getMembers());
                        reloadListView();
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                    }
                };
                fcService.getSphereAllMembersSearch(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, callback);
                b = true;

            }catch (RetrofitError re){
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            }catch (Exception e){
                Log.e("App", "" + e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetSphereAllMembersSearchTask = null;
        }
    }
}
