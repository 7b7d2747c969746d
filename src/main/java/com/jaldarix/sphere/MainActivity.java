/*
 * Runs the main screen as three stacked views, and the bottom navigation keeps one of them
 * visible; the chat view holds a ChatFragment that is added once. Sphere names load asynchronously
 * through GetSpheresTask and a Retrofit callback. Tapping a sphere serializes it to JSON for
 * SphereEnterActivity. The profile view is refilled from the stored user on every resume. Incoming
 * intents carry vp_pos, which picks both the page and what gets refreshed.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.fragments.ChatFragment;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher: the home list of the user's spheres, the chat page (ChatFragment) and the profile
 * page, switched by the bottom navigation. The "vp_pos" extra picks the page: 2 chat, 3 profile,
 * anything else home.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Values of the vp_pos extra; UserProfileActivity sends PAGE_CHAT as the literal 2.
     */
    private static final int PAGE_CHAT = 2;
    private static final int PAGE_PROFILE = 3;

    /**
     * A field initializer runs at construction, so this refers to the activity for the listeners
     * and the task below.
     */
    Context ctx = this;
    // Set by ChatFragment when it is created
    public ChatFragment chatFragment;

    private LinearLayout llHome, llProfile;
    private FrameLayout flChat;
    private ListView lvSpheres;
    private BottomNavigationView bnvMain;
    private ImageView ivProfilPicture;
    private TextView tvFullname, tvJob, tvSociety;

    /**
     * Starts empty so the click listener has a list before the first load. showSpheres replaces it
     * with the loaded list, so positions match the adapter's rows.
     */
    private ArrayList<Sphere> mSpheres = new ArrayList<>();
    /**
     * The running load; the failure callback and onCancelled clear it.
     */
    private GetSpheresTask mGetSpheresTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        llHome = (LinearLayout) findViewById(R.id.llHome);
        flChat = (FrameLayout) findViewById(R.id.flChat);
        llProfile = (LinearLayout) findViewById(R.id.llProfile);
        lvSpheres = (ListView) findViewById(R.id.lvSpheres);
        bnvMain = (BottomNavigationView) findViewById(R.id.bnvMain);
        ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);
        tvFullname = (TextView) findViewById(R.id.tvFullname);
        tvJob = (TextView) findViewById(R.id.tvJob);
        tvSociety = (TextView) findViewById(R.id.tvSociety);
        Button bEditProfile = (Button) findViewById(R.id.bEditProfile);

        // Added only on a fresh start, because after recreation the fragment manager restores the
        // ChatFragment itself and a second add would stack two. commitNow applies the add before
        // onCreate continues.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flChat, ChatFragment.newInstance()).commitNow();
        }

        // Returning true marks the item as selected. An item id that matches none of the three
        // leaves all three views hidden.
        bnvMain.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                llHome.setVisibility(id == R.id.nav_home ? View.VISIBLE : View.GONE);
                flChat.setVisibility(id == R.id.nav_chat ? View.VISIBLE : View.GONE);
                llProfile.setVisibility(id == R.id.nav_profile ? View.VISIBLE : View.GONE);
                return true;
            }
        });

        lvSpheres.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentSphere = new Intent(ctx, SphereEnterActivity.class);
                // The Sphere goes out as a Gson JSON string in the sphere extra. position indexes
                // mSpheres, which is in the same order as the adapter's names.
                intentSphere.putExtra("sphere", new Gson().toJson(mSpheres.get(position)));
                startActivity(intentSphere);
            }
        });

        bEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, ProfileEditActivity.class));
            }
        });

        // The load is asynchronous, so the page shows at once and the list fills in later. Without
        // the extra, vp_pos defaults to 0, the home page.
        loadSpheres();
        showPage(getIntent().getIntExtra("vp_pos", 0));
    }

    /**
     * Screens come back here with CLEAR_TOP: the page is picked again and refreshed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest extras.
        setIntent(intent);
        int vpPos = intent.getIntExtra("vp_pos", 0);
        // Example: vp_pos 2 refreshes the chat with refreshAction(false) and shows it. A value of
        // 3 shows the profile without reloading anything. 0 or any other value reloads the spheres
        // and shows home.
        if (vpPos == PAGE_CHAT) {
            chatFragment.refreshAction(false);
        } else if (vpPos != PAGE_PROFILE) {
            loadSpheres();
        }
        showPage(vpPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground re-reads the stored user, so the profile page reflects
        // whatever was last saved.
        fillProfile();
    }

    public void gotoListHome() {
        showPage(0);
    }

    /**
     * setSelectedItemId fires the navigation listener, and that listener is what switches the
     * visible view.
     */
    private void showPage(int vpPos) {
        if (vpPos == PAGE_CHAT) {
            bnvMain.setSelectedItemId(R.id.nav_chat);
        } else if (vpPos == PAGE_PROFILE) {
            bnvMain.setSelectedItemId(R.id.nav_profile);
        } else {
            bnvMain.setSelectedItemId(R.id.nav_home);
        }
    }

    private void loadSpheres() {
        // Loads only when Helper.checkiFAuth and Helper.isOnline both return true; otherwise the
        // current list stays as it is.
        if (Helper.checkiFAuth(ctx) && Helper.isOnline(ctx)) {
            mGetSpheresTask = new GetSpheresTask();
            mGetSpheresTask.execute((Void) null);
        }
    }

    private void showSpheres(ArrayList<Sphere> spheres) {
        mSpheres = spheres;
        ArrayList<String> names = new ArrayList<>();
        for (Sphere sphere : spheres) {
            names.add(sphere.getName());
        }
        // A new adapter on each load. The rows hold only names, so a click looks up the full
        // Sphere in mSpheres by position.
        lvSpheres.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, names));
    }

    // The profile page shows the stored user
    private void fillProfile() {
        User user = AppDatasManager.getUserAppDatas(ctx);
        // With no stored user, the profile views keep their layout defaults.
        if (user == null) {
            return;
        }
        // Picasso loads the URL asynchronously and crops the picture round with CircleTransform.
        Picasso.with(ctx).load(user.getUserInfos().getProfilPicture()).transform(new CircleTransform()).into(ivProfilPicture);
        tvFullname.setText(user.getUserInfos().getFullname());
        tvJob.setText(user.getUserInfos().getJob());
        tvSociety.setText(user.getUserInfos().getJobSociety());
    }

    /**
     * doInBackground only queues the call. Retrofit runs the request on its own thread and, on
     * Android, delivers the callback on the main thread, so showSpheres and the toast can touch
     * views.
     */
    public class GetSpheresTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                RestCallback<ArrayList<Sphere>> callback = new RestCallback<ArrayList<Sphere>>() {
                    @Override
                    public void failure(RestError restError) {
                        // Clears the task reference and toasts the message, which is either the
                        // server's or the transport's.
                        mGetSpheresTask = null;
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    @Override
                    public void success(ArrayList<Sphere> spheres, Response response) {
                        showSpheres(spheres);
                    }
                };
                // Returns at once; true means only that the request was queued, not that it
                // succeeded.
                apiService.getSpheres(ApiServiceProvider.getAccessTokenUser(ctx), callback);
                return true;
            } catch (RetrofitError re) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            mGetSpheresTask = null;
        }
    }
}
