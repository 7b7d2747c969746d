/*
 * Shows the signed-in user's contacts as a chat screen. Contacts with no last message go into a
 * horizontal header strip, and contacts with a conversation go into the list, sorted newest first.
 * A task requests the contacts. The first successful response goes to initChat, while
 * pull-to-refresh and the reload button go to refreshLvContent, which falls back to initChat when
 * no list adapter exists yet. The inflated view is kept in a field and reused by later
 * onCreateView calls, and opening the search view swaps the list to every contact until it closes.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.SortUserChat;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.ListChatAdapter;
import com.jaldarix.sphere.adapters.ListNewContact;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatFragment extends Fragment {

    private Context ctx;
    private MainActivity activityMainAccessor;
    private Activity thisActivity;

    private OnFragmentInteractionListener mListener;
    private View view = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar tbFragmentChat;

    /**
     * Last full contact list from the API, including users without a message; the search view's
     * attach listener lists these so search covers everyone.
     */
    private ArrayList<User> usersAll = new ArrayList<>();
    /**
     * When true, the next onCreateView with a cached view calls load again; load resets it to
     * false.
     */
    public Boolean shouldReloadView = false;


    private ListView lvChat;

    private RecyclerView rvNewContact;
    private TextView tvNewContact;
    private View headerNewContact;
    private LinearLayout llEmptyState, llEmptyStateSearch, llEmptyStateNoChat;
    private Button bEmptyReload, bEmptyBack;

    /**
     * Two disjoint parts of the latest user list, split by whether getLastMessage is null, in the
     * API's order; getViewEmptyStateConversation reads both to pick an empty state.
     */
    private ArrayList<User> newContact = new ArrayList<>(), conversationBegin = new ArrayList<>();

    private GetChatTask mGetChatTask;
    private GetRefreshChatTask mGetRefreshChatTask;

    private ListChatAdapter adapterChat;
    private ListNewContact adapterNewContact;


    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        return fragment;
    }

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = getContext();
        thisActivity = getActivity();

        // The host context must be a MainActivity or this cast throws ClassCastException; the
        // fragment then registers itself in the activity's chatFragment field.
        activityMainAccessor = (MainActivity)ctx;
        activityMainAccessor.chatFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and header are built once, so the header is never added to lvChat twice across
        // repeated onCreateView calls.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_chat, container, false);

            lvChat = (ListView)view.findViewById(R.id.lvChat);

            llEmptyState = (LinearLayout)view.findViewById(R.id.llEmptyState);
            bEmptyReload = (Button)view.findViewById(R.id.bEmptyReload);
            llEmptyStateSearch = (LinearLayout)view.findViewById(R.id.llEmptyStateSearch);
            llEmptyStateNoChat = (LinearLayout)view.findViewById(R.id.llEmptyStateNoChat);
            bEmptyBack = (Button)view.findViewById(R.id.bEmptyBack);

            swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_lv);

            tbFragmentChat = (Toolbar)view.findViewById(R.id.tbFragmentChat);

            headerNewContact = (ViewGroup)inflater.inflate(R.layout.header_fragment_chat, lvChat, false);
            // The header is added before any adapter is set (initChat sets it), and isSelectable
            // is false so tapping the strip does not act as a list item click.
            lvChat.addHeaderView(headerNewContact, null, false);
            rvNewContact = (RecyclerView)headerNewContact.findViewById(R.id.rvNewContact);
            tvNewContact = (TextView)headerNewContact.findViewById(R.id.tvNewContact);


            // Needed for onCreateOptionsMenu to be called, which installs the search view.
            setHasOptionsMenu(true);
            ((MainActivity)getActivity()).setSupportActionBar(tbFragmentChat);
            load();
        }

        // For a freshly inflated view this is already false, because load cleared the flag, so the
        // first display loads only once.
        if (shouldReloadView) {
            load();
        }

        return view;
    }

    private void load() {

        shouldReloadView = false;

        // Nothing happens for an unauthenticated user; offline users get the not-connected screen,
        // and in both cases the pull-to-refresh listener is not installed.
        if (Helper.checkiFAuth(ctx)) {
            if (!Helper.isOnline(ctx)) {
                Helper.launchNotConnectedScreen(thisActivity, 1);
            } else {
                mGetChatTask = new GetChatTask();
                mGetChatTask.execute((Void) null);

                // Pulling down refreshes without the toast that the empty-state reload button
                // shows.
                swipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {refreshAction(false);}
                        }
                );
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_chat, menu);
        SearchManager searchManager =
                (SearchManager) ctx.getSystemService(Context.SEARCH_SERVICE);
        SearchView Recherche = (SearchView) menu.findItem(R.id.ivSearch).getActionView();
        menu.findItem(R.id.ivSearch).getIcon().setColorFilter(getResources().getColor(R.color.sphere_topBarText), PorterDuff.Mode.SRC_IN);
        Recherche.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Submit and every text change both filter the current list adapter; returning false
        // leaves the SearchView's default handling in place.
        Recherche.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                adapterChat.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                adapterChat.getFilter().filter(newText);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
        // Attaching the search view means search is open: the list switches to all users and the
        // header is removed so new contacts are not shown twice.
        Recherche.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

                // sortChatByLastMsg also reorders usersAll in place by contact date as a side
                // effect.
                adapterChat = new ListChatAdapter(ctx, sortChatByLastMsg(usersAll));
                lvChat.setAdapter(adapterChat);

                lvChat.removeHeaderView(headerNewContact);

                llEmptyStateNoChat.setVisibility(View.GONE);

                getViewEmptyStateConversation(true);
            }

            @Override
            public void onViewDetachedFromWindow(View arg0) {

                // Closing search restores the header and the conversation-only list, re-derived
                // from usersAll rather than the stored conversationBegin.
                lvChat.addHeaderView(headerNewContact, null, false);

                adapterChat = new ListChatAdapter(ctx, sortChatByLastMsg(getConversationBegin(usersAll)));
                lvChat.setAdapter(adapterChat);

                getViewEmptyStateConversation(false);
            }
        });


    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the first successful fetch, or from refreshLvContent when no adapter exists yet; it
     * stores the list, splits it, fills or hides the header strip, wires the empty-state buttons
     * and sets the list adapter.
     */
    private void initChat(ArrayList<User> users) {

        usersAll = users;

        newContact = getNewContact(users);
        conversationBegin = getConversationBegin(users);

        // With no new contacts both the header title and its RecyclerView are hidden, leaving the
        // header row without visible content.
        if (newContact.isEmpty()) {
            tvNewContact.setVisibility(View.GONE);
            rvNewContact.setVisibility(View.GONE);
        } else {
            adapterNewContact = new ListNewContact(thisActivity, newContact);
            rvNewContact.setAdapter(adapterNewContact);

            tvNewContact.setVisibility(View.VISIBLE);
            rvNewContact.setVisibility(View.VISIBLE);
        }


        bEmptyReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction(true);
            }
        });

        // The back button asks MainActivity to return to its home list.
        bEmptyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)thisActivity).gotoListHome();
            }
        });


        adapterChat = new ListChatAdapter(ctx, sortChatByLastMsg(conversationBegin));
        lvChat.setAdapter(adapterChat);

        getViewEmptyStateConversation(false);
    }

    /**
     * Picks the empty state after hiding all panels. If search is true, the search panel becomes
     * the empty view. Otherwise, with no new contacts or with at least one conversation,
     * llEmptyState is the empty view. With new contacts but zero conversations, e.g. 3 users all
     * without a message, the no-chat panel is shown directly and the empty view is left as before.
     */
    private void getViewEmptyStateConversation(boolean search) {

        hideEmptyState();

        if (search) {
            lvChat.setEmptyView(llEmptyStateSearch);
        } else {
            if (newContact.isEmpty()) {
                lvChat.setEmptyView(llEmptyState);
            } else {
                if (!conversationBegin.isEmpty()){
                    lvChat.setEmptyView(llEmptyState);
                } else {
                    llEmptyStateNoChat.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only the full name is lowercased, so searchStr must already be lower case to match; returns
     * 0 for an empty list.
     */
    private Integer getCountSearch(ArrayList<User> users, String searchStr) {

        Integer res =0;
        for (User user : users) {
            if (user.getUserInfos().getFullname().toLowerCase().contains(searchStr)) {
                res++;
            }
        }
        return res;
    }

    /**
     * Starts a refresh only when online, and creates a new task on each call; isFromEmptyButton
     * adds a "reload in progress" toast.
     */
    public void refreshAction(Boolean isFromEmptyButton) {

        if (!Helper.isOnline(ctx)) {
            Helper.launchNotConnectedScreen(thisActivity, 1);
        } else {
            mGetRefreshChatTask = new GetRefreshChatTask();
            mGetRefreshChatTask.execute((Void) null);
            if (isFromEmptyButton) {
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.reload_in_progress));
            }
        }

    }

    private void refreshLvContent(ArrayList<User> users) {

        // Stops the pull-to-refresh spinner before the list is rebuilt, whichever path follows.
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // A null adapter means the first load never succeeded, so the refreshed users are set up
        // as a first load does.
        if (adapterChat != null) {

            // The caller has already stored users in usersAll, so only the two parts are
            // recomputed here.
            newContact = getNewContact(users);
            conversationBegin = getConversationBegin(users);
            adapterChat.refresh(sortChatByLastMsg(conversationBegin));

            // A new header adapter is created on each refresh, and visibility follows whether any
            // new contacts remain.
            adapterNewContact = new ListNewContact(thisActivity, newContact);
            rvNewContact.setAdapter(adapterNewContact);
            tvNewContact.setVisibility(newContact.isEmpty() ? View.GONE : View.VISIBLE);
            rvNewContact.setVisibility(newContact.isEmpty() ? View.GONE : View.VISIBLE);
            // Setting the adapter again after refresh resets the list's state.
            lvChat.setAdapter(adapterChat);
            getViewEmptyStateConversation(false);
        } else {
            initChat(users);
        }
    }

    /**
     * Keeps users with no last message, in input order.
     */
    public ArrayList<User> getNewContact(List<User> userList) {

        ArrayList<User> tmpUser = new ArrayList<>();
        for (User user : userList) {
            if (user.getLastMessage() == null) {
                tmpUser.add(user);
            }
        }
        return tmpUser;
    }

    /**
     * Keeps users that have a last message, in input order; together with getNewContact every user
     * lands in exactly one list.
     */
    public ArrayList<User> getConversationBegin(List<User> userList) {

        ArrayList<User> tmpUser = new ArrayList<>();
        for (User user : userList) {
            if (user.getLastMessage() != null) {
                tmpUser.add(user);
            }
        }
        return tmpUser;
    }

    /**
     * Sorts in two stable passes. It first sorts the input in place by contact date, newest first,
     * then by last-message date, newest first, so ties keep contact-date order. Example: A
     * (message 300), B (no message, contact 50), C (no message, contact 90) become C, B, A, then
     * A, C, B. A null contact date throws during the first pass, and an empty list is returned.
     */
    private ArrayList<User> sortChatByLastMsg(ArrayList<User> users){

        ArrayList<SortUserChat> usersToSort = new ArrayList<>();
        ArrayList<User> usersSorted =new ArrayList<>();

        try {
            Collections.sort(users, new Comparator<User>() {
                @Override
                public int compare(User p1, User p2) {

                    return p2.getDateContact().compareTo(p1.getDateContact());
                }
            });

            for (User user : users) {

                SortUserChat suc = new SortUserChat();
                suc.setUser(user);

                try {
                    suc.setDateLastMsg(user.getLastMessage().getDate());
                } catch (NullPointerException e) {
                    // users without a last message go to the end
                    suc.setDateLastMsg(Long.MIN_VALUE);
                }
                usersToSort.add(suc);

            }

            Collections.sort(usersToSort, new Comparator<SortUserChat>() {
                @Override
                public int compare(SortUserChat suc1, SortUserChat suc2) {

                    return suc2.getDateLastMsg().compareTo(suc1.getDateLastMsg());
                }
            });


            for (SortUserChat userToSort: usersToSort) {
                    usersSorted.add(userToSort.getUser());
            }
            return usersSorted;
        } catch (NullPointerException e) {
            // missing data: return what has been sorted so far
        }
        return usersSorted;
    }



    /**
     * Resets the screen to the plain list: all three empty-state panels are hidden and lvChat is
     * made visible.
     */
    public void hideEmptyState(){

        llEmptyStateSearch.setVisibility(View.GONE);
        lvChat.setVisibility(View.VISIBLE);
        llEmptyState.setVisibility(View.GONE);

        llEmptyStateNoChat.setVisibility(View.GONE);

    }


    /**
     * doInBackground only issues the contacts request with a callback; the result arrives later in
     * the callback, which updates the screen through refreshLvContent or shows an error.
     */
    public class GetRefreshChatTask extends AsyncTask<Void, Void, Boolean> {


        public GetRefreshChatTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {

                RestCallback<ArrayList<User>> callbackRosters = new RestCallback<ArrayList<User>>() {
                    @Override
                    public void failure(RestError restError) {

                        // On failure the spinner is stopped here, since refreshLvContent, which
                        // normally stops it, is not reached.
                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        String error = restError.getMessage();
                        // The task field is cleared, and the API error message is shown as a
                        // toast.
                        mGetRefreshChatTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    //body return for get method
                    @Override
                    public void success(ArrayList<User> users, Response response) {

                        // usersAll is updated before the rebuild so the search view works on the
                        // fresh list.
                        usersAll = users;
                        refreshLvContent(users);
                    }
                };

                //call api get method
                apiService.getContacts(ApiServiceProvider.getAccessTokenUser(ctx), callbackRosters);

                // True only means getContacts returned without throwing; no onPostExecute reads
                // it.
                return true;

            } catch (final RetrofitError retroFitError) {
                return false;
            } catch (Exception globalError) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            mGetRefreshChatTask = null;
        }
    }

    /**
     * Same request as GetChatTask's refresh counterpart, but success runs the full initChat setup
     * and failure leaves the spinner untouched, since no refresh is in progress on the first load.
     */
    public class GetChatTask extends AsyncTask<Void, Void, Boolean> {


        public GetChatTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {

                RestCallback<ArrayList<User>> callbackRosters = new RestCallback<ArrayList<User>>() {
                    @Override
                    public void failure(RestError restError) {

                        String error = restError.getMessage();
                        mGetChatTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    //body return for get method
                    @Override
                    public void success(ArrayList<User> users, Response response) {

                        // initChat also sets usersAll, so this assignment is repeated there.
                        usersAll = users;
                        initChat(users);
                    }
                };

                //call api get method
                apiService.getContacts(ApiServiceProvider.getAccessTokenUser(ctx), callbackRosters);

                return true;

            } catch (final RetrofitError retroFitError) {
                return false;
            } catch (Exception globalError) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the field so a cancelled task is not referenced.
            mGetChatTask = null;
        }
    }
}
