/*
 * Wraps a Smack XMPP TCP connection for the app, kept as one process-wide instance behind
 * getInstance. The constructor fills in host, port, credentials and a resource string, then init
 * builds the TLS-required configuration, creates the connection object, adjusts the global SASL
 * mechanism list and registers this object as the chat listener. Opening the connection and
 * logging in happen elsewhere via getConnection. Credentials and the parent activity sit in static
 * fields, so every instance shares them and the latest constructor or updateContext call wins.
 */
package com.jaldarix.tools;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.vars.GlobalVars;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XMPPClient implements ConnectionListener, ChatManagerListener, RosterListener, ChatMessageListener {
    XMPPTCPConnection mConnection;

    private final static String NAMESPACE_MAIN_ACTIVITY = "com.jaldarix.sphere.MainActivity";
    private final static String NAMESPACE_CHAT_ACTIVITY = "com.jaldarix.sphere.ChatActivity";
    private final static String NAMESPACE_SWIPE_ACTIVITY = "com.jaldarix.sphere.SwipeCardActivity";

    /**
     * Set to true only together with the first assignment of instance in getInstance.
     */
    public static boolean instanceCreated = false;
    private Integer serverPort;
    private String serverAddress;
    Roster.SubscriptionMode configRoster = Roster.SubscriptionMode.manual;
    private String domain;
    /**
     * Static, so each constructor call overwrites the credentials that init later reads into the
     * configuration.
     */
    public static String loginUser;
    public static String passwordUser;
    /**
     * Static and replaced by the constructor and by updateContext.
     */
    private static Activity parent;
    public static XMPPClient instance = null;
    private String serviceName;
    private String ressource;
    Context context;


    /**
     * Only prepares the connection object through init; no network connection is opened here.
     */
    public XMPPClient(Activity pAct, Context context, final String user, final String password) {
        parent = pAct;
        this.context = context;

        serverAddress = "chat.messenger.example";
        serverPort = GlobalVars.XMPP_PORT;
        serviceName = serverAddress;
        domain = "@messenger.example";

        loginUser = user;
        passwordUser = password;

        try {
            // A user id of 42 at millisecond 1700000000000 gives
            // "Android-Smack-Sphere-42-1700000000000"; the timestamp makes each construction use a
            // distinct resource.
            ressource = "Android-Smack-Sphere-" + AppDatasManager.getUserAppDatas(this.context).getId() + "-" + System.currentTimeMillis();
        } catch (NullPointerException e) {
            // Taken when no stored user is available (or it yields null), so the resource has no
            // id part.
            ressource = "Android-Smack-Sphere-" + System.currentTimeMillis();
        }
        init();
    }

    /**
     * Later calls return the existing instance unchanged and ignore pAct and context; use
     * updateContext to point it at a new activity.
     */
    public static XMPPClient getInstance(final Activity pAct, Context context) {

        // Read on every call, even when the instance already exists, so a stored user with user
        // infos must be present or this throws NullPointerException.
        User cUser = AppDatasManager.getUserAppDatas(context);

        String user = cUser.getUserInfos().getUserUrl();
        String pass = cUser.getXmppToken();

        if (instance == null) {
            instance = new XMPPClient(pAct, context, user, pass);
            instanceCreated = true;
        }

        return instance;
    }

    /**
     * Lets a reused singleton switch to the current activity and context without rebuilding the
     * connection.
     */
    public void updateContext(Activity pAct, Context context) {
        parent = pAct;
        this.context = context;
    }

    /**
     * Must run after host, port, credentials and resource are set, because the builder copies them
     * at this point.
     */
    public void init() {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setHost(serverAddress);
        try {
            config.setResource(ressource);
            // The XMPP domain is the same string as the host; a stringprep failure is only printed
            // and the domain is left unset.
            config.setXmppDomain(JidCreate.domainBareFrom(serviceName));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        config.setPort(serverPort);
        config.setUsernameAndPassword(loginUser, passwordUser);
        // The debugger would log the plain-text authentication exchange
        config.setDebuggerEnabled(false);


        config.setCompressionEnabled(false);
        // With required mode the connection fails unless TLS is negotiated with the server.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        mConnection = new XMPPTCPConnection(config.build());
        //Sasl

        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        // Replaces the calling thread's StrictMode policy with one that permits network access on
        // that thread.
        StrictMode.setThreadPolicy(threadPolicy);

        // These SASL lists are static in Smack, so the change affects every connection in the
        // process, not just this one.
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        // With SCRAM-SHA-1 and DIGEST-MD5 excluded, PLAIN is left as a candidate; it is sent over
        // the TLS channel that the security mode demands.
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

        // Chat Listener
        ChatManager.getInstanceFor(mConnection).addChatListener(this);

    }

    public XMPPTCPConnection getConnection() {
        return this.mConnection;
    }

    /**
     * Guards on the static instance rather than on mConnection, so it relies on init having
     * already created the connection.
     */
    public void disconnect() {
        if (instance != null) {
            mConnection.disconnect();
        }

    }

    public void sendMessage(ChatMessage cm) throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
    }


    /**
     * Returns false both when the user is offline and when the string cannot be parsed as a bare
     * JID.
     */
    public Boolean getRosterPresence(String rosterJID) {
        Boolean presence = false;
        BareJid user;
        try {
            // Throws XmppStringprepException for a malformed address, which is swallowed and
            // leaves presence at false.
            user = JidCreate.entityBareFrom(rosterJID);
            Roster roster = Roster.getInstanceFor(this.mConnection);
            // The roster keys presence by bare JID; with no known presence Smack hands back an
            // unavailable presence, so isAvailable yields false rather than null.
            Presence p = roster.getPresence(user);
            presence = p.isAvailable();
        } catch (XmppStringprepException e) {
        }

        return presence;
    }

    @Override
    public void connected(XMPPConnection connection) {

    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {

    }

    @Override
    public void connectionClosed() {

    }

    @Override
    public void connectionClosedOnError(Exception e) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    //Chat Listener
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Registers this object for messages on each chat, both locally and remotely created, so
        // processMessage sees all incoming chat messages.
        chat.addMessageListener(this);
    }

    //Chat Message Listener
    @Override
    public void processMessage(Chat chat, Message message) {
        String jidFrom = message.getFrom().asBareJid().toString().trim();
        if (message.getBody() != null) {
            String txtBody = message.getBody();
        }
    }

    // Roster Listener
    @Override
    public void entriesAdded(Collection<Jid> addresses) {

    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {

    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {

    }

    @Override
    public void presenceChanged(Presence presence) {
    }


    public class CustomIQ extends Stanza {

        @Override
        public String getStanzaId() {
            return null;
        }

        @Override
        public String getPacketID() {
            return null;
        }

        @Override
        public void setStanzaId(String stanzaId) {

        }

        @Override
        public void setPacketID(String packetID) {

        }

        @Override
        public Jid getTo() {
            return null;
        }

        @Override
        public void setTo(String to) {

        }

        @Override
        public Jid getFrom() {
            return null;
        }

        @Override
        public void setFrom(String from) {

        }

        @Override
        public XMPPError getError() {
            return null;
        }

        @Override
        public void setError(XMPPError error) {

        }

        @Override
        public String getLanguage() {
            return null;
        }

        @Override
        public void setLanguage(String language) {

        }

        @Override
        public List<ExtensionElement> getExtensions() {
            return null;
        }

        @Override
        public ExtensionElement getExtension(String namespace) {
            return null;
        }

        @Override
        public <PE extends ExtensionElement> PE getExtension(String elementName, String namespace) {
            return null;
        }

        @Override
        public void addExtension(ExtensionElement extension) {

        }

        @Override
        public void addExtensions(Collection<ExtensionElement> extensions) {

        }

        @Override
        public boolean hasExtension(String elementName, String namespace) {
            return false;
        }

        @Override
        public boolean hasExtension(String namespace) {
            return false;
        }

        @Override
        public ExtensionElement removeExtension(String elementName, String namespace) {
            return null;
        }

        @Override
        public ExtensionElement removeExtension(ExtensionElement extension) {
            return null;
        }

        @Override
        public String toString() {
            return null;
        }

        @Override
        public CharSequence toXML() {
            return null;
        }

    }

}
