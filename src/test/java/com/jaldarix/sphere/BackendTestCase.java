package com.jaldarix.sphere;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.jaldarix.backend.BackendServer;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in from the seed, signed in as Claire.
 */
public abstract class BackendTestCase {
    protected BackendServer backend;
    protected Context ctx;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.fromSeed();
        backend.start(0, 0);
        GlobalVars.API_URL = backend.getApiUrl();
        GlobalVars.WS_URL = backend.getSocketUrl();
        ctx = RuntimeEnvironment.getApplication();
        signIn("claire-dubois");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    // Stores the user and its token as sign-in does
    protected void signIn(String userUrl) {
        AppDatasManager.setAppDatas(ctx, new Gson().fromJson(backend.selfJson(userUrl), User.class), "user");
        AppDatasManager.setAppDatas(ctx, backend.tokenOf(userUrl), "token");
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Runs the main looper until the condition holds, for 10 s at most
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
