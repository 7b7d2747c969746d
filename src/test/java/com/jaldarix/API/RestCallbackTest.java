/*
 * Checks how failures of the contacts call reach a RestCallback as a RestError, against the
 * backend started by BackendTestCase: an unknown token, a stopped server, and that storing the
 * user again keeps the stored token. failureOf issues the call and lets the main looper run until
 * failure has delivered its error.
 */
package com.jaldarix.API;

import com.jaldarix.sphere.BackendTestCase;
import com.jaldarix.tools.AppDatasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestCallbackTest extends BackendTestCase {

    private RestError failureOf(String token) throws Exception {
        // The AtomicReference is the final holder the anonymous callback writes into; if the call
        // succeeds instead, nothing is set and waitFor fails after its 10 s.
        final AtomicReference<RestError> error = new AtomicReference<>();
        ApiServiceProvider.getInstance(ctx).getApiService().getContacts(token, new RestCallback<ArrayList<com.jaldarix.models.v2.User>>() {
            @Override
            public void failure(RestError restError) {
                error.set(restError);
            }

            @Override
            public void success(ArrayList<com.jaldarix.models.v2.User> users, Response response) {
            }
        });
        waitFor(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void serverErrorMessageBecomesRestError() throws Exception {
        assertEquals("Jeton inconnu", failureOf("wrong-token").getMessage());
    }

    @Test
    public void networkErrorKeepsItsMessage() throws Exception {
        // With the server stopped the call fails before any HTTP answer, so only the presence of a
        // message is asserted; the server is then started again with the same arguments as setup.
        backend.stop();
        RestError error = failureOf(ApiServiceProvider.getAccessTokenUser(ctx));
        assertNotNull(error.getMessage());
        backend.start(0, 0);
    }

    @Test
    public void tokenSurvivesStoringNewUser() {
        String token = ApiServiceProvider.getAccessTokenUser(ctx);
        // Storing under "user" must leave the "token" entry untouched, so the token read before
        // and after must match and the session still counts as signed in.
        AppDatasManager.setAppDatas(ctx, AppDatasManager.getUserAppDatas(ctx), "user");
        assertEquals(token, ApiServiceProvider.getAccessTokenUser(ctx));
        assertTrue(com.jaldarix.tools.Helper.checkiFAuth(ctx));
    }
}
