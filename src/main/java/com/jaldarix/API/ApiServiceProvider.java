package com.jaldarix.API;

import android.content.Context;

import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;

import retrofit.RestAdapter;

/**
 * Builds the Retrofit service on GlobalVars.API_URL and gives the signed-in user's token.
 */
public class ApiServiceProvider {
    private static ApiServiceProvider instance = null;
    private final ApiServicesInterface apiService;
    private final String endpoint;

    private ApiServiceProvider(String endpoint) {
        this.endpoint = endpoint;
        apiService = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .build()
                .create(ApiServicesInterface.class);
    }

    /**
     * The service is rebuilt when the base URL setting changed since the last call.
     */
    public static synchronized ApiServiceProvider getInstance(Context ctx) {
        if (instance == null || !instance.endpoint.equals(GlobalVars.API_URL)) {
            instance = new ApiServiceProvider(GlobalVars.API_URL);
        }
        return instance;
    }

    public ApiServicesInterface getApiService() {
        return apiService;
    }

    /**
     * The Authorization header of every call, or null when nobody is signed in.
     */
    public static String getAccessTokenUser(Context ctx) {
        return AppDatasManager.getTokenAppDatas(ctx);
    }
}
