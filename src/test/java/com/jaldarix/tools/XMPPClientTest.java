/*
 * Checks that XMPPClient.getInstance returns one shared client. Its Smack connection configuration
 * is built from the user stored under the "user" key: username from userUrl, password from
 * xmppToken, and a resource that starts with a fixed prefix followed by the user id.
 */
package com.jaldarix.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.vars.GlobalVars;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XMPPClientTest {

    @Test
    public void sharedClientIsBuiltFromStoredUser() {
        Context ctx = RuntimeEnvironment.getApplication();
        User user = new Gson().fromJson("{\"id\":42,\"xmppToken\":\"secret\",\"userInfos\":{\"userUrl\":\"claire-dubois\"}}", User.class);
        AppDatasManager.setAppDatas(ctx, user, "user");

        XMPPClient client = XMPPClient.getInstance(null, ctx);
        // A second call returns the very same object, so the client is shared rather than rebuilt
        // per call.
        assertSame(client, XMPPClient.getInstance(null, ctx));

        ConnectionConfiguration config = client.getConnection().getConfiguration();
        // Host and port are read straight from the configuration's fields through
        // ReflectionHelpers rather than through getters.
        assertEquals("chat.messenger.example", ReflectionHelpers.getField(config, "host"));
        assertEquals(GlobalVars.XMPP_PORT, (int) ReflectionHelpers.getField(config, "port"));
        assertTrue(config.getResource().toString().startsWith("Android-Smack-Sphere-42-"));
        assertEquals("claire-dubois", config.getUsername().toString());
        assertEquals("secret", config.getPassword());

        // An address that cannot be parsed is expected to give false rather than throw.
        assertFalse(client.getRosterPresence("not a valid address"));
        client.disconnect();
        assertFalse(client.getConnection().isConnected());
    }
}
