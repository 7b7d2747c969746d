package com.jaldarix.API;

import com.google.gson.JsonObject;
import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserSphere;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The backend's REST API. Every call carries the user's token as its Authorization header. Calls
 * with a callback are asynchronous; the others block and throw RetrofitError on failure.
 */
public interface ApiServicesInterface {

    // Spheres the user belongs to
    @GET("/spheres")
    void getSpheres(@Header("Authorization") String token, Callback<ArrayList<Sphere>> callback);

    // A sphere with all its members
    @GET("/spheres/{id}/members")
    void getSphereAllMembersSearch(@Header("Authorization") String token, @Path("id") Integer sphereId, Callback<Sphere> callback);

    // A sphere with the members of the labels given as {"sphere_label_ids":[{"id":4}]}
    @POST("/spheres/{id}/members/filter")
    void postSphereWithMembersFiltered(@Header("Authorization") String token, @Path("id") Integer sphereId, @Body JsonObject labelIds, Callback<Sphere> callback);

    @FormUrlEncoded
    @POST("/spheres/{id}/label")
    void postUserSphereLabel(@Header("Authorization") String token, @Path("id") Integer sphereId, @Field("sphere_label_id") Integer sphereLabelId, Callback<UserSphere> callback);

    // accepted: 0 left, 1 right
    @FormUrlEncoded
    @POST("/swipe")
    Response postSwipeUser(@Header("Authorization") String token, @Field("user_url") String userUrl, @Field("sphere_id") Integer sphereId, @Field("accepted") Integer accepted);

    @FormUrlEncoded
    @POST("/chat/ask")
    void postChatAsk(@Header("Authorization") String token, @Field("user_url") String userUrl, Callback<String> callback);

    @FormUrlEncoded
    @POST("/chat/accept")
    void postChatAccept(@Header("Authorization") String token, @Field("user_url") String userUrl, Callback<String> callback);

    // status: 1 blocks the contact, 0 unblocks it; answers the contact
    @FormUrlEncoded
    @POST("/chat/update")
    void postChatUpdate(@Header("Authorization") String token, @Field("user_url") String userUrl, @Field("status") Integer status, Callback<User> callback);

    // Accepted chats, each contact with its last message
    @GET("/contacts")
    void getContacts(@Header("Authorization") String token, Callback<ArrayList<User>> callback);

    // Newest first, 30 messages older than offset (0: the newest)
    @GET("/messages")
    void getMessageHistory(@Header("Authorization") String token, @Query("user_url") String userUrl, @Query("offset") Integer offset, Callback<ArrayList<ChatMessage>> callback);

    @FormUrlEncoded
    @POST("/push/chat")
    Response postSendPushChat(@Header("Authorization") String token, @Field("user_url") String userUrl, @Field("message") String message);

    // Null fields are left out and keep their value
    @FormUrlEncoded
    @POST("/profile")
    void postProfile(@Header("Authorization") String token,
                     @Field("firstname") String firstname,
                     @Field("lastname") String lastname,
                     @Field("job") String job,
                     @Field("job_society") String jobSociety,
                     @Field("profil_picture") String profilPicture,
                     @Field("resume") String resume,
                     @Field("linkedin") String linkedin,
                     Callback<User> callback);

    @GET("/users")
    void getUser(@Header("Authorization") String token, @Query("user_url") String userUrl, Callback<User> callback);
}
