/*
 * Lets the user edit their profile text fields and picture, then sends them to the server. The
 * first onResume fills the fields from the stored User and only then attaches the watchers, so
 * that filling does not mark the form as changed. Any text edit, and any camera or gallery result,
 * sets bTagMustupdate. A chosen picture is cropped, recompressed as JPEG and kept as base64 in
 * imgBase64Cover. On submit, the fields are checked and copied into the m* fields, and
 * PostProfileTask sends them. On success the stored user is replaced and MainActivity is reopened.
 */
package com.jaldarix.sphere;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Apps;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileEditActivity extends AppCompatActivity {

    Context ctx = this;
    Activity thisActivity = this;
    ProgressDialog progress;

    ImageView ivProfilPicture, ivBack, ivSubmit;
    EditText etFirstname, etLastname, etJob, etSociety, etResume, etLinkedin;

    /**
     * On API 24+ this holds "file:" plus the absolute path of the camera output file made by
     * createImageFile. onActivityResult strips the scheme again with Uri.parse(...).getPath().
     */
    private String mCurrentPhotoPath;
    /**
     * Codes 1 and 2 select the branch in onActivityResult. 1663 tags the permission request.
     * Results for 1664 from the settings screen fall to the default branch.
     */
    private static final int REQUEST_COVER_IMAGE_CAPTURE = 1;
    private static final int GALLERY_COVER_IMAGE_PICK = 2;
    private static final int REQUEST_CAMERA = 1662;
    private static final int REQUEST_STORAGE = 1663;
    private static final int REQUEST_STORAGE_SETTING = 1664;

    /**
     * Prepended to the base64 string in postProfilUpdate, so the server receives a JPEG data URI.
     */
    private static final String PREFIXE_BASE64 = "data:image/jpeg;base64,";

    /**
     * Stays null until a picture is picked here. While null, mProfilPicture is not set from it.
     */
    private String imgBase64Cover = null;
    private String mFirstname = null;
    private String mLastname = null;
    private String mJob = null;
    private String mJobSociety = null;
    private String mProfilPicture = null;
    private String mResume = null;
    private String mLinkedin = null;

    /**
     * Marks the form as changed. The text watchers and the image results set it. postProfilUpdate
     * only sends when it is true, and fillUserInfos skips the server picture when it is true.
     */
    private boolean bTagMustupdate = false;
    /**
     * True only from onCreate until the first onResume. This way filling the fields and attaching
     * the watchers happen once per instance, not again after returning from the camera, gallery or
     * settings.
     */
    private boolean isOnCreate = false;

    User cUser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        isOnCreate = true;
        // The camera's result may come back to a new instance of this screen, so the photo's path
        // is kept in the saved state.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
        }

        // onResume reads the infos and apps from this object, so the stored user must be present
        // when the screen opens.
        cUser = AppDatasManager.getUserAppDatas(ctx);

        ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivSubmit = (ImageView) findViewById(R.id.ivSubmit);
        etLastname = (EditText) findViewById(R.id.etLastname);
        etFirstname = (EditText) findViewById(R.id.etFirstname);
        etJob = (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);
        etLinkedin = (EditText) findViewById(R.id.etLinkedin);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postProfilUpdate();
            }
        });

        ivProfilPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] listPerm = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

                // Both permissions are needed to open the picture sheet. If the system would show
                // a rationale for both, the user gets the settings dialog instead. Otherwise both
                // are requested under REQUEST_STORAGE.
                if (ContextCompat.checkSelfPermission(thisActivity, listPerm[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(thisActivity, listPerm[1]) == PackageManager.PERMISSION_GRANTED) {
                    launchDialogChangePicture();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, listPerm[0]) && ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, listPerm[1])) {
                    gotoPermissionsSettingsSystem();
                } else {
                    ActivityCompat.requestPermissions(thisActivity, listPerm, REQUEST_STORAGE);
                }
            }
        });
    }

    @Override
    protected void onResume() {

        if (isOnCreate) {
            isOnCreate = false;
            fillUserInfos(cUser.getUserInfos());

            fillLinkedinValue(cUser.getUserApps());

            // Each field gets its own watcher. All of them only set bTagMustupdate.
            etLastname.addTextChangedListener(new ProfilTextWatcher());
            etFirstname.addTextChangedListener(new ProfilTextWatcher());
            etJob.addTextChangedListener(new ProfilTextWatcher());
            etSociety.addTextChangedListener(new ProfilTextWatcher());
            etResume.addTextChangedListener(new ProfilTextWatcher());
            etLinkedin.addTextChangedListener(new ProfilTextWatcher());
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so a recreated instance can still find the camera
        // file.
        outState.putString("photo_path", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_COVER_IMAGE_CAPTURE:
                // -1 is Activity.RESULT_OK. The flag is set before decoding, so it stays set even
                // if reading the photo fails.
                if (resultCode == -1) {
                    bTagMustupdate = true;
                    // On API 24+ the camera wrote to the file from createImageFile. Below that it
                    // wrote to the fixed image.jpg in the external storage root, which the else
                    // branch reads.
                    if (Build.VERSION.SDK_INT >= 24) {
                        try (FileInputStream photoStream = new FileInputStream(new File(Uri.parse(mCurrentPhotoPath).getPath()))) {
                            Bitmap bitmapQualityResize = getBitmapResize(BitmapFactory.decodeStream(photoStream));

                            imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

                            ivProfilPicture.setImageBitmap(bitmapQualityResize);

                        } catch (IOException e) {
                            Helper.messageToaster(this, ctx.getResources().getString(R.string.image_invalide));
                        }
                    } else {
                        try (FileInputStream photoStream = new FileInputStream(new File(Environment.getExternalStorageDirectory() + File.separator + "image.jpg"))) {
                            Bitmap bitmapQualityResize = getBitmapResize(BitmapFactory.decodeStream(photoStream));

                            imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

                            ivProfilPicture.setImageBitmap(bitmapQualityResize);

                        } catch (IOException e) {
                            e.printStackTrace();
                            Helper.messageToaster(this, ctx.getResources().getString(R.string.image_invalide));
                        }
                    }
                }

                break;
            case GALLERY_COVER_IMAGE_PICK:
                if (resultCode == -1) {
                    bTagMustupdate = true;

                    String url = data.getData().toString();
                    // URIs under this content prefix are loaded asynchronously through Picasso
                    // into target. Other URIs are turned into a file path with getPath and decoded
                    // directly.
                    if (url.startsWith("content://com.google.android.apps")) {
                        Picasso.with(thisActivity).load(url).into(target);
                    } else {

                        try {
                            // Any exception from resolving the path, decoding or resizing ends in
                            // the "invalid image" toast.
                            Bitmap bitmapQualityResize = getBitmapResize(BitmapFactory.decodeFile(getPath(data.getData(), this), new BitmapFactory.Options()));

                            imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

                            ivProfilPicture.setImageBitmap(bitmapQualityResize);

                        } catch (Exception e) {
                            Helper.messageToaster(this, ctx.getResources().getString(R.string.image_invalide));
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Target Load Image
     */
    private Target target = new Target() {
        // Gives the same resize, base64 encoding and preview as the direct branches, but for
        // images Picasso fetched. Target is a field because Picasso keeps only a weak reference to
        // its targets.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap bitmapQualityResize = getBitmapResize(bitmap);

            imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

            ivProfilPicture.setImageBitmap(bitmapQualityResize);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Center-crops through Helper.scaleCenterCrop with 768 and 1024, compresses as JPEG quality 70
     * in memory, then decodes the bytes again. The returned bitmap therefore shows the same JPEG
     * loss as the data that gets encoded and sent.
     */
    public Bitmap getBitmapResize(Bitmap bitmap) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        Helper.scaleCenterCrop(bitmap, 768, 1024).compress(Bitmap.CompressFormat.JPEG, 70, blob);

        byte[] bitmapdata = blob.toByteArray();
        Bitmap bitmapQualityResize = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

        return bitmapQualityResize;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // Only the first result, for storage, is checked; the camera result is not. An
                // empty result array, as from a cancelled request, does nothing.
                // launchDialogChangePicture then hides the options whose permissions are missing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    launchDialogChangePicture();
                } else {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                        gotoPermissionsSettingsSystem();
                    }
                }
                break;
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row for the URI. managedQuery ties the
     * cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private void fillUserInfos(UserInfos userInfos) {
        // After the camera returns into a recreated instance, onActivityResult runs before the
        // first onResume and has already set the flag. The server picture then does not replace
        // the new photo.
        if (!bTagMustupdate) {
            Picasso.with(ctx)
                    .load(userInfos.getProfilPicture())
                    .fit().centerCrop()
                    .into(ivProfilPicture);
        }

        // These setText calls run before the watchers are attached, so they do not set
        // bTagMustupdate.
        etLastname.setText(userInfos.getLastname());
        etFirstname.setText(userInfos.getFirstname());
        etJob.setText(userInfos.getJob());
        etSociety.setText(userInfos.getJobSociety());
        etResume.setText(userInfos.getResume());
    }

    private void fillLinkedinValue(Apps apps) {
        etLinkedin.setText(apps.getLinkedin());
    }


    /**
     * *********************************
     * Post Profil
     * **********************************
     */
    private void postProfilUpdate() {

        // With nothing changed, no request is made; the screen shows a toast and closes.
        if (bTagMustupdate) {

            Boolean validFields = true;

            // The loading dialog starts before validation. If validation fails, the else branch
            // stops it; otherwise the request callbacks stop it.
            progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

            Helper.startLoadingDialog(ctx, progress);

            mFirstname = etFirstname.getText().toString();
            mLastname = etLastname.getText().toString();
            mJob = etJob.getText().toString();
            mJobSociety = etSociety.getText().toString();
            mResume = etResume.getText().toString();
            mLinkedin = etLinkedin.getText().toString();

            // Only job and company are required, and names may be empty. When both are empty, both
            // show an error and focus ends on etSociety, the last one asked for.
            if (mJob.isEmpty()) {
                validFields = false;
                displayNotEmptyError(etJob);
            }

            if (mJobSociety.isEmpty()) {
                validFields = false;
                displayNotEmptyError(etSociety);
            }

            // Without a new picture, mProfilPicture keeps its earlier value, which is null on a
            // fresh screen.
            if (imgBase64Cover != null) {
                mProfilPicture = PREFIXE_BASE64 + imgBase64Cover;
            }

            if (validFields) {

                // The task only starts the request. The success and failure outcomes arrive
                // through callbackPostProfile.
                mPostProfileTask = new PostProfileTask();
                mPostProfileTask.execute((Void) null);

            } else {
                Helper.stopLoadingDialog(ctx, progress);
            }
        } else {
            Helper.messageToaster(ctx, ctx.getString(R.string.no_modifications));
            finish();
        }
    }

    private void displayNotEmptyError(EditText editText) {
        editText.requestFocus();
        editText.setError(ctx.getResources().getString(R.string.can_not_be_null));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reopens MainActivity with "vp_pos" 3, the same extra NotConnectedActivity forwards, clearing
     * the activities above it.
     */
    private void manageReturn() {
        Intent intentMainProfile = new Intent(ctx, MainActivity.class);
        intentMainProfile.putExtra("vp_pos", 3);
        intentMainProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentMainProfile);
        finish();
    }

    /**
     * Any change to a watched field marks the form as changed. The other two callbacks are left
     * empty.
     */
    private class ProfilTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            bTagMustupdate = true;
        }
    }

    private void launchDialogChangePicture() {
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_profil_edit, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout Camera = (LinearLayout) view.findViewById(R.id.llContentCamera);
        LinearLayout Gallery = (LinearLayout) view.findViewById(R.id.llContentGallery);

        // On Android 6+ permissions can be missing at run time. Gallery is hidden without storage,
        // and Camera only when both camera and storage are missing. On older versions both options
        // always show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Gallery.setVisibility(View.GONE);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Camera.setVisibility(View.GONE);
            }
        }

        dialog.setContentView(view);
        dialog.show();

        Camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // EXTRA_OUTPUT makes the camera write to the file from createImageFile. The
                    // result is read from that file, not from the returned intent.
                    Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, createImageFile());
                    ProfileEditActivity.this.startActivityForResult(takePictureIntent, REQUEST_COVER_IMAGE_CAPTURE);
                    dialog.dismiss();
                } catch (IOException e) {
                }
            }
        });

        Gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets any app that provides image content answer; the chosen URI comes back under
                // GALLERY_COVER_IMAGE_PICK.
                Intent cam_ImagesIntent = new Intent(Intent.ACTION_GET_CONTENT);
                cam_ImagesIntent.setType("image/*");
                ProfileEditActivity.this.startActivityForResult(cam_ImagesIntent, GALLERY_COVER_IMAGE_PICK);
                dialog.dismiss();
            }
        });
    }

    private void gotoPermissionsSettingsSystem() {
        // Explains the need for storage and camera access. "Activate" opens this app's details
        // page in system settings.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.authorization))
                .setMessage(getString(R.string.allowing_access_storage_and_camera))
                .setPositiveButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", thisActivity.getPackageName(), null);
                        intent.setData(uri);
                        thisActivity.startActivityForResult(intent, REQUEST_STORAGE_SETTING);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /*creation d'un fichier pour la photo*/
    private Uri createImageFile() throws IOException {

        Uri uriForFile;
        if (Build.VERSION.SDK_INT >= 24) {
            // Create an image file name

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            // createTempFile adds a random part to the name, giving
            // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in DCIM/Camera, made first when missing.
            File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            storageDir.mkdirs();
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The "file:" prefix lets onActivityResult parse the value back with Uri.parse.
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();

            uriForFile = FileProvider.getUriForFile(thisActivity, "com.jaldarix.mb.patapoufgang.provider", image);
        } else {
            // Below API 24 the same fixed file is used for every capture, so each new photo
            // overwrites the last.
            uriForFile = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "image.jpg"));
        }
        return uriForFile;
    }

    /**
     * *********************************
     * Post Profile task
     * **********************************
     */
    PostProfileTask mPostProfileTask;
    /**
     * Only calls postProfile away from the main thread. b becomes true when that call returns
     * without throwing; the request's outcome comes through the callback.
     */
    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            Boolean b = false;
            try {

                RestCallback<User> callbackPostProfile = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        // The dialog is stopped only if still showing. Clearing the task reference
                        // allows a later submit to create a new one.
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        mPostProfileTask = null;
                    }

                    @Override
                    public void success(User user, Response response) {

                        // Stores the user returned by the server under the "user" key before the
                        // toast and the return to MainActivity.
                        AppDatasManager.setAppDatas(ctx, user, "user");

                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        Helper.messageToaster(ctx, ctx.getString(R.string.profil_updated));

                        manageReturn();
                    }
                };

                fcService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx),
                        mFirstname,
                        mLastname,
                        mJob,
                        mJobSociety,
                        mProfilPicture,
                        mResume,
                        mLinkedin,
                        callbackPostProfile);

                b = true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            // On cancel, the reference is cleared the same way as on failure.
            mPostProfileTask = null;
        }
    }
}
