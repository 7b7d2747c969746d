/*
 * Lets the user choose which labels of a sphere filter its members, then returns the filtered
 * sphere to the calling screen. The sphere arrives as a JSON string extra, and each of its labels
 * gets a row with a switch. Switching a row adds or removes that label's id in a shared list,
 * which starts with every id. Leaving by the back key or the back icon goes through manageReturn.
 * If no id is selected it clears the members locally; otherwise it posts the ids to the server in
 * a background task. Both paths end in sendResult, which sets the result intent, finishes and
 * closes the progress dialog.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SphereLabel;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwipeSettingsActivity extends AppCompatActivity {

    //GENERAL DECLARATIONS
    private Context ctx = this;
    /**
     * Shown when the filter request starts, and closed either in sendResult or in the failure
     * callback.
     */
    private ProgressDialog progress;

    //ADAPTER ITEMS
    private LinearLayout llContentSwipeSetting;

    //VARS
    private Sphere sphere = null;
    private List<SphereLabel> sphereLabels = new ArrayList<>();
    /**
     * Ids of the labels currently switched on. It is filled with every label id at the end of
     * onCreate, changed by the switches, and sent as the filter.
     */
    private ArrayList<Integer> labelsId = new ArrayList<>();

    /**
     * Returned as "filter_tag": the all value when every label is selected, the custom value
     * otherwise.
     */
    private static final String SETTINGS_FILTER_TYPE_ALL = "filter_all";
    private static final String SETTINGS_FILTER_TYPE_CUSTOM = "filter_custom";

    //BUTTONS
    private ImageView ivBack;

    //API
    private SwipeSettingsActivity.PostSwipeMembersFilterTask mPostSwipeMembersFilterTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_settings);

        //INIT
        llContentSwipeSetting = (LinearLayout) findViewById(R.id.llContentSwipeSetting);
        //START

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }

        //PASSED INTENTS
        Bundle extras = getIntent().getExtras();

        //get sphere and populate data

        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<Sphere>() {
            }.getType();
            // A missing extras bundle or "sphere" string ends in a NullPointerException here or on
            // the next line, which the catch below turns into a toast and finish.
            sphere = gson.fromJson(extras.getString("sphere"), listType);
            sphereLabels = sphere.getSphereLabels();
        } catch (NullPointerException e) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            finish();
        }


        //FINDS
        ivBack = (ImageView) findViewById(R.id.ivBack);

        //OBJECTS
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageReturn();
            }
        });


        // Each label gets one inflated row whose listener captures that label, so toggling a
        // switch adds or removes exactly that label's id.
        for (final SphereLabel sphereLabel : sphereLabels) {

            LinearLayout llSwipeSetting = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_swipe_settings, null);

            final Switch swSetting = (Switch) llSwipeSetting.findViewById(R.id.sw_setting);
            TextView tvSetting = (TextView) llSwipeSetting.findViewById(R.id.tv_setting);

            tvSetting.setText(sphereLabel.getLabel());

            swSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        addFilter(sphereLabel.getId());
                    } else {
                        removeFilter(sphereLabel.getId());
                    }
                }
            });

            llContentSwipeSetting.addView(llSwipeSetting);
        }

        // Runs after the rows are built, so the list starts with every label selected.
        hydrateLabelsIds();

    }

    @Override
    public void onBackPressed() {
        manageReturn();
    }

    private void hydrateLabelsIds() {
        for (SphereLabel sphereLabel : sphereLabels) {
            labelsId.add(sphereLabel.getId());
        }
    }

    private void removeFilter(Integer id) {
        System.out.println(id);
        // Removes by position, found with indexOf, so only the first entry equal to id is taken
        // out.
        labelsId.remove(labelsId.indexOf(id));
        System.out.println("LLLLLLLL");
    }

    private void addFilter(Integer id) {
        System.out.println(id);
        labelsId.add(id);
        System.out.println("LLLLLLLL");
    }

    private void manageReturn() {
        getMembersFilteredAPI();
    }

    private void sendResult(Sphere sphere) {
        String filterTag = SETTINGS_FILTER_TYPE_CUSTOM;

        // Counts against the labels of the sphere being returned: with 3 labels, 3 selected ids
        // give filter_all and 2 give filter_custom.
        if (labelsId.size() == sphere.getSphereLabels().size()) {
            filterTag = SETTINGS_FILTER_TYPE_ALL;
        }


        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("sphere", serialized);
        returnIntent.putExtra("filter_tag", filterTag);
        setResult(RESULT_OK, returnIntent);
        finish();

        if (progress.isShowing()) {
            Helper.stopLoadingDialog(ctx, progress);
        }
    }

    //API CALLS
    private void getMembersFilteredAPI() {
        if (!progress.isShowing()) {
            Helper.startLoadingDialog(ctx, progress);
        }

        // With no label selected no request is made, and the sphere goes back with an empty member
        // list. sphWithoutMembers is the same object as the field, so the field's members are
        // cleared as well.
        if (labelsId.size() == 0) {
            Sphere sphWithoutMembers = sphere;

            List<UserProfile> membersVoid = new ArrayList<>();

            sphWithoutMembers.setMembers(membersVoid);
            sendResult(sphWithoutMembers);
        } else {
            JsonObject json = formatJson(labelsId);

            mPostSwipeMembersFilterTask = new PostSwipeMembersFilterTask(sphere.getId(), json);
            mPostSwipeMembersFilterTask.execute((Void) null);
        }

    }

    /**
     * Builds the request body: ids [4, 7] give {"sphere_label_ids":[{"id":4},{"id":7}]}.
     */
    private JsonObject formatJson(ArrayList<Integer> idsLabel) {
        JsonObject json = new JsonObject();
        JsonArray jsonA = new JsonArray();

        for (Integer id : idsLabel) {
            JsonObject jsonTmp = new JsonObject();
            jsonTmp.addProperty("id", id);
            jsonA.add(jsonTmp);
        }

        json.add("sphere_label_ids", jsonA);

        return json;
    }

    /**
     * Posts the selected label ids for one sphere. The server's reply, a filtered Sphere, reaches
     * sendResult through the callback.
     */
    public class PostSwipeMembersFilterTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final JsonObject mJson;

        PostSwipeMembersFilterTask(Integer sphereId, JsonObject json) {
            mSphereId = sphereId;
            mJson = json;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = null;
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                RestCallback<Sphere> callback = new RestCallback<Sphere>() {

                    @Override
                    public void failure(RestError restError)
                    {
                        // On failure the dialog is closed, the error shown and the task cleared, so
                        // the screen stays open and back can try again.
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostSwipeMembersFilterTask = null;
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        sendResult(sphere);
                    }
                };
                fcService.postSphereWithMembersFiltered(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mJson, callback);
                // true only records that the call returned without throwing; success or failure
                // arrives through the callback.
                result = true;
            } catch (RetrofitError re) {
                // Retrofit errors.
                result = false;
                String exception = "App";
                String error = "Register failed";
                Log.e(exception, error);
                Log.e(exception, "/"+re.getMessage());
            } catch (Exception e) {
                // General errors.
                result = false;
                String error = "App";
                Log.e(error, "" + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // Clears the field the same way the failure callback does.
            mPostSwipeMembersFilterTask = null;
        }
    }


}
