/*
 * A small replacement for the camera remote-API client, written for this project: helpers over
 * SimpleRemoteApi.
 */
package com.example.sony.cameraremote.utils;

import com.example.sony.cameraremote.SimpleRemoteApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleRemoteApiHelper {

    private SimpleRemoteApiHelper() {
    }

    /**
     * The storage ids the camera reports through getStorageInformation, in its order; each is the
     * uri its contents are listed under.
     *
     * @throws IOException on an error reply or a failed call
     */
    public static List<String> getSupportedStorages(SimpleRemoteApi remoteApi) throws IOException, JSONException {
        JSONObject reply = remoteApi.getStorageInformation();
        if (SimpleRemoteApi.isErrorReply(reply)) {
            throw new IOException("getStorageInformation: " + (reply != null ? reply.opt("error") : "no reply"));
        }
        JSONArray storages = reply.getJSONArray("result").getJSONArray(0);
        List<String> storageIds = new ArrayList<String>();
        for (int i = 0; i < storages.length(); i++) {
            storageIds.add(storages.getJSONObject(i).getString("storageID"));
        }
        return storageIds;
    }
}
