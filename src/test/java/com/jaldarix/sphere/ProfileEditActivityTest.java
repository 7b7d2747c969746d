/*
 * Tests the profile editing screen. Fields are prefilled from the stored user, a submit sends only
 * what changed, and the screen then returns to MainActivity on page 3, after which both the stored
 * user and the backend hold the new values. The camera test writes a JPEG into the file named by
 * the capture intent and recreates the activity before delivering the result. The gallery test
 * registers a fake "media" provider and stops the screen meanwhile, checking that typed text
 * survives. Without granted permissions, the picture click asks for them.
 */
package com.jaldarix.sphere;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.jaldarix.tools.AppDatasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest extends BackendTestCase {

    private ProfileEditActivity open() {
        // setup runs the whole start cycle, so the fields already show the stored user when the
        // activity is returned.
        return Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
    }

    // Submits and waits for the return to the profile page
    private void submitAndReturn(ProfileEditActivity activity) throws Exception {
        activity.findViewById(R.id.ivSubmit).performClick();
        // the submit goes over the network, so the test polls with peek, which leaves the intent
        // in place for getNextStartedActivity to consume.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // page 3 is the profile page, the same number MainActivityTest uses.
        assertEquals(3, main.getIntExtra("vp_pos", 0));
    }

    @Test
    public void changedFieldIsPostedAndStored() throws Exception {
        ProfileEditActivity activity = open();
        assertEquals("Claire", ((EditText) activity.findViewById(R.id.etFirstname)).getText().toString());
        assertEquals("https://www.linkedin.com/in/claire-dubois", ((EditText) activity.findViewById(R.id.etLinkedin)).getText().toString());

        ((EditText) activity.findViewById(R.id.etResume)).setText("Toujours partante pour un café.");
        submitAndReturn(activity);
        assertEquals("Toujours partante pour un café.", AppDatasManager.getUserAppDatas(ctx).getUserInfos().getResume());
        // reading the user back through another account's request shows that the change reached
        // the backend and not only the local store.
        assertTrue(api("marc-leroy", "users?user_url=claire-dubois", null).contains("Toujours partante pour un café."));
    }

    @Test
    public void nothingChangedOrEmptyJobSendsNothing() {
        ProfileEditActivity unchanged = open();
        unchanged.findViewById(R.id.ivSubmit).performClick();
        // with no edit, the screen only toasts and finishes.
        assertEquals("Aucune modification", ShadowToast.getTextOfLatestToast());
        assertTrue(unchanged.isFinishing());

        ProfileEditActivity emptied = open();
        EditText etSociety = emptied.findViewById(R.id.etSociety);
        etSociety.setText("");
        emptied.findViewById(R.id.ivSubmit).performClick();
        // an empty society is refused in place: the field gets an error and no intent is started.
        assertNotNull(etSociety.getError());
        assertNull(shadowOf(emptied).getNextStartedActivity());
    }

    @Test
    public void cameraPictureIsSentAsJpegDataUriAfterTheScreenIsRecreated() throws Exception {
        // both permissions are granted first, since without them the picture click requests them
        // instead of opening the choice dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on a device, DCIM/Camera lies in the external storage
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // making DCIM's parent the external storage root makes both paths agree, so the file
        // handed to the camera is created in cameraDir.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        File cameraDir = new File(dcim, "Camera");
        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        ProfileEditActivity activity = controller.get();
        // the stored picture URL before the change, kept to compare its version query afterwards.
        String before = AppDatasManager.getUserAppDatas(ctx).getUserInfos().getProfilPicture();

        activity.findViewById(R.id.ivProfilPicture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llContentCamera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the capture intent is also in the plain started list; consuming it here stops
        // submitAndReturn's peek from finding it instead of the intent to MainActivity.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT carries the Uri of the file the camera must fill.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // the camera writes its photo into the file handed over
        File photo = cameraDir.listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // a 40 by 60 bitmap compressed as JPEG at quality 90 gives a real image file for the
            // activity to read.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the system may drop this screen while the camera is in front
        ProfileEditActivity recreated = controller.recreate().get();
        // the result is delivered to the recreated instance, so the photo target must have been
        // kept across recreation for the submit to send it.
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, null);
        submitAndReturn(recreated);

        String after = AppDatasManager.getUserAppDatas(ctx).getUserInfos().getProfilPicture();
        // only the version query changes, from ?v=1 to ?v=2, so the upload replaced the same
        // picture URL.
        assertEquals(before.replace("?v=1", "?v=2"), after);
    }

    @Test
    public void galleryPictureKeepsTypedTextAndBothAreSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the picture lives in the app's cache dir; its absolute path is what the fake provider
        // answers.
        File picture = new File(ctx.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the gallery's provider names the file in its DATA column
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // one row with one column: whatever the query asks, it gets the file path.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{picture.getAbsolutePath()});
                return cursor;
            }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        ProfileEditActivity activity = controller.get();
        EditText etJob = activity.findViewById(R.id.etJob);
        etJob.setText("Product owner");

        activity.findViewById(R.id.ivProfilPicture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llContentGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // pause and stop mimic the screen going behind the gallery, and the result then arrives
        // while it is stopped.
        controller.pause().stop();
        // the Uri's authority "media" matches the registered provider, so the activity's lookup
        // reaches the fake cursor.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        controller.restart().resume();
        // the job typed before picking must survive the stop and restart.
        assertEquals("Product owner", etJob.getText().toString());
        submitAndReturn(activity);

        assertEquals("Product owner", AppDatasManager.getUserAppDatas(ctx).getUserInfos().getJob());
        String served = AppDatasManager.getUserAppDatas(ctx).getUserInfos().getProfilPicture();
        assertTrue(served.endsWith("?v=2"));
        // opening the served URL and decoding it shows that the upload stored a readable image.
        try (InputStream in = new URL(served).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void missingPermissionsAreAskedFor() {
        ProfileEditActivity activity = open();
        activity.findViewById(R.id.ivProfilPicture).performClick();
        // the order is checked too: storage comes first, then the camera.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

}
