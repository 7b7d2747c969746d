/*
 * Shows a chat with one other user, passed in as a Gson-serialized "user" extra. Message history
 * comes from the REST API in pages of 30 when online, or from local storage when offline, and new
 * messages go out over a WebSocket client plus a push-notification API call. The history tasks
 * share three pieces of state: the offset lastMessageIdGet, lockScroll (which stops paging once a
 * short page arrives) and isWaitingAPI (which keeps one "more" request in flight). load() does the
 * first fill and attaches the adapter to the list; reload() restarts from offset 0 after the
 * network comes back; onLoadMore pages through callApiMore and loadMore. The socket is taken in
 * onResume and dropped in onPause or when connectivity is lost, and blocking or unblocking the
 * user restarts the activity with the user the API returns.
 */
package com.jaldarix.sphere;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.SMessage;
import com.jaldarix.models.v2.SMessageUser;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.LocalStorageManager.LSMChatMessage;
import com.jaldarix.tools.WebSocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ChatKit's MessagesListAdapter calls onLoadMore when the user scrolls towards the oldest loaded
 * messages; the selection callback is implemented but does nothing.
 */
public class ChatActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener {
    /**
     * Alias of this activity, used as the Context by the inner tasks, the Retrofit callbacks and
     * the receiver, and returned by getContext().
     */
    Context ctx = this;
    // MSG Lists
    private MessagesListAdapter<SMessage> adapter;
    /**
     * Deserialized from the "user" extra in onCreate; supplies the action bar subtitle and the
     * current block state used by the block dialog.
     */
    private User mUser;
    /**
     * Shown near the start of onCreate and dismissed either by load(cms) or by the failure
     * callback of GetMessagesHistory, whichever runs.
     */
    private ProgressDialog progress;

    // UI
    private MessagesList messagesList;
    private LinearLayout llSendMsg;
    private RelativeLayout rlBannerNoConnection;
    private RelativeLayout rlBannerConnectionUp;
    private Button btnSend;
    private EditText editText;
    private TextView tvUserBlocked;

    // Page size of API message history
    private static final int API_MESSAGES_BLOCK_SIZE = 30;
    /**
     * Becomes true as soon as any page holds fewer than API_MESSAGES_BLOCK_SIZE messages, after
     * which callApiMore does nothing; only reload() sets it back to false.
     */
    private Boolean lockScroll = false;
    /**
     * True from callApiMore until GetMoreMessagesHistory's callback runs, on success or failure,
     * so repeated onLoadMore calls do not start overlapping page requests.
     */
    private Boolean isWaitingAPI = false;
    private Boolean isViewFirstLoad = true; // Care for detect NetWork UP on Screen Start

    // Id of the last message retrieved, used as API offset
    private Integer lastMessageIdGet = 0;
    // Chatting with
    public String userUrl = null;
    /**
     * Shown as the action bar title.
     */
    private String userName = null;
    /**
     * Avatar URL attached to every message whose sender is not the current user; the current
     * user's own messages get a null avatar.
     */
    private String userPictureUrl = null;
    /**
     * When true, onCreate shows the blocked notice and hides the input bar, so no message can be
     * typed.
     */
    private Boolean userBlocked = false;

    // Receiver Management
    private BroadcastReceiver receiver;
    /**
     * Set back to true in onPause so that the broadcast which arrives right after the receiver is
     * registered again in onResume is skipped rather than treated as a network change.
     */
    private Boolean receiverFirstStart = true;

    // Apis
    private GetMessagesHistory mGetMessagesHistory;
    /**
     * Each task field is replaced on every request and set to null by onCancelled, and for most
     * tasks also by their failure callback.
     */
    private GetRefreshMessagesHistory mGetRefreshMessagesHistory;
    private GetMoreMessagesHistory mGetMoreMessagesHistory;
    private PostSendPushChat mPostSendPushChat;
    private PostUserBlock mPostUserBlock;
    // WebSocket
    private WebSocketClient socket;
    // User
    private User cUser; // Current user
    /**
     * Builds the screen from the "user" extra, creates the adapter, then calls load(). The adapter
     * must exist before load() because both the offline branch and the API callbacks add messages
     * to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Render header with color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }

        // If the extras or the "user" string are missing, Gson returns null for a null string and
        // the following getters throw, which lands in the catch below.
        Bundle extras = getIntent().getExtras();
        try {
            String userSerialized = extras.getString("user");
            Gson gson = new Gson();
            mUser = gson.fromJson(userSerialized,new TypeToken<User>(){}.getType());

            userUrl = mUser.getUserInfos().getUserUrl();
            userName = mUser.getUserInfos().getFullname();
            userPictureUrl = mUser.getUserInfos().getProfilPicture();
            userBlocked = mUser.getIsBlocked();
        } catch (NullPointerException e) {
            userUrl = null;
            userName = null;
            userPictureUrl = null;
            userBlocked = false;
            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            // finish() only asks for the activity to close; the rest of onCreate still runs with
            // these cleared values.
            finish();
        }

        // Display name user in top bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(userName);
        // The subtitle is optional: a missing sphere label throws and leaves the subtitle unset.
        try {
            actionBar.setSubtitle(mUser.getSphereLabel().getLabel());
        } catch (NullPointerException e) {

        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The back arrow is scaled to 80x80 pixels and tinted with SRC_ATOP, so the top-bar color
        // replaces the opaque pixels while transparency is kept; the cast needs R.drawable.back to
        // be a bitmap drawable.
        Drawable upArrow = getResources().getDrawable(R.drawable.back);
        Bitmap bitmap = ((BitmapDrawable)upArrow).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 80, 80, true));
        d.setColorFilter(getResources().getColor(R.color.sphere_topBarText), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
        actionBar.setHomeAsUpIndicator(d);

        // The current user's URL becomes the adapter's sender id, so ChatKit treats messages whose
        // user id equals it as outgoing.
        cUser = AppDatasManager.getUserAppDatas(ctx);
        btnSend = (Button) this.findViewById(R.id.btn_chat_send);
        editText = (EditText) this.findViewById(R.id.msg_type);
        llSendMsg = (LinearLayout) this.findViewById(R.id.llSendMsg);
        tvUserBlocked = (TextView) this.findViewById(R.id.tvUserBlocked);
        messagesList = (MessagesList) this.findViewById(R.id.messagesList);
        rlBannerNoConnection = (RelativeLayout) this.findViewById(R.id.rlBannerNoConnection);
        rlBannerConnectionUp = (RelativeLayout) this.findViewById(R.id.rlBannerConnectionUp);
        // The dialog uses the ProgressBarKY style and stays up until the first history result or
        // failure.
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);
        Helper.startLoadingDialog(ctx, progress);

        // Manage if is blocked user
        if(userBlocked) {
            tvUserBlocked.setVisibility(View.VISIBLE);
            llSendMsg.setVisibility(View.GONE);
        }

        // Avatars are loaded with Picasso, cropped to fill the image view and made round by
        // CircleTransform.
        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                Picasso.with(ctx).load(url)
                        .transform(new CircleTransform())
                        .fit()
                        .centerCrop()
                        .into(imageView);
            }
        };
        // Both the sender id and the load-more listener must be set before messages arrive, since
        // load() may fill the adapter at once in the offline case.
        adapter = new MessagesListAdapter<>(cUser.getUserInfos().getUserUrl(), imageLoader);
        adapter.setLoadMoreListener(this);

        // Tapping the no-connection banner opens the system settings screen.
        rlBannerNoConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        // Get messages from API if Network UP
        // Else Get local messages from LocalStorage
        load();

        // The message is added to the list only after the socket accepts it. If sendMessageText
        // returns false, the text stays in the input and no push request is sent.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message made only of whitespace is rejected, yet the text that is sent keeps
                // its leading and trailing spaces.
                if(Helper.isOnline(ctx) && !editText.getText().toString().trim().equals("")) {
                    String userUrlFrom = cUser.getUserInfos().getUserUrl();
                    String body = editText.getText().toString();
                    // A locally sent message gets id 0 and the current time, because the server id
                    // is not known at this point.
                    SMessage sMessage = convertChatMessageToSMessage(0, userUrlFrom, userUrl, body, true);

                    // Send to WebSocket Server
                    if(socket.sendMessageText(userUrl, body)) {
                        // The push-notification request goes out only after the WebSocket send
                        // succeeds; its own failure is just logged by PostSendPushChat.
                        mPostSendPushChat = new PostSendPushChat(userUrl, body);
                        mPostSendPushChat.execute((Void) null);
                        // Add to list on message list
                        adapter.addToStart(sMessage, true);

                        // Clear input
                        editText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Inflates the chat menu, which holds the block_user item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through manageReturn, like the back key; the block item opens a
        // confirmation dialog built from mUser's current state.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            manageReturn();
            return true;
        } else if (id == R.id.block_user) {
            Dialog d = createBlockDialog(mUser);
            d.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Back does not just pop this activity: manageReturn opens MainActivity on its chat page and
     * clears the activities above it.
     */
    @Override
    public void onBackPressed() {
        manageReturn();
    }
    /**
     * Runs on every resume, paired with onPause, so the socket and the connectivity receiver exist
     * only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        connectToWsServer();
        addNetworkReceiver();
    }
    /**
     * Unregisters the receiver before dropping the socket, so no network callback can reconnect in
     * between.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeNetworkReceiver();

        // Ignore the first broadcast received after the receiver is registered again
        receiverFirstStart = true;
        // socket may already be null when the offline branch of the receiver disconnected it; the
        // catch covers that case.
        try {
            socket.disconnect();
            socket = null;
        } catch (NullPointerException e) {

        }

    }
    /**
     * The page and item count from ChatKit are ignored; paging is driven by lastMessageIdGet, and
     * lockScroll is checked inside callApiMore.
     */
    public void onLoadMore(int page, int totalItemsCount) {
        // Pagination to load more element calling API
        if(!isWaitingAPI) { callApiMore(); }
    }
    @Override
    public void onSelectionChanged(int count) {

    }


    // Manage Websocket to get message
    private void connectToWsServer() {
        // Called on each resume and on network recovery, because onPause and the offline branch of
        // the receiver set socket to null; updateContext gives the client this activity's context.
        socket = WebSocketClient.getInstance(ctx);
        socket.updateContext(ctx);
        if(isViewFirstLoad) {
            isViewFirstLoad = false;
        }
    }

    // Register receiver for manage network
    private void addNetworkReceiver() {
        // Created again on each addNetworkReceiver call; removeNetworkReceiver drops the reference
        // so it is never registered twice.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first broadcast after registration is skipped and only clears the flag;
                // later broadcasts count as real connectivity changes.
                if (!receiverFirstStart) {
                    // Network changes are ignored unless Helper.checkiFAuth reports an
                    // authenticated user.
                    if(Helper.checkiFAuth(context)) {
                        if(Helper.isOnline(context)) {
                            // Info User return network UP
                            connectToWsServer();
                            // reload() starts over from offset 0, so history missed while offline
                            // replaces the current list.
                            reload();
                            // Check if banner no network is shown, and remove action
                            hideBannerNoNetwork();
                            // Display toaster for inform user
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_up_info));
                        } else {
                            // Disconnecting here makes the next connectToWsServer call create or
                            // fetch a socket again once the network is back.
                            if(socket != null) {
                                socket.disconnect();
                                socket = null;
                            }
                            showBannerNoNetwork();
                            // Display toaster for inform user
                            Helper.messageToaster(context, ctx.getResources().getString(R.string.network_down_info));
                        }
                    }
                } else {
                    receiverFirstStart = false;
                }
            }
        };
        // Listens for the CONNECTIVITY_CHANGE broadcast action, registered with registerReceiver
        // for the life of the resumed activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
    }
    /**
     * The null check makes a second call a no-op, because unregisterReceiver throws for a receiver
     * that is not registered.
     */
    private void removeNetworkReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // Call API for retrieve more ChatMessages
    private void callApiMore() {
        // When lockScroll is true nothing is started and isWaitingAPI stays false, so further
        // scrolling costs no request.
        if(!lockScroll) {
            isWaitingAPI = true;
            mGetMoreMessagesHistory = new GetMoreMessagesHistory(userUrl, lastMessageIdGet);
            mGetMoreMessagesHistory.execute((Void) null);
        }
    }
    // Add more ChatMessages to List only (on pagination by API call)
    private void loadMore(ArrayList<ChatMessage> cms) {
        // Example: a full page of 30 keeps lockScroll false and sets the offset to the 30th
        // message's id; a page of 12 adds 12 messages and sets lockScroll, which stops paging; an
        // empty page adds nothing and also sets lockScroll.
        if(cms.size() < API_MESSAGES_BLOCK_SIZE) {
            lockScroll = true;
        }
        if(cms.size() > 0) {
            // Update offset with last element id
            lastMessageIdGet = cms.get(cms.size() - 1).getId();

            // Convert RetroFit Object to Format Adapter
            ArrayList<SMessage> sMessages = formatChatMessagesForAdapter(cms);

            // Add elements to adapter
            adapter.addToEnd(sMessages, false);
        }
    }
    // Determine from which sources (API or Local) we will retrieve messages
    private void load() {
        // Online, the first page is fetched with offset lastMessageIdGet (0 on first load);
        // offline, the cached messages are shown along with the no-connection banner.
        if(Helper.isOnline(ctx)) {
            mGetMessagesHistory = new GetMessagesHistory(userUrl, lastMessageIdGet);
            mGetMessagesHistory.execute((Void) null);
        } else {
            // Cached messages go through load(cms) as well, which writes the same list back to
            // storage and sets lockScroll when fewer than 30 are cached.
            ArrayList<ChatMessage> storedMessages = LSMChatMessage.get(ctx, userUrl);
            load(storedMessages);
            // load(cms) has usually dismissed the dialog already; the isShowing check keeps this
            // from stopping it twice.
            if(progress.isShowing())
                Helper.stopLoadingDialog(ctx, progress);
            showBannerNoNetwork();
        }
    }
    // Add chatMessages to list
    private void load(ArrayList<ChatMessage> cms) {
        // Shared by the first API page and the offline cache; it appends and never clears, so it
        // is meant for the first fill of an empty adapter.
        if(cms.size() < API_MESSAGES_BLOCK_SIZE) {
            lockScroll = true;
        }
        // Local storage is replaced only by a non-empty list, so an empty API answer keeps the
        // cached conversation.
        if(cms.size() > 0) {
            // Refresh LocalStorage
            LSMChatMessage.replace(ctx, userUrl, cms);

            // Update offset with last element id
            lastMessageIdGet = cms.get(cms.size()-1).getId();

            // Convert RetroFit Object to Format Adapter
            ArrayList<SMessage> sMessages = formatChatMessagesForAdapter(cms);

            // Add elements to adapter
            adapter.addToEnd(sMessages, false);
        }
        // The list gets its adapter here, after the first data arrives from the API or local
        // storage, or when the first API request fails.
        messagesList.setAdapter(adapter);
        // The dialog is dismissed here on both the online and offline paths.
        if(progress.isShowing())
            Helper.stopLoadingDialog(ctx, progress);
    }

    // Force reload.
    public void reload() {
        // Offline, nothing happens. Online, the offset goes back to 0 and lockScroll is cleared so
        // paging can go on after the refreshed first page.
        if(Helper.isOnline(ctx)) {
            lastMessageIdGet = 0;
            lockScroll = false;
            mGetRefreshMessagesHistory = new GetRefreshMessagesHistory(userUrl, lastMessageIdGet);
            mGetRefreshMessagesHistory.execute((Void) null);
        }
    }
    /**
     * Clears the list before adding, unlike load(cms), so a refresh never duplicates messages; it
     * runs only on a successful response, so a failed refresh leaves the old list in place.
     */
    private void reload(ArrayList<ChatMessage> cms) {
        // Clear adapter before reload
        adapter.clear();

        if(cms.size() < API_MESSAGES_BLOCK_SIZE) {
            lockScroll = true;
        }
        if(cms.size() > 0) {
            // Refresh LocalStorage
            LSMChatMessage.replace(ctx, userUrl, cms);

            // Update offset with last element id
            lastMessageIdGet = cms.get(cms.size()-1).getId();

            // Convert RetroFit Object to Format Adapter
            ArrayList<SMessage> sMessages = formatChatMessagesForAdapter(cms);

            // Add elements to adapter
            adapter.addToEnd(sMessages, false);
        }
        adapter.notifyDataSetChanged();
    }

    // Manage visibility BANNER bar NO CONNEXION
    private void showBannerNoNetwork() {
        // Only the look of the send button changes; sending is blocked by the isOnline check in
        // its click handler.
        if (rlBannerConnectionUp.getVisibility() == View.VISIBLE) {
            rlBannerConnectionUp.setVisibility(View.GONE);
        }
        btnSend.setBackgroundColor(ctx.getResources().getColor(R.color.sphere_grey));
        btnSend.setTextColor(ctx.getResources().getColor(R.color.sphere_textGrey));
        if (rlBannerNoConnection.getVisibility() != View.VISIBLE) {
            rlBannerNoConnection.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Restores the send button colors and shows the connection-up banner, which hides itself after
     * 3000 ms.
     */
    private void hideBannerNoNetwork() {
        btnSend.setBackgroundColor(ctx.getResources().getColor(R.color.sphere_primaryColor));
        btnSend.setTextColor(ctx.getResources().getColor(R.color.sphere_associatedColor));

        if(rlBannerNoConnection.getVisibility() != View.GONE) {
            rlBannerNoConnection.setVisibility(View.GONE);
        }
        if(rlBannerConnectionUp.getVisibility() != View.VISIBLE) {
            rlBannerConnectionUp.setVisibility(View.VISIBLE);
        }
        // The Handler is bound to the thread that calls this method; its callers are the
        // receiver's onReceive, which registerReceiver without a handler runs on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (rlBannerConnectionUp.getVisibility() == View.VISIBLE) {
                    rlBannerConnectionUp.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    // Format GSON ChatMessage Object to Adapter Object
    private ArrayList<SMessage> formatChatMessagesForAdapter(ArrayList<ChatMessage> cms) {
        // Each message gets the other user's picture as avatar only when it was not sent by the
        // current user; the sender URL is used as both the id and the name of the SMessageUser.
        ArrayList<SMessage> sMessages = new ArrayList<>();
        if(cms.size() != 0) {
            for (ChatMessage cm : cms) {
                String avatar = null;
                if(!cm.getUserFrom().equals(cUser.getUserInfos().getUserUrl())) {
                    avatar = userPictureUrl;
                }
                SMessageUser sMessageUser = new SMessageUser(cm.getUserFrom(), cm.getUserFrom(), avatar);
                // The message id becomes the string id ChatKit uses, and the stored timestamp is
                // converted by Helper.convertTStoDate.
                SMessage sMessage = new SMessage(String.valueOf(cm.getId()), cm.getMessage(), sMessageUser, Helper.convertTStoDate(cm.getDate()), cm);
                sMessages.add(sMessage);
            }
        }
        return sMessages;
    }

    // Convert ChatMessage to SMessage (Adapter Object)
    private SMessage convertChatMessageToSMessage(Integer id, String userFrom, String userTo, String body, Boolean isMine) {
        // The ChatMessage date is stored in seconds (currentTimeMillis / 1000), while the SMessage
        // shown in the list takes the current Date.
        Date dateSend = new Date();
        String avatar = null;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(id);
        chatMessage.setMessage(body);
        chatMessage.setIsMine(isMine);
        chatMessage.setUserFrom(userFrom);
        chatMessage.setUserTo(userTo);
        chatMessage.setDate(System.currentTimeMillis() / 1000);
        if(!userFrom.equals(cUser.getUserInfos().getUserUrl())) {
            avatar = userPictureUrl;
        }
        SMessageUser sMessageUser = new SMessageUser(userFrom, userTo, avatar);
        SMessage sMessage = new SMessage(String.valueOf(id), body, sMessageUser, dateSend, chatMessage);

        return sMessage;
    }

    // Return to MainActivity on the chat page
    private void manageReturn() {
        // "vp_pos" 2 asks MainActivity for its chat page; CLEAR_TOP brings back an existing
        // MainActivity instead of stacking a new one.
        Intent intentMainChat = new Intent(ctx, MainActivity.class);
        intentMainChat.putExtra("vp_pos", 2);
        intentMainChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentMainChat);
        finish();
    }

    // Add message received from outside this activity to UI
    public void addMessageFromExternalClass(final ChatMessage cm) {
        // Messages from any other user are ignored. The adapter update is posted to the UI thread
        // so this method can be called from other threads, such as the socket client's.
        if(cm.getUserFrom().equals(userUrl)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    SMessage sMessage = convertChatMessageToSMessage(cm.getId(), cm.getUserFrom(), cm.getUserTo(), cm.getMessage(), false);
                    adapter.addToStart(sMessage, true);
                }
            });
        }
    }

    // Dialogs
    private Dialog createBlockDialog(final User user) {
        // The dialog text and positive button depend on user.getIsBlocked(), which is the state
        // received with the activity's extra.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        Integer positiveButtonText = null;

        if(user.getIsBlocked()) {
            builder.setMessage(R.string.confirm_unblock_user_message);
            positiveButtonText = R.string.unblock;
        } else {
            builder.setMessage(R.string.confirm_block_user_message);
            positiveButtonText = R.string.block;
        }

        builder.setCancelable(true);
        // Confirming sends the opposite of the current block state through manageActionBlock;
        // cancelling only closes the dialog.
        builder.setPositiveButton(positiveButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manageActionBlock(user);
                    }
                }
        );

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        return builder.create();
    }
    /**
     * Example: a blocked user gives statusBlock 0 (unblock) and an unblocked user gives 1 (block),
     * which PostUserBlock sends to postChatUpdate.
     */
    private void manageActionBlock(final User user) {
        Integer statusBlock;

        if(user.getIsBlocked()) {
            statusBlock = 0;
        } else {
            statusBlock = 1;
        }
        mPostUserBlock = new PostUserBlock(user.getUserInfos().getUserUrl(), statusBlock);
        mPostUserBlock.execute((Void) null);
    }


    // Return Context
    public Context getContext() {
        return ctx;
    }

    // Rest
    public class GetMessagesHistory extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;
        private final Integer mOffset;

        GetMessagesHistory (String userUrl, Integer offset) {
            mUserUrl = userUrl;
            mOffset = offset;
        }
        /**
         * doInBackground only enqueues the callback-based request, so its true result means the
         * call was issued, not that it succeeded; the outcome is handled in the callback.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface ApiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<ArrayList<ChatMessage>> callback = new RestCallback<ArrayList<ChatMessage>>() {
                    @Override
                    public void failure(RestError restError) {
                        // load(cms) will not run on failure, so the loading dialog has to be
                        // dismissed and the list given its adapter here.
                        if(progress.isShowing())
                            Helper.stopLoadingDialog(ctx, progress);
                        // load(cms) is skipped on failure, so the list gets its still-empty
                        // adapter here instead and the API error is shown as a toast.
                        messagesList.setAdapter(adapter);
                        Helper.messageToaster(ctx, restError.getMessage());
                        mGetMessagesHistory = null;
                    }

                    @Override
                    public void success(ArrayList<ChatMessage> cms, Response response) {
                        load(cms);
                    }
                };
                // mOffset was captured when the task was created, so later changes to
                // lastMessageIdGet do not affect this request.
                ApiService.getMessageHistory(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mOffset, callback);
                b = true;
            } catch (RetrofitError re) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }
        @Override
        protected void onCancelled() {
            mGetMessagesHistory = null;
        }
    }
    public class GetRefreshMessagesHistory extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;
        private final Integer mOffset;

        GetRefreshMessagesHistory (String userUrl, Integer offset) {
            mUserUrl = userUrl;
            mOffset = offset;
        }
        /**
         * Same request as the first load, but its success goes to reload(cms), which clears the
         * list first; failure only drops the task reference.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface ApiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<ArrayList<ChatMessage>> callback = new RestCallback<ArrayList<ChatMessage>>() {
                    @Override
                    public void failure(RestError restError) {
                        restError.getMessage();
                        mGetRefreshMessagesHistory = null;
                    }

                    @Override
                    public void success(ArrayList<ChatMessage> cms, Response response) {
                        reload(cms);
                    }
                };
                ApiService.getMessageHistory(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mOffset, callback);
                b = true;
            } catch (RetrofitError re) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }
        @Override
        protected void onCancelled() {
            mGetRefreshMessagesHistory = null;
        }
    }
    /**
     * Paging task: its callbacks must always reset isWaitingAPI, otherwise onLoadMore would never
     * start another page.
     */
    public class GetMoreMessagesHistory extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;
        private final Integer mOffset;

        GetMoreMessagesHistory (String userUrl, Integer offset) {
            mUserUrl = userUrl;
            mOffset = offset;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface ApiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<ArrayList<ChatMessage>> callback = new RestCallback<ArrayList<ChatMessage>>() {
                    @Override
                    public void failure(RestError restError) {
                        restError.getMessage();
                        mGetMoreMessagesHistory = null;
                        // Reset on failure too, so scrolling can retry the same offset, which
                        // lastMessageIdGet still holds.
                        isWaitingAPI = false;
                    }

                    @Override
                    public void success(ArrayList<ChatMessage> cms, Response response) {
                        loadMore(cms);
                        // Cleared after loadMore has updated the offset and lockScroll, so the
                        // next onLoadMore sees the new values.
                        isWaitingAPI = false;
                    }
                };
                ApiService.getMessageHistory(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mOffset, callback);
                b = true;
            } catch (RetrofitError re) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }
        @Override
        protected void onCancelled() {
            mGetMoreMessagesHistory = null;
        }
    }
    public class PostSendPushChat extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;
        private final String mMessage;

        PostSendPushChat (String userUrl, String message) {
            mUserUrl = userUrl;
            mMessage = message;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                // A blocking call on the background thread; the message is already in the list, so
                // errors are only logged and never shown to the user.
                fcService.postSendPushChat(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mMessage);
                b = true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/"+re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", ""+e.getMessage());
                b = false;
            }
            return b;
        }
        @Override
        protected void onCancelled() {
            mPostSendPushChat = null;
        }
    }
    /**
     * Blocking is applied by restarting the screen: on success the activity is reopened with the
     * user returned by the API.
     */
    public class PostUserBlock extends AsyncTask<Void, Void, Boolean> {
        private final String mUserUrl;
        private final Integer mBlockStatus;

        PostUserBlock (String userUrl, Integer blockStatus) {
            mBlockStatus = blockStatus;
            mUserUrl = userUrl;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<User> callback = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostUserBlock = null;
                    }

                    @Override
                    public void success(User user, Response response) {
                        // Reload screen
                        Gson gson = new Gson();
                        String userSerialized = gson.toJson(user);

                        // The current intent is reused with the updated "user" extra, so the new
                        // instance's onCreate reads the new block state; finish() then removes
                        // this instance.
                        Intent refresh = getIntent();
                        refresh.putExtra("user", userSerialized);
                        startActivity(refresh);
                        finish();
                    }
                };
                // The request runs through its callback; failure shows the error as a toast and
                // leaves the screen unchanged.
                fcService.postChatUpdate(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mBlockStatus, callback);
                b = true;
            } catch (RetrofitError re) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }
        @Override
        protected void onCancelled() {
            mPostUserBlock = null;
        }
    }

}
