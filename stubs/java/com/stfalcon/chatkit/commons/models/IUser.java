// Stand-in for ChatKit's IUser (the library is not served here).
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    // Picture URL, or null for none
    String getAvatar();
}
