/*
 * Parses a profile-edit reply and exposes only the avatar nested under the JSON key response.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;

import java.io.Serializable;

public class EditProfileResponse extends AbstractResponse {
    private Response response;

    public static EditProfileResponse get(Object object) {
        return new Gson().fromJson(object.toString(), EditProfileResponse.class);
    }

    public String getAvatar() {
        // Returns null rather than throwing when the reply had no response object.
        return response != null ? response.getAvatar() : null;
    }

    private class Response implements Serializable {
        private String avatar;

        public String getAvatar() {
            return avatar;
        }
    }
}
