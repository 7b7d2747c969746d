/*
 * Shows the members of one sphere as a stack of swipeable cards after a short intro animation, and
 * reports each left or right swipe to the server. onCreate reads the sphere JSON from the intent
 * extras and hides the card area. The Lottie animation's end callback then shows either the empty
 * state (noMemberSwipe) or the card stack (initSphereMembers). The settings screen can later
 * return a replacement sphere through onActivityResult. Each card has three scroll sections
 * tracked in cardPosition and shown by three dots and the bottom menu item. Swipes run AsyncTasks
 * that post to the API, while the WebSocket and a connectivity receiver live from onResume to
 * onPause.
 */
package com.jaldarix.sphere;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.ListSwipeAdapter;
import com.jaldarix.tools.DisableScrollView;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.WebSocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meetic.dragueur.Direction;
import com.meetic.dragueur.DraggableView;
import com.meetic.shuffle.Shuffle;
import com.meetic.shuffle.ShuffleViewAnimator;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class représentant l'écran d'Equilibre
 */
public class SwipeCardActivity extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult for the settings screen; onActivityResult acts
     * only on results that carry this code together with RESULT_OK.
     */
    private static final int CODE_FILTER_MEMBRES_BY_LABELS_REQUEST = 10;
    /**
     * Values of the "filter_tag" extra returned by the settings screen; each one selects the text
     * shown in tvSettingsFilter, and any other value leaves that text unchanged.
     */
    private static final String SETTINGS_FILTER_TYPE_ALL = "filter_all";
    private static final String SETTINGS_FILTER_TYPE_CUSTOM = "filter_custom";

    public static int heightDpMenu = 60;
    public static int heightDpButtonLinkedin = 60;
    public static int heightDpInfoProfil = 150;
    public static int heightDpToolbar = 50;

    private BottomNavigationView bnvMenu;
    private PostSwipeUser mPostSwipeUser;
    private PostChatAsk mPostChatAsk;
    private PostChatAccept mPostChatAccept;
    private ImageView ivPositionTop, ivPositionCenter, ivPositionBottom, ivSearch, ivMessage;
    private LottieAnimationView lavAnimationSwipe;
    private RelativeLayout rlMenuSwipe, rlEmptyState, rlContentLottieSwipe;
    RelativeLayout rlToolbar;
    private LinearLayout llFilterLabels;
    /**
     * Section of the current card being shown: 0 top, 1 middle, 2 bottom. changeViewScroll is the
     * only writer and clamps it to this range.
     */
    private int cardPosition = 0;
    private Shuffle suffleSwipe;
    private ListSwipeAdapter adapter;
    private Sphere sphere;
    private DisableScrollView svSwipe;
    private ImageButton ivSwipeLeft, ivSwipeRight;
    private Button btnSearchMember;
    private TextView tvSettingsFilter;
    private ImageView ivBack, ivNewMsg;
    private BroadcastReceiver receiver;
    /**
     * True until the connectivity receiver has handled its first broadcast after registration;
     * that first call is skipped, and onPause resets the flag so the next registration in onResume
     * skips its first broadcast again.
     */
    private Boolean receiverFirstStart = true;
    /**
     * The activity kept as a Context so anonymous listeners and the inner AsyncTasks can use it
     * where "this" would mean the inner object.
     */
    private Context ctx = this;
    private WebSocketClient socket;
    /**
     * Copied from the sphere in onCreate and sent with every swipe; onActivityResult replaces
     * sphere but does not update this id.
     */
    private Integer sphereId = null;
    /**
     * Read from the "force_reload_home" extra; when true, manageReturn relaunches MainActivity
     * instead of only finishing this screen.
     */
    private Boolean forceReloadHome = false;

    /**
     * Initialisation de l'écran d'équilibre
     *
     * @param savedInstanceState
     */
    @SuppressLint("VisibleForTests")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_swipe_card);

        lavAnimationSwipe = (LottieAnimationView) findViewById(R.id.lavAnimationSwipe);
        ivSwipeRight = (ImageButton) findViewById(R.id.ivSwipeRight);
        ivSwipeLeft = (ImageButton) findViewById(R.id.ivSwipeLeft);
        ivPositionTop = (ImageView) findViewById(R.id.ivPositionTop);
        ivPositionCenter = (ImageView) findViewById(R.id.ivPositionCenter);
        ivPositionBottom = (ImageView) findViewById(R.id.ivPositionBottom);
        bnvMenu = (BottomNavigationView) findViewById(R.id.bnvMenu);
        rlMenuSwipe = (RelativeLayout) findViewById(R.id.rlMenuSwipe);
        rlEmptyState = (RelativeLayout) findViewById(R.id.rlEmptyState);
        rlToolbar = (RelativeLayout) findViewById(R.id.rlToolbar);
        llFilterLabels = (LinearLayout) findViewById(R.id.llFilterLabels);
        rlContentLottieSwipe = (RelativeLayout) findViewById(R.id.rlContentLottieSwipe);
        svSwipe = (DisableScrollView) findViewById(R.id.svSwipe);
        suffleSwipe = (Shuffle) findViewById(R.id.suffleSwipe);
        btnSearchMember = findViewById(R.id.btnSearchMember);
        tvSettingsFilter = findViewById(R.id.tvSettingsFilter);
        ivBack = findViewById(R.id.ivBack);
        ivNewMsg = findViewById(R.id.ivNewMsg);
        ivMessage = findViewById(R.id.ivMessage);
        ivSearch = findViewById(R.id.ivSearch);

        // Configures and initialises the Twitter SDK with this context each time the activity is
        // created, before the sphere is read.
        TwitterConfig config = new TwitterConfig.Builder(ctx)
                .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                .build();
        Twitter.initialize(config);

        // Changer la couleur de la StatusBar sous android Lollipop+, pour remplacer la couleur de l'ActionBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }


        // Extras are null when the intent carries none; the block below depends on catching the
        // resulting NullPointerException rather than checking for null.
        Bundle b = getIntent().getExtras();

        /**
         * Récupère les informations de la sphère
         */
        try {
            // A missing "sphere" extra makes Gson return null, so sphere.getId() throws; the
            // screen then shows a generic error and closes, and the return stops onCreate before
            // any listener or animation is set up.
            Gson gson = new Gson();
            this.sphere = gson.fromJson(b.getString("sphere"), new TypeToken<Sphere>() {
            }.getType());
            sphereId = sphere.getId();
        } catch (NullPointerException e) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            finish();
            return;
        }
        /**
         * Récupère le flag indiquant si on doit rafraichir l'écran d'équilibre après le retour manuel sur l'activité
         */
        try {
            // getBoolean yields false when the "force_reload_home" key is absent, so by default
            // the back action simply finishes the activity.
            this.forceReloadHome = b.getBoolean("force_reload_home");
        } catch (NullPointerException npe) {
            this.forceReloadHome = false;
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageReturn();
            }
        });

        // Fond en dégradé de la zone d'animation

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{
                ContextCompat.getColor(this, R.color.sphere_primaryColor),
                Helper.getColorAlpha(this, R.color.sphere_primaryColor, 178)

        });
        // The gradient runs right to left between the primary colour and the value
        // Helper.getColorAlpha gives for that colour with 178, and sits behind the intro
        // animation.
        rlContentLottieSwipe.setBackground(gradientDrawable);


        /**
         * Masquer l'affichage des éléments actif et lancement de l'animation
         */
        allHideAnimation();
        // The toolbar stays invisible, keeping its space, until the animation ends;
        // allHideAnimation above has already hidden the menu, the cards and the empty state.
        rlToolbar.setVisibility(View.INVISIBLE);

        // Speed 2 plays the animation at twice its normal rate, and a repeat count of 1 plays it
        // once more after the first run before onAnimationEnd fires.
        lavAnimationSwipe.setSpeed(2);
        lavAnimationSwipe.setRepeatCount(1);


        // Apart from ivBack, every interactive element is wired only in onAnimationEnd, so search,
        // messages, filters and cards do nothing until the animation has finished.
        lavAnimationSwipe.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            /**
             * Event appelé après la fin de l'animation
             * @param animator
             */
            @Override
            public void onAnimationEnd(Animator animator) {

                /**
                 * Disparition de l'animation en fin de lecture
                 */
                rlContentLottieSwipe.setVisibility(View.GONE);
                // The filter bar and its two click targets, which both open SwipeSettingsActivity,
                // are shown only when the sphere has labels; with no labels this screen offers no
                // way to reach the settings.
                if (!sphere.getSphereLabels().isEmpty()) {
                    llFilterLabels.setVisibility(View.VISIBLE);

                    llFilterLabels.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoSwipeSettingsActivity();
                        }
                    });
                    tvSettingsFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoSwipeSettingsActivity();
                        }
                    });
                }

                // The search icon and btnSearchMember both open SwipeSearchActivity with the
                // sphere serialised at click time, so they send the sphere as last replaced by
                // onActivityResult.
                ivSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Gson gson = new Gson();
                        String sphereSerialized = gson.toJson(sphere);
                        Intent intentSearchSwipe = new Intent(ctx, SwipeSearchActivity.class);
                        intentSearchSwipe.putExtra("sphere", sphereSerialized);
                        startActivity(intentSearchSwipe);
                    }
                });

                ivMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens MainActivity with "vp_pos" 2; CLEAR_TOP removes activities above
                        // an existing MainActivity, and finish() closes this screen as well.
                        Intent mainIntent = new Intent(ctx, MainActivity.class);
                        mainIntent.putExtra("vp_pos", 2);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    }
                });

                btnSearchMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Gson gson = new Gson();
                        String sphereSerialized = gson.toJson(sphere);
                        Intent intentSearchSwipe = new Intent(ctx, SwipeSearchActivity.class);
                        intentSearchSwipe.putExtra("sphere", sphereSerialized);
                        startActivity(intentSearchSwipe);
                    }
                });
                /**
                 * Affichage des éléments actifs
                 */
                rlToolbar.setVisibility(View.VISIBLE);
                // An empty member list shows the empty state; otherwise initSphereMembers builds
                // the adapter and the card, button, scroll and menu listeners.
                if (sphere.getMembers().isEmpty()) {

                    noMemberSwipe();

                } else {

                    // Initialisation des infos de la sphère

                    initSphereMembers(sphere);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * En cas de clic du bouton "Retour"
     */
    @Override
    public void onBackPressed() {
        // manageReturn finishes the activity, and may start MainActivity, before the default back
        // handling runs.
        manageReturn();
        super.onBackPressed();
    }

    /**
     * Au retour sur l'activité
     */
    @Override
    public void onResume() {
        super.onResume();
        // The socket and the connectivity receiver are opened here and released in onPause, so
        // both exist only while the screen is in the foreground.
        this.connectToWsServer();
        this.addNetworkReceiver();
    }

    /**
     * En cas de mise de l'application en pause
     */
    @Override
    public void onPause() {
        super.onPause();
        this.removeNetworkReceiver();
        // Reset so that the first broadcast delivered after the next registration in onResume is
        // skipped again.
        receiverFirstStart = true;
        // socket is null when the connectivity receiver has already disconnected it; the resulting
        // NullPointerException is ignored, and the field is cleared on success.
        try {
            socket.disconnect();
            socket = null;
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Aller vers l'activité de Paramètres du Swipe
     */
    private void gotoSwipeSettingsActivity() {
        // Sends the current sphere as JSON; the settings activity is expected to return an updated
        // sphere and a filter tag, which onActivityResult reads under
        // CODE_FILTER_MEMBRES_BY_LABELS_REQUEST.
        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);
        Intent swipeSettings = new Intent(ctx, SwipeSettingsActivity.class);
        swipeSettings.putExtra("sphere", serialized);
        startActivityForResult(swipeSettings, CODE_FILTER_MEMBRES_BY_LABELS_REQUEST);
    }

    /**
     * Retour des données depuis une autre activité
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null data intent or a missing "filter_tag" extra throws NullPointerException, which is
        // caught so the result is dropped without changing the screen.
        try {
            if (requestCode == CODE_FILTER_MEMBRES_BY_LABELS_REQUEST && resultCode == RESULT_OK) {
                String filterTag = data.getStringExtra("filter_tag");
                if (filterTag.equals(SETTINGS_FILTER_TYPE_ALL)) {
                    tvSettingsFilter.setText(ctx.getString(R.string.settings_swipe_all));
                }
                if (filterTag.equals(SETTINGS_FILTER_TYPE_CUSTOM)) {
                    tvSettingsFilter.setText(ctx.getString(R.string.settings_swipe_custom));
                }


                Gson gson = new Gson();
                this.sphere = gson.fromJson(data.getStringExtra("sphere"), new TypeToken<Sphere>() {
                }.getType());
                // An empty member list switches to the empty state whether or not cards were built
                // earlier.
                if (sphere.getMembers().isEmpty()) {

                    noMemberSwipe();

                } else if (adapter == null) {
                    // adapter exists only once initSphereMembers has run, which happens when the
                    // sphere had members at the end of the intro animation. Else the cards are set
                    // up now.
                    initSphereMembers(sphere);
                } else {
                    // Replaces the stack's data in place; if the empty state was showing, for
                    // example after every card had been swiped, memberSwipe brings back the menu,
                    // the cards and the dots.
                    adapter.updateData(sphere.getMembers());

                    if (rlEmptyState.getVisibility() == View.VISIBLE) {
                        memberSwipe();
                    }
                }

            }
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Affichage des membres de la sphère
     *
     * @param aSphere
     */
    private void initSphereMembers(Sphere aSphere) {


        // Each call creates a new adapter and adds another Shuffle listener and new click
        // listeners; onActivityResult calls it only while adapter is still null.
        memberSwipe();

        adapter = new ListSwipeAdapter(this, aSphere.getMembers());

        /**
         * Configuration du ShuffleViewAnimator
         */
        suffleSwipe.setShuffleAdapter(adapter);
        // Left and right pushes scale up the cards underneath as the top card leaves; top and
        // bottom pushes do not.
        suffleSwipe.setViewAnimator(new ShuffleViewAnimator()
                .setPushLeftAnimateViewStackScaleUp(true).setPushRightAnimateViewStackScaleUp(true)
                .setPushTopAnimateViewStackScaleUp(false).setPushBottomAnimateViewStackScaleUp(false));
        /**
         * Listener des interactions sur le ShuffleViewAnimator
         */
        suffleSwipe.addListener(new Shuffle.Listener() {

            /**
             * Changement de vue
             * @param i
             */
            @Override
            public void onViewChanged(int i) {
                // A new top card starts at its top section: horizontal drag is capped at half the
                // width, vertical scrolling is re-enabled, and changeViewScroll(0) resets
                // cardPosition and the dots. changeViewScroll also overwrites this literal title
                // with the more_info string.
                bnvMenu.getMenu().getItem(0).setTitle("Plus d'infos");
                bnvMenu.getMenu().getItem(0).setIcon(R.drawable.down_icon);
                suffleSwipe.getFirstDraggableView().setMaxDragPercentageX(0.5f);
                svSwipe.setScrollingEnabled(true);
                changeViewScroll(0);

            }

            @Override
            public void onScrollStarted() {

            }

            @Override
            public void onScrollFinished() {

            }

            /**
             * Sortie du profil membre
             * @param draggableView
             * @param direction
             */
            @Override
            public void onViewExited(DraggableView draggableView, Direction direction) {
                // By the time this fires, getCurrentAdapterPosition has already moved past the
                // exited card, so the exited profile sits at position minus one; for example,
                // exiting the first card reports position 1 and reads item 0.
                UserProfile userChat = adapter.getItem(suffleSwipe.getCurrentAdapterPosition() - 1);
                switch (direction) {
                    case LEFT:
                        Log.e("Info direction Swipe", "gauche");
                        swipeLeft(userChat);
                        break;
                    case RIGHT:
                        Log.e("Info direction Swipe", "droite");
                        swipeRight(userChat);
                        break;
                    default:
                        break;
                }
                // Dots hidden during the drag are restored; when the position equals the item
                // count, every card has been swiped and the empty state replaces the stack.
                viewPosition();

                if (suffleSwipe.getCurrentAdapterPosition() == adapter.getItemCount()) {
                    noMemberSwipe();
                }
            }

            /**
             * Action sur l'utilisateur
             * @param draggableView
             * @param v
             * @param v1
             */
            @Override
            public void onViewScrolled(DraggableView draggableView, float v, float v1) {

                // Masquer les indicateurs de position pendant un glissement horizontal
                if (Math.abs(v) < 0.02) {
                    svSwipe.setScrollingEnabled(true);
                    viewPosition();
                } else {
                    svSwipe.setScrollingEnabled(false);
                    noViewPosition();
                }
            }
        });


        ivSwipeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled for 700 ms after a button swipe, so a quick second tap
                // on either one cannot throw the next card before the first has settled.
                ivSwipeLeft.setEnabled(false);
                ivSwipeRight.setEnabled(false);
                suffleSwipe.swipeLeft(100);
                //Set a handler back to make the button usable again
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivSwipeLeft.setEnabled(true);
                        ivSwipeRight.setEnabled(true);
                    }
                }, 700);
            }
        });

        // Dims the button to half opacity while pressed and restores it on release; returning
        // false lets the click listener still receive the tap.
        ivSwipeLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // Same lock as the left button, so either button blocks both for 700 ms.
        ivSwipeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivSwipeLeft.setEnabled(false);
                ivSwipeRight.setEnabled(false);
                suffleSwipe.swipeRight(100);
                //Set a handler back to make the button usable again
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivSwipeRight.setEnabled(true);
                        ivSwipeLeft.setEnabled(true);
                    }
                }, 700);
            }
        });

        ivSwipeRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // Scroller automatiquement sur sous partie de chaque membre
        svSwipe.setOnTouchListener(new View.OnTouchListener() {
                                       // Scroll offsets kept across the events of one gesture;
                                       // positionStart is overwritten on every ACTION_MOVE, so on
                                       // release it holds the offset at the last move, not at
                                       // touch down.
                                       int positionStart;
                                       int positionFinish;

                                       @Override
                                       public boolean onTouch(View view, MotionEvent motionEvent) {
                                           switch (motionEvent.getAction()) {
                                               case MotionEvent.ACTION_MOVE:
                                                   positionStart = view.getScrollY();
                                                   break;
                                               case MotionEvent.ACTION_UP:
                                                   positionFinish = view.getScrollY();
                                                   System.out.println("Scroll");
                                                   System.out.println(positionStart);
                                                   System.out.println(positionFinish);
                                                   // Snaps one section by comparing the offsets:
                                                   // further down goes to cardPosition + 1, equal
                                                   // stays, otherwise cardPosition − 1. At position 2,
                                                   // scrolling further down calls changeViewScroll(3),
                                                   // which matches no case, scrolls nothing and clamps
                                                   // cardPosition back to 2.
                                                   if (positionFinish > positionStart) {
                                                       changeViewScroll(cardPosition + 1);
                                                   } else if (positionStart == positionFinish) {
                                                       changeViewScroll(cardPosition);
                                                   } else {
                                                       changeViewScroll(cardPosition - 1);
                                                   }
                                                   break;
                                           }
                                           // Returning false leaves the scroll view to handle the
                                           // touch itself, so normal scrolling runs before the
                                           // snap.
                                           return false;
                                       }
                                   }
        );

        bnvMenu.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        boolean retour = false;
                        // The single nav item cycles the card section 0 → 1 → 2 → 0; returning
                        // true marks the item as selected.
                        if (item.getItemId() == R.id.nav) {
                            System.out.println("qsd,mqsl,dmqs,mq,MQS?dqmD.");
                            System.out.println(cardPosition);
                            switch (cardPosition) {
                                case 0:
                                    changeViewScroll(1);
                                    break;
                                case 1:
                                    changeViewScroll(2);
                                    break;
                                case 2:
                                    changeViewScroll(0);
                                    break;
                            }
                            retour = true;
                        }
                        return retour;
                    }
                });

    }

    /**
     * Changer la position lorsque la card est en attente et que l'user scroll sur une autre partie de la card
     *
     * @param position
     */
    public void changeViewScroll(int position) {

        // Scrolls are posted so they run after pending layout, when the view and child heights are
        // known. Case 1 targets the middle of the scrollable range: a 2400 px child in a 1200 px
        // view gives (2400 − 1200) / 2 = 600.
        switch (position) {
            case 0:
                svSwipe.post(new Runnable() {
                    @Override
                    public void run() {

                        svSwipe.fullScroll(View.FOCUS_UP);
                    }
                });
                bnvMenu.getMenu().getItem(0).setIcon(R.drawable.down_icon).setTitle(getString(R.string.more_info));

                activeTopPosition();

                break;
            case 1:
                svSwipe.post(new Runnable() {
                    @Override
                    public void run() {
                        svSwipe.smoothScrollTo(0, (svSwipe.getChildAt(0).getHeight() - svSwipe.getHeight()) / 2);
                    }
                });
                bnvMenu.getMenu().getItem(0).setIcon(R.drawable.down_icon).setTitle(getString(R.string.more_info));

                activeCenterPosition();

                break;
            case 2:
                svSwipe.post(new Runnable() {
                    @Override
                    public void run() {
                        svSwipe.fullScroll(View.FOCUS_DOWN);
                    }
                });
                // At the bottom section the menu item becomes an "up" action with an up icon; at
                // the other sections it shows more_info with a down icon.
                bnvMenu.getMenu().getItem(0).setIcon(R.drawable.up_icon).setTitle(getString(R.string.up));

                activeBottomPosition();

        }
        // Out-of-range values, which the touch listener sends at either end, scroll nothing and
        // are clamped here: −1 becomes 0 and 3 becomes 2.
        cardPosition = position;
        if (position > 2) {
            cardPosition = 2;
        }
        if (position < 0) {
            cardPosition = 0;
        }

    }

    /**
     * Each of the three active*Position methods sets all three backgrounds, so exactly one dot
     * appears active after any of them.
     */
    public void activeTopPosition() {
        ivPositionTop.setBackground(getResources().getDrawable(R.drawable.circle_position_active));
        ivPositionCenter.setBackground(getResources().getDrawable(R.drawable.circle_position));
        ivPositionBottom.setBackground(getResources().getDrawable(R.drawable.circle_position));
    }

    public void activeCenterPosition() {
        ivPositionTop.setBackground(getResources().getDrawable(R.drawable.circle_position));
        ivPositionCenter.setBackground(getResources().getDrawable(R.drawable.circle_position_active));
        ivPositionBottom.setBackground(getResources().getDrawable(R.drawable.circle_position));
    }

    public void activeBottomPosition() {
        ivPositionTop.setBackground(getResources().getDrawable(R.drawable.circle_position));
        ivPositionCenter.setBackground(getResources().getDrawable(R.drawable.circle_position));
        ivPositionBottom.setBackground(getResources().getDrawable(R.drawable.circle_position_active));
    }

    /**
     * Hides all three dots; used while a card is dragged sideways, on the empty state and during
     * the intro animation.
     */
    public void noViewPosition() {
        ivPositionTop.setVisibility(View.GONE);
        ivPositionCenter.setVisibility(View.GONE);
        ivPositionBottom.setVisibility(View.GONE);
    }

    /**
     * Affichage de l'affichage membre
     */
    private void viewPosition() {
        ivPositionTop.setVisibility(View.VISIBLE);
        ivPositionCenter.setVisibility(View.VISIBLE);
        ivPositionBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Affichage de l'écran "Aucun membre à afficher"
     */
    private void noMemberSwipe() {
        // Starts the slide-down animation while hiding the menu, then removes the cards and dots
        // so that only the empty state shows.
        rlMenuSwipe.startAnimation(visibilityMenu(false));
        noViewPosition();
        rlMenuSwipe.setVisibility(View.GONE);
        svSwipe.setVisibility(View.GONE);
        rlEmptyState.setVisibility(View.VISIBLE);
    }

    /**
     * Affichage de l'écran des membres à "swiper"
     */
    private void memberSwipe() {
        // Slides the menu up into place and shows the cards and dots, hiding the empty state.
        rlMenuSwipe.startAnimation(visibilityMenu(true));
        rlMenuSwipe.setVisibility(View.VISIBLE);
        svSwipe.setVisibility(View.VISIBLE);
        rlEmptyState.setVisibility(View.GONE);

        viewPosition();
    }

    /**
     * Désactivation de l'affichage sur l'écran pour y afficher l'animation
     */
    private void allHideAnimation() {
        // Same as noMemberSwipe except that the empty state is hidden too, leaving only the
        // animation area visible during the intro.
        rlMenuSwipe.startAnimation(visibilityMenu(false));
        noViewPosition();
        rlMenuSwipe.setVisibility(View.GONE);
        svSwipe.setVisibility(View.GONE);
        rlEmptyState.setVisibility(View.GONE);
    }

    /**
     * Animation du menu de Swipe
     *
     * @param isVisible
     * @return
     */
    private Animation visibilityMenu(boolean isVisible) {

        TranslateAnimation animate;
        if (isVisible) {
            // Both offsets use rlMenuSwipe.getHeight(), which is 0 before the first layout, so a
            // call from onCreate moves nothing. Fill-after keeps the end offset once the 800 ms
            // have passed.
            animate = new TranslateAnimation(0, 0, rlMenuSwipe.getHeight(), 0);
        } else {
            animate = new TranslateAnimation(0, 0, 0, rlMenuSwipe.getHeight());
        }
        animate.setDuration(800);
        animate.setFillAfter(true);

        return animate;
    }

    /**
     * Action de swiper à gauche
     *
     * @param userChat
     */
    private void swipeLeft(UserProfile userChat) {
        // A left swipe posts the member's URL with accepted 0; swipeRight posts 1.
        String userUrl = userChat.getUser().getUserInfos().getUserUrl();
        mPostSwipeUser = new PostSwipeUser(userUrl, sphereId, 0);
        mPostSwipeUser.execute((Void) null);
    }

    /**
     * Action de swiper à droite
     *
     * @param userChat
     */
    private void swipeRight(UserProfile userChat) {
        String userUrl = userChat.getUser().getUserInfos().getUserUrl();
        // If the profile's notification has code "CHAT_ASK", the right swipe accepts that chat. If
        // any link of the chain is null, the NullPointerException sends a chat request instead.
        // With a notification of another code, neither is sent. The swipe itself is then posted
        // with accepted 1.
        try {
            // On regarde si l'utilisateur à qui "swipe" à la droite a envoyé rien nous demandant de recevoir sa demande de chat
            // null si pas de CHAT_ASK

            if (userChat.getNotification().getNotificationType().getCode().equals("CHAT_ASK")) {
                acceptChat(userUrl);
            }
        } catch (NullPointerException npe) {
            askChat(userUrl);
        }

        mPostSwipeUser = new PostSwipeUser(userUrl, sphereId, 1);
        mPostSwipeUser.execute((Void) null);
    }

    /**
     * Afficher la bulle indiquant qu'on a des nouveaux messages
     */
    public void showNewMsgElement() {
        // The visibility change is posted through runOnUiThread, so callers may use this method
        // from any thread.
        if (ivNewMsg.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivNewMsg.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Connexion au serveur Web WebSocket
     */
    private void connectToWsServer() {
        // Takes the client from WebSocketClient.getInstance and passes it this activity as
        // context; onPause and the offline branch of the receiver disconnect it and drop the
        // reference.
        socket = WebSocketClient.getInstance(ctx);
        socket.updateContext(ctx);
    }

    /**
     * Fermeture du broadcast s'il existe
     */
    private void removeNetworkReceiver() {
        // The null check makes this a no-op when no receiver is registered, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Ajout du Network Receiver
     */
    private void addNetworkReceiver() {
        // A new receiver is built on every onResume. After the skipped first broadcast, and only
        // when Helper.checkiFAuth passes, being online reconnects the socket and shows a toast,
        // while being offline disconnects the socket and shows a toast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!receiverFirstStart) {
                    if (Helper.checkiFAuth(context)) {
                        if (Helper.isOnline(context)) {
                            connectToWsServer();
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_up_info));
                        } else {
                            if (socket != null) {
                                socket.disconnect();
                                socket = null;
                            }
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_down_info));
                        }
                    }
                } else {
                    receiverFirstStart = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
    }

    /**
     * Rediriger l'utilisateur
     */
    private void manageReturn() {
        // On vérifie si la page précédente était la MainActivity, si c'est le cas, on lui demande de rafraichir le menu de swipe

        if (forceReloadHome) {
            // NEW_TASK with CLEAR_TOP relaunches MainActivity and clears activities above it so it
            // can refresh; both branches finish this screen.
            Intent intentMainChat = new Intent(ctx, MainActivity.class);
            intentMainChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMainChat);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Accepter la demande de chat d'un membre
     *
     * @param userUrl
     */
    private void acceptChat(String userUrl) {
        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        mPostChatAccept = new PostChatAccept(userUrl);
        mPostChatAccept.execute((Void) null);
    }

    /**
     * Demander un chat à un membre
     *
     * @param userUrl
     */
    private void askChat(String userUrl) {
        // Same pattern as acceptChat: one new PostChatAsk per call, kept in mPostChatAsk.
        mPostChatAsk = new PostChatAsk(userUrl);
        mPostChatAsk.execute((Void) null);
    }

    // POST //

    /**
     * POST du swipe d'un membre
     */
    public class PostSwipeUser extends AsyncTask<Void, Void, Boolean> {

        /**
         * Values are copied in at construction, so the background thread does not read activity
         * fields that may change meanwhile.
         */
        private final String mUserUrl;
        private final Integer mSphereId;
        private final Integer mAccepted;

        PostSwipeUser(String userUrl, Integer sphereId, Integer accepted) {
            mUserUrl = userUrl;
            mSphereId = sphereId;
            mAccepted = accepted;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface ApiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                // The call runs on the worker thread; a RetrofitError or any other exception is
                // logged and turns the result into false.
                ApiService.postSwipeUser(
                        ApiServiceProvider.getAccessTokenUser(ctx),
                        mUserUrl,
                        mSphereId,
                        mAccepted
                );

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference when the task is cancelled.
            mPostSwipeUser = null;
        }
    }


    /**
     * Accepter le chat
     */
    public class PostChatAccept extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAccept(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                // The request reports its outcome through this callback; failure() clears
                // mPostChatAccept and success() does nothing. The try/catch covers only exceptions
                // thrown while issuing the call.
                RestCallback<String> callback = new RestCallback<String>() {
                    @Override
                    public void success(String res, Response response) {

                    }

                    @Override
                    public void failure(RestError restError) {
                        restError.getMessage();
                        mPostChatAccept = null;
                    }
                };
                fcService.postChatAccept(
                        ApiServiceProvider.getAccessTokenUser(ctx),
                        mUserUrl,
                        callback
                );

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference when the task is cancelled.
            mPostChatAccept = null;
        }
    }

    /**
     * Demander le chat
     */
    public class PostChatAsk extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAsk(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                // Same callback pattern as PostChatAccept; a failure clears mPostChatAsk and a
                // success changes nothing.
                RestCallback<String> callback = new RestCallback<String>() {
                    @Override
                    public void success(String res, Response response) {

                    }

                    @Override
                    public void failure(RestError restError) {
                        restError.getMessage();
                        mPostChatAsk = null;
                    }
                };
                fcService.postChatAsk(
                        ApiServiceProvider.getAccessTokenUser(ctx),
                        mUserUrl,
                        callback
                );

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference when the task is cancelled.
            mPostChatAsk = null;
        }
    }
}
