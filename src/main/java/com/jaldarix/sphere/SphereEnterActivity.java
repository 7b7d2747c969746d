/*
 * Collects a member's job, company and resume, plus a label choice when the sphere offers labels,
 * for a sphere passed in as JSON, then uploads them and opens the swipe screen. onCreate
 * deserializes the sphere, fills the fields from the locally stored user and builds one radio
 * button per sphere label. submit validates the form, records the chosen label id and starts
 * PostProfileTask, whose success callback stores the returned user and either chains
 * PostUserSphereLabel or goes straight to gotoSwipe. The callbacks share the activity's fields:
 * progress, mSphere, mUserLabelChoiceId and sphereHasLabels.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SphereLabel;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserSphere;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SphereEnterActivity extends AppCompatActivity {

    /**
     * ctx and thisActivity both hold this activity, so the anonymous listeners and inner tasks can
     * reach it without a qualified this.
     */
    private Context ctx = this;
    private Activity thisActivity = this;
    /**
     * Stays null until onCreate deserializes the "sphere" extra; submit, gotoSwipe and both tasks
     * dereference it.
     */
    private Sphere mSphere = null;

    private PostProfileTask mPostProfileTask;
    private PostUserSphereLabel mPostUserSphereLabelTask;

    private ProgressDialog progress;

    private Button bSubmit;
    private EditText etJob;
    private EditText etSociety;
    private EditText etResume;

    private String mJob = null;
    private String mJobSociety = null;
    private RadioGroup rgLabels;
    private TextView tvLabelsTitle;
    private Boolean bTagMustupdate = false;
    private static final String SPHERE_TYPE_EVENT_PRO = "event_pro";
    /**
     * Set to false in onCreate when the sphere has no labels; PostProfileTask then skips the label
     * request and goes straight to gotoSwipe.
     */
    private Boolean sphereHasLabels = true;
    /**
     * Id of the label checked in rgLabels, copied in submit before the profile task starts; it
     * stays null while nothing has been checked.
     */
    private Integer mUserLabelChoiceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere_enter);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle surfaces as a NullPointerException on extras.getString and
        // malformed JSON as a JsonSyntaxException; both end the activity before any view is bound.
        try{
            String sphereSerialized = extras.getString("sphere");
            Gson gson = new Gson();
            mSphere = gson.fromJson(sphereSerialized, new TypeToken<Sphere>() {}.getType());
        }catch (NullPointerException | JsonSyntaxException e){
            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            finish();
            return;
        }

        if (!Helper.checkiFAuth(ctx)) {
            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            finish();
        }

        etJob = (EditText)findViewById(R.id.etJob);
        etSociety = (EditText)findViewById(R.id.etSociety);
        etResume = (EditText)findViewById(R.id.etResume);
        tvLabelsTitle = (TextView)findViewById(R.id.tvLabelsTitle);
        bSubmit = (Button)findViewById(R.id.bSubmit);
        rgLabels = (RadioGroup)findViewById(R.id.rgLabels);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // Each field is prefilled from the stored user only when that value is non-null, so null
        // values leave the layout's defaults in place.
        User user = AppDatasManager.getUserAppDatas(ctx);
        final LayoutInflater inflater = LayoutInflater.from(thisActivity);

        if(user.getUserInfos().getJob() != null){
         etJob.setText(user.getUserInfos().getJob());
        }
        if(user.getUserInfos().getJobSociety() != null){
            etSociety.setText(user.getUserInfos().getJobSociety());
        }
        if(user.getUserInfos().getResume() != null){
            etResume.setText(user.getUserInfos().getResume());
        }

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Buttons are added in the order of getSphereLabels(), so a button's child index in
        // rgLabels equals its label's index in that list. submit relies on this: checking the
        // third button gives index 2 and the id from getSphereLabels().get(2).
        if(mSphere.getSphereLabels().size() > 0) {
            for (SphereLabel label : mSphere.getSphereLabels()) {
                RadioButton rbTmp = (RadioButton) inflater.inflate(R.layout.radio_labels,
                        null, true);
                rbTmp.setText(label.getLabel());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) Helper.pxFromDp(ctx, 50));
                // The height is converted from 50 dp, but this margin is 5 raw pixels.
                params.bottomMargin = 5;
                rgLabels.addView(rbTmp, params);
            }
        }else{
            // With no labels the title is hidden, and the form neither asks for a label nor posts
            // one.
            tvLabelsTitle.setVisibility(View.GONE);
            sphereHasLabels = false;
        }


    }

    /**
     * Back does not leave the screen directly; it runs the same validation and upload as the
     * submit button.
     */
    @Override
    public void onBackPressed() {
        submit();
    }

    private void submit(){
        // getCheckedRadioButtonId returns -1 when nothing is checked, findViewById then finds no
        // view, and indexOfChild yields -1, so -1 means no choice.
        int index = rgLabels.indexOfChild(findViewById(rgLabels.getCheckedRadioButtonId()));
        if(index != -1){
            mUserLabelChoiceId = mSphere.getSphereLabels().get(index).getId();
        }
        Boolean formIsValid = true;
        String job = etJob.getText().toString();
        String society = etSociety.getText().toString();
        String resume = etResume.getText().toString();

        // Every check runs even after an earlier one fails, so each empty field shows its error at
        // the same time.
        if (job.isEmpty()) {
            formIsValid = false;
            etJob.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        if (society.isEmpty()) {
            formIsValid = false;
            etSociety.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        // A choice is required whenever the sphere has labels; the dialog's button only dismisses
        // it.
        if(!mSphere.getSphereLabels().isEmpty() && index == -1) {
            formIsValid = false;
            try {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.category))
                        .setMessage(getString(R.string.make_a_choice))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } catch (ClassCastException e) {
            }
        }
        // The loading dialog opened here is closed by whichever request callback ends the chain.
        if (formIsValid) {
            if (Helper.isOnlineTest(ctx)) {
               Helper.startLoadingDialog(ctx, progress);

                mPostProfileTask = new PostProfileTask(job, society, resume);
                mPostProfileTask.execute((Void) null);
            }else{
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            }
        }


    }



    /**
     * The sphere, including any UserSphere set from the label response, goes to SwipeCardActivity
     * as JSON under the same "sphere" key this activity reads, with force_reload_home set to true;
     * this activity itself is not finished.
     */
    private void gotoSwipe(Sphere sphere){
        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);
        Intent intentSwipe = new Intent(ctx, SwipeCardActivity.class);
        intentSwipe.putExtra("sphere", serialized);
        intentSwipe.putExtra("force_reload_home", true);
        startActivity(intentSwipe);
    }


    /**
     * Second step of the chain. It runs only after a successful profile post on a sphere that has
     * labels, and it sends the chosen label id for this sphere.
     */
    public class PostUserSphereLabel extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final Integer mUserLabelId;

        PostUserSphereLabel(Integer sphereId, Integer userLabelId) {
            mSphereId = sphereId;
            mUserLabelId = userLabelId;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface ApiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try{
                RestCallback<UserSphere> callbackPostUserSphereLabel = new RestCallback<UserSphere>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        mPostUserSphereLabelTask = null;
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(UserSphere userSphere, Response response) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        // The returned UserSphere is attached to mSphere so the swipe screen
                        // receives it inside the serialized sphere.
                        mSphere.setUserSphere(userSphere);
                        gotoSwipe(mSphere);

                    }
                };
                ApiService.postUserSphereLabel(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mUserLabelId, callbackPostUserSphereLabel);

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
            mPostUserSphereLabelTask = null;
        }
    }


    /**
     * First step of the chain: posts the three form values captured when submit created the task.
     */
    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        private final String mJob;
        private final String mSociety;
        private final String mResume;

        PostProfileTask(String job, String society, String resume) {
            mJob = job;
            mSociety = society;
            mResume = resume;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try{

                RestCallback<User> callbackPostProfile = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        mPostProfileTask = null;
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(User user, Response response) {
                        // The returned user is stored locally in both branches.
                        AppDatasManager.setAppDatas(ctx, user, "user");
                        // With labels the loading dialog stays open; PostUserSphereLabel's
                        // callbacks close it instead.
                        if(sphereHasLabels){
                            mPostUserSphereLabelTask = new PostUserSphereLabel(mSphere.getId(), mUserLabelChoiceId);
                            mPostUserSphereLabelTask.execute((Void) null);
                        }else {
                            if (progress.isShowing()) {
                                Helper.stopLoadingDialog(ctx, progress);
                            }
                            gotoSwipe(mSphere);
                        }
                    }
                };
                // Only job, company and resume are sent; the remaining profile arguments are
                // passed as null.
                fcService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx), null, null, mJob, mSociety, null, mResume, null, callbackPostProfile);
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
            mPostProfileTask = null;
        }
    }
}
