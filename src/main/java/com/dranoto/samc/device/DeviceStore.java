/*
 * Lists the photos and videos stored on a connected camera for an import screen, and lists videos
 * on a USB volume. A camera load runs on the HTTP_SERVER_THREAD looper. prepareToLoadDeviceItems
 * picks the content kinds, then starts the camera event observer, either at once when the device
 * offers an avContent service or after a digest handshake. The observer asks the camera to switch
 * to content transfer and, once its status reads "ContentsTransfer", pages through either the JSON
 * content API or XML Browse requests. Each page passes through didReceiveContents, which groups
 * stills into timelapse clusters inside loadedItems, and showLoadedItems then copies loadedItems
 * into deviceItems on the UI thread for the adapter.
 */
package com.dranoto.samc.device;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.example.sony.cameraremote.ServerDevice;
import com.example.sony.cameraremote.SimpleCameraEventObserver;
import com.example.sony.cameraremote.SimpleRemoteApi;
import com.example.sony.cameraremote.utils.SimpleRemoteApiHelper;
import com.example.sony.cameraremote.utils.XmlElement;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.samc.R;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStore {

    private static final String TAG = "com.dranoto.device.DeviceStore";
    /**
     * Names of LooperThread queues. The load, the observer's follow-up requests and the paging all
     * post to HTTP_SERVER_THREAD, so camera requests share that one named thread rather than
     * running on the caller or on the observer callback.
     */
    public static String HTTP_SERVER_THREAD = "http.server.thread";
    public static String HTTP_SERVER_THREAD_VIDEO_DOWLOAD = "http.server.thread.video.download";
    public static String HTTP_SERVER_THREAD_THUMB_DOWLOAD = "http.server.thread.thumb.download";

    /**
     * Must be set before any load: the camera paths cast it to ServerDevice, and the USB path
     * reads its friendly name.
     */
    private DeviceDetail currentDevice;
    /**
     * The list the adapter reads through getDeviceVideoCount and getDeviceItemAt. Camera loads
     * change it only on the UI thread in showLoadedItems, while the USB path hands it to
     * StorageManagerUtil from an AsyncTask.
     */
    private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
    /**
     * A camera listing's own list, filled on the server thread; the list the adapter reads takes a
     * copy of it on the UI thread, so that it changes only where the adapter is told.
     */
    private List<DeviceItem> loadedItems = new ArrayList<DeviceItem>();
    /**
     * Created on first use and kept until stopEventObserver nulls it once a listing finishes, so
     * the next load builds a fresh observer around its own SimpleRemoteApi.
     */
    private SimpleCameraEventObserver eventObserver;
    /**
     * Becomes true when a listing finishes, so a later "ContentsTransfer" status does not start a
     * second fetch. prepareToLoadDeviceItems resets it.
     */
    private Boolean didReturnContentList = false;
    /**
     * Stills from the oldest end of a page that fit no cluster. They are held until the next,
     * older page or until flushLooseImages.
     */
    private List<DeviceItem> looseImagesArray = new ArrayList<>();

    /**
     * Stops the observer from posting more than one "Contents Transfer" request while the camera
     * has not yet switched. It is cleared when the request throws and when the switch is reported.
     */
    private Boolean didRequestContentsTransfer = false;
    /**
     * Chooses the listing method once the camera reaches transfer mode: true uses fetchContents
     * (JSON), false uses cdsFetchContents (Browse).
     */
    private Boolean isAvContentAvailable = false;
    /**
     * "video" or "image" narrows the kinds requested, and any other value requests every kind.
     * Only "all" and "image" get timelapse grouping in didReceiveContents.
     */
    private String contentType;
    private JSONArray contentTypeArray; //content kinds to request, as a JSON array
    /**
     * Holds item objects rather than indexes. Because showLoadedItems refills deviceItems with the
     * same objects, a selection stays on its item after a re-sort.
     */
    private List<DeviceItem> selectedItems = new ArrayList<>();

    /**
     * A run of evenly spaced stills needs at least this many images to become a cluster. A run of
     * 2 stays as loose stills.
     */
    private static final int MIN_TIMELAPSE_SIZE = 3;
    /**
     * The largest change, in getCreatedTime units, between two consecutive gaps that still keeps
     * an image in the current run.
     */
    private static final int MAX_INTERVAL_DEVIATION = 2000;
    /**
     * Error replies in a row after which a folder's listing gives up.
     */
    private static final int MAX_ERROR_REPLIES = 20;

    /**
     * Static, so a single listener is shared by every DeviceStore. Despite the setter's name, it
     * receives storage ID changes from the observer.
     */
    private static OnStorageIdChangedListener storageIdChangedListener;

    public static void setOnCameraStatusChangedListener(OnStorageIdChangedListener listener) {
        storageIdChangedListener = listener;
    }

    public void setCurrentDevice(DeviceDetail device) {

        this.currentDevice = device;
    }

    public int getDeviceVideoCount() {
        if(deviceItems != null) {
            return deviceItems.size();
        }

        return 0;
    }

    /**
     * Throws for an index outside the shown list; the null branch only covers a null list.
     */
    public DeviceItem getDeviceItemAt(int i) {
        if(deviceItems != null) {
        return deviceItems.get(i);
        }

        return null;
    }

    /**
     * Only queues the work, so the network calls and the clustering run on HTTP_SERVER_THREAD and
     * this returns at once.
     */
    public static void loadDeviceItems(final String type, final Context context, final DeviceStore deviceStore, final OnLoadCompleteListener onLoadCompleteListener) {
        LooperThread.post(HTTP_SERVER_THREAD, new Runnable() {
            @Override
            public void run() {
                deviceStore.prepareToLoadDeviceItems(type, context, onLoadCompleteListener);
            }
        });
    }

    protected void prepareToLoadDeviceItems(String type, Context context, OnLoadCompleteListener onLoadCompleteListener) {

        this.contentType = type;
        contentTypeArray = new JSONArray();
        // contentType must not be null, because equals is called on it. The JSON array built here
        // is sent as the "type" filter of every folder request.
        if(contentType.equals("video")) {
            contentTypeArray.put("movie_mp4").put("movie_xavcs");
        } else if(contentType.equals("image")) {
            contentTypeArray.put("still");
        } else {
            contentTypeArray.put("movie_mp4").put("movie_xavcs").put("still");
        }

        didReturnContentList = false;
        didRequestContentsTransfer = false;
        String avContentUrl = findActionListUrl((ServerDevice)currentDevice, "avContent");
        Log.i(TAG, String.format("::prepareToLoadDeviceItems: %s", avContentUrl));

        // Clearing both lists and pushing the empty list to the adapter removes the previous
        // listing before new pages arrive.
        loadedItems.clear();
        looseImagesArray.clear();
        showLoadedItems(ContextUtil.toImportVideoActivity(context).getViewImportVideoList());

        // This single API object is shared by the observer, the transfer-mode request and
        // whichever fetch runs.
        final SimpleRemoteApi simpleRemoteApi = new SimpleRemoteApi((ServerDevice) currentDevice);

        // A device that lists an avContent action URL is used without the handshake. Any other
        // device goes through authenticate, which starts the observer only if access is granted.
        if(avContentUrl != null) {
            isAvContentAvailable = true;
            startEventObserver(context, onLoadCompleteListener, simpleRemoteApi);
        } else {
            isAvContentAvailable = false;
            authenticate(context, onLoadCompleteListener, simpleRemoteApi);
        }
    }

    protected void startEventObserver(final Context context, final DeviceStore.OnLoadCompleteListener onLoadCompleteListener, final SimpleRemoteApi simpleRemoteApi) {

        if(eventObserver == null) {
            eventObserver = new SimpleCameraEventObserver(context.getApplicationContext(), simpleRemoteApi);
        }

        // Replaces any listener from an earlier load, so callbacks use this load's context and
        // completion listener.
        eventObserver.setEventChangeListener(new SimpleCameraEventObserver.ChangeListenerTmpl() {
            @Override
            public void onStorageIdChanged(String storageId) {
                if (storageIdChangedListener != null) {
                    storageIdChangedListener.onStorageIdChanged(storageId);
                }
            }

            @Override
            public void onCameraStatusChanged(String statusJsonString) {
                super.onCameraStatusChanged(statusJsonString);
                Log.i(TAG, String.format("::onCameraStatusChanged: %s", statusJsonString));

                //camera is busy recording
                if(statusJsonString.contains("Rec")) {
                    // The context must be an ImportVideoActivity, or this cast path fails.
                    // Finishing the activity ends the import while the camera records.
                    ImportVideoActivity activity = ContextUtil.toImportVideoActivity(context);
                    activity.showToast(activity.getString(R.string.txt_import_is_currently_unavailable_as_camera_is_busy));
                    activity.finish();
                    return;
                }

                // The fetch is posted to the server thread, not run inside the callback, so paging
                // does not block the observer while it runs.
                if ("ContentsTransfer".equals(statusJsonString)) {
                    if(!didReturnContentList) {
                        // Cleared so that if the camera later leaves transfer mode before the list
                        // is returned, the else branch can ask again.
                        didRequestContentsTransfer = false;
                        if(isAvContentAvailable) {
                            LooperThread.post(HTTP_SERVER_THREAD, new Runnable() {
                                @Override
                                public void run() {
                                    fetchContents(context, onLoadCompleteListener, simpleRemoteApi);
                                }
                            });
                        } else {
                            LooperThread.post(HTTP_SERVER_THREAD, new Runnable() {
                                @Override
                                public void run() {
                                    cdsFetchContents(context, onLoadCompleteListener, simpleRemoteApi);
                                }
                            });
                        }
                    }
                } else if("NotReady".equals(statusJsonString)) {

                } else {
                    // Any other status means the camera is in another mode, so one switch request
                    // is sent. The following status reports show whether it took effect.
                    if(!didRequestContentsTransfer) {
                        didRequestContentsTransfer = true;
                        LooperThread.post(HTTP_SERVER_THREAD, new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    simpleRemoteApi.setCameraFunction("Contents Transfer");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    didRequestContentsTransfer = false;
                                }
                            }
                        });
                    }
                }
            }
        });

        // activate is called before start on every run, including when an existing observer is
        // reused.
        eventObserver.activate();
        eventObserver.start();
    }

    /**
     * Stops and releases the observer, then drops it so the next startEventObserver creates a new
     * one.
     */
    public void stopEventObserver() {
        if (eventObserver != null) {
            eventObserver.stop();
            eventObserver.release();
            eventObserver = null;
        }
    }

    /**
     * Collects every date folder URI, then loads each folder's items into loadedItems; the
     * count reported is the number of rows listed.
     */
    protected void fetchContents(Context context, OnLoadCompleteListener onLoadCompleteListener, SimpleRemoteApi simpleRemoteApi) {

        // Folders are loaded in the order getUriList returns them, and each page is shown as soon
        // as it is merged.
        List<String> uriList = getUriList(simpleRemoteApi);
        for(String uri:uriList) {
            getDeviceItems(context, simpleRemoteApi, uri);
        }
        // The flush must come before the count, so that held-back stills are counted and shown.
        flushLooseImages(context);
        // Set before the listener runs, so a "ContentsTransfer" status arriving afterwards does
        // not start another fetch.
        didReturnContentList = true;
        if(onLoadCompleteListener != null) {
            onLoadCompleteListener.onLoadComplete(context, loadedItems.size());
        }

        stopEventObserver();
    }

    /**
     * Collects the URIs of the date folders on the first supported storage, 100 per request,
     * newest first. For a count of 250, requests start at stIdx 0, 100 and 200. An empty storage
     * list returns an empty list, and an exception returns the URIs gathered so far.
     */
    private List<String> getUriList(SimpleRemoteApi simpleRemoteApi) { // AV protocol

        List<String> uriList = new ArrayList<>();

        JSONObject replyJson;
        int totalContentCount = 0;
        int idx;
        int contentCount = 100;

        String uri = null;
        try {
            List<String> storageList = SimpleRemoteApiHelper.getSupportedStorages(simpleRemoteApi);
            if (storageList.isEmpty()) {
                return uriList;
            }
            // Only the first supported storage is listed.
            uri = storageList.get(0);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            JSONArray params = new JSONArray().put(new JSONObject().put("view", "date").put("uri", uri));

            replyJson = simpleRemoteApi.getContentCount(params);
            JSONArray resultArray = (JSONArray) replyJson.get("result");
            JSONObject resultObj = resultArray.getJSONObject(0);
            String count = resultObj.getString("count").toString();
            // The count arrives as a string inside the first result object and is parsed to an
            // int.
            totalContentCount = Integer.parseInt(count);

            idx = 0;
            while (idx < totalContentCount) {

                params = new JSONArray().put(new JSONObject().put("stIdx", idx).put("cnt", contentCount).put("view", "date").put("uri", uri).put("sort", "descending"));
                replyJson = simpleRemoteApi.getContentList(params);

                JSONArray dateArray = (JSONArray) ((JSONArray) replyJson.get("result")).get(0);
                for (int i = 0; i < dateArray.length(); i++) {
                    uriList.add(((JSONObject) dateArray.get(i)).getString("uri"));
                }
                idx += dateArray.length();

                Log.d(TAG, String.format("Date folders returned : %d of %d", idx, totalContentCount));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uriList;
    }

    /**
     * Lists one date folder's items of the requested kinds in pages of 100, newest first, and
     * merges each page into loadedItems through didReceiveContents.
     */
    private List<DeviceItem> getDeviceItems(Context context, SimpleRemoteApi simpleRemoteApi, String uri) {
        JSONObject replyJson;
        JSONArray dateArray;
        JSONObject contentListJson;
        JSONObject contentJson;
        JSONObject originalJson;

        int totalContentCount = 0;
        int idx;
        int contentCount = 100;
        int errorReplies = 0;

        // The context must be an ImportVideoActivity, because its list view receives each page.
        ImportVideoActivity activity = ContextUtil.toImportVideoActivity(context);
        ListView listView = activity.getViewImportVideoList();

        try {
            JSONArray params = new JSONArray().put(new JSONObject().put("view", "date").put("uri", uri).put("type", contentTypeArray));

            replyJson = simpleRemoteApi.getContentCount(params);
            JSONArray resultArray = (JSONArray) replyJson.get("result");
            JSONObject resultObj = resultArray.getJSONObject(0);
            String count = resultObj.getString("count").toString();
            totalContentCount = Integer.parseInt(count);

            idx = 0;
            while (idx < totalContentCount) {

                params = new JSONArray().put(new JSONObject().put("stIdx", idx).put("type", contentTypeArray).put("cnt", contentCount).put("view", "date").put("uri", uri).put("sort", "descending"));
                replyJson = simpleRemoteApi.getContentList(params);
                // An error reply retries the same stIdx, because idx is not advanced; after
                // MAX_ERROR_REPLIES in a row the folder ends.
                if (SimpleRemoteApi.isErrorReply(replyJson)) {
                    if (++errorReplies < MAX_ERROR_REPLIES) {
                        continue;
                    }
                    break;
                }
                errorReplies = 0;

                dateArray = (JSONArray) ((JSONArray) replyJson.get("result")).get(0);
                List<DeviceItem> deviceItemList = new ArrayList<>();

                for (int i = 0; i < dateArray.length(); i++) {
                    contentListJson = (JSONObject) dateArray.get(i);
                    contentJson = (JSONObject) contentListJson.get("content");
                    // Only the first entry of "original" supplies the file name and download URL.
                    originalJson = (JSONObject) ((JSONArray) contentJson.get("original")).get(0);

                    DeviceItem deviceItem = new DeviceItem();
                    deviceItem.setUri(contentListJson.getString("uri"));
                    deviceItem.setKind(contentListJson.getString("contentKind"));
                    deviceItem.setFileName(originalJson.getString("fileName"));
                    deviceItem.setUrl(originalJson.getString("url"));
                    deviceItem.setThumbnailUrl(contentJson.getString("thumbnailUrl"));
                    deviceItem.setSmallUrl(contentJson.getString("smallUrl"));
                    deviceItem.setLargeUrl(contentJson.getString("largeUrl"));
                    deviceItem.setCreatedTime(contentListJson.getString("createdTime"));
                    // The group name is the text after the first "=" in the folder URI, so a URI
                    // ending "=X" gives "X". With no "=", indexOf returns -1 and the whole URI is
                    // kept.
                    deviceItem.setGroupName(uri.substring(uri.indexOf("=") + 1));
                    deviceItemList.add(deviceItem);
                }

                didReceiveContents(context, deviceItemList, listView);

                // Advances by the number of entries actually returned, which can be less than cnt
                // on the last page.
                idx += dateArray.length();

                Log.d(TAG, String.format("Content returned : %d of %d", idx, totalContentCount));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceItems;
    }

    public interface OnStorageIdChangedListener {
        void onStorageIdChanged(String storageId);
    }

    /**
     * Returns the action list URL of the first API service whose name matches, or null when the
     * device offers none. The caller uses null to mean no avContent.
     */
    private String findActionListUrl(ServerDevice device, String service) {
        for (ServerDevice.ApiService apiService : device.getApiServices()) {
            if (apiService.getName().equals(service)) {
                return apiService.getActionListUrl();
            }
        }
        return null;
    }

    /**
     * Starts the observer straight away when getCameraFunction answers. When it throws, a
     * challenge and response runs instead. A null reply without an exception starts nothing.
     */
    protected void authenticate(Context context, OnLoadCompleteListener onLoadCompleteListener, SimpleRemoteApi simpleRemoteApi) {

        try {
            JSONObject cameraFunction = simpleRemoteApi.getCameraFunction();
            if(cameraFunction != null) {
                startEventObserver(context, onLoadCompleteListener, simpleRemoteApi);
            }
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // An empty argument asks the camera for a challenge string "dg".
                JSONObject replyJson = simpleRemoteApi.enableMethods("");
                String dg = replyJson.getJSONArray("result").getJSONObject(0).getString("dg");

                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                // The digest covers a fixed prefix followed by the challenge. getBytes uses the
                // platform default charset.
                byte[] hash = ("CAMERA_AUTH_SECRET_PLACEHOLDER" + dg).getBytes();
                byte[] hashed = sha256.digest(hash);
                // A SHA-256 digest is 32 bytes, which Base64.DEFAULT writes as 44 characters with
                // one "=" and a trailing newline. Removing both leaves the 43 characters sent
                // back.
                String base64StringDig = Base64.encodeToString(hashed, Base64.DEFAULT)
                        .replaceAll("=", "")
                        .replaceAll("\\n", "");

                replyJson = simpleRemoteApi.enableMethods(base64StringDig);
                dg = replyJson.getJSONArray("result").getJSONObject(0).getString("dg");

                // An empty "dg" in the second reply means the response was accepted. Anything else
                // only logs, so the load stops without calling the completion listener.
                if(dg.length() == 0) {
                    startEventObserver(context, onLoadCompleteListener, simpleRemoteApi);
                } else {
                    Log.d(TAG, "Authentication failed");
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Callback invoked when loading the device contents has finished.
     */
    public interface OnLoadCompleteListener {
        /**
         * Called when loading has finished.
         *
         * @param context the context the load was started with
         * @param count   the number of loaded items
         */
        void onLoadComplete(Context context, int count);
    }

    /**
     * Lists through XML Browse requests. It first walks down from container "0" to the date
     * folders and collects their ids, then pages through each folder, keeps the requested kinds,
     * and merges every page. It finishes in the same way as fetchContents.
     */
    protected void cdsFetchContents(Context context, OnLoadCompleteListener onLoadCompleteListener, SimpleRemoteApi remoteApi) {
        int totalContentCount = 0;
        String containerId="0";

        try {
            Boolean isEnd = false;
            int startingIndex = 0;
            List<String> folders = new ArrayList<>();

            while (!isEnd) {
                XmlElement mResultContainer = remoteApi.browse((ServerDevice) currentDevice, "Browse", containerId,
                        "BrowseDirectChildren", "*", String.format("%d", startingIndex), "0");

                XmlElement mResultElem = mResultContainer.findChild("Body").findChild("BrowseResponse").findChild("Result");
                XmlElement mResultNum = mResultContainer.findChild("Body").findChild("BrowseResponse").findChild("NumberReturned");
                // The Result element holds a second XML document as text, which is parsed again to
                // read its containers.
                XmlElement xmlElement = XmlElement.parse(mResultElem.getValue());

                List<XmlElement> elems = xmlElement.findChildren("container");
                String result_id = elems.get(0).getAttribute("id", "");
                String title = elems.get(0).findChild("title").getValue();

                // The first container of the reply decides the step: "PhotoRoot" or "Date" means
                // descending into it and browsing again from index 0. The "Date" container's
                // childCount becomes the number of folders to collect.
                if (title.equals("PhotoRoot") ||title.equals("Date")) {
                    if (title.equals("Date")){
                        totalContentCount = elems.get(0).getIntAttribute("childCount", 0);
                    }
                    containerId = result_id;
                    continue;
                }

                // Every container on a page below "Date" is taken as a date folder id.
                for (XmlElement it : elems) {
                    folders.add(it.getAttribute("id", ""));
                }

                startingIndex += mResultNum.getIntValue(0);
                Log.i(TAG, String.format("Number Returned : %d, Total Contents : %d", startingIndex, totalContentCount));
                // Ends once the total is reached; a missing childCount (0) ends after the first
                // page.
                if (startingIndex >= totalContentCount) isEnd = true;
            }

            List<DeviceItem> deviceItemList = new ArrayList<>();
            int fsi = 0;
            int idx = 0;
            boolean done = false;
            ImportVideoActivity activity = ContextUtil.toImportVideoActivity(context);
            ListView listView = activity.getViewImportVideoList();

            while (!done) {
                XmlElement mResultContainer = remoteApi.browse((ServerDevice) currentDevice, "Browse", folders.get(fsi),
                        "BrowseDirectChildren", "*", String.format("%d", idx), "0");

                XmlElement mResultElem = mResultContainer.findChild("Body").findChild("BrowseResponse").findChild("Result");
                XmlElement mResultNum = mResultContainer.findChild("Body").findChild("BrowseResponse").findChild("NumberReturned");
                XmlElement mResultTotalMatches = mResultContainer.findChild("Body").findChild("BrowseResponse").findChild("TotalMatches");
                // The same list object is reused for each page, so didReceiveContents must finish
                // with it before the next page clears it.
                deviceItemList.clear();

                List<DeviceItem> items = remoteApi.parseItems(mResultElem);
                //keep only valid items of specified type
                for(DeviceItem item:items) {
                    if(contentType.equals("video")) {
                        if(item.getKind().equals("movie_mp4") || item.getKind().equals("movie_xavcs")) {
                            deviceItemList.add(item);
                        }
                    } else if(contentType.equals("image")) {
                        if(item.getKind().equals("still")) {
                            deviceItemList.add(item);
                        }
                    } else {
                        deviceItemList.add(item);
                    }
                }
                didReceiveContents(context, deviceItemList, listView);

                idx  += mResultNum.getIntValue(0);
                // TotalMatches is read again on each page, so a folder's total comes from the
                // reply rather than from a stored count.
                totalContentCount = mResultTotalMatches.getIntValue(0);
                Log.i(TAG, String.format("Number Returned : %d, Total Contents : %d", idx, totalContentCount));

                // A folder is finished when the running index equals its total. For example, a
                // total of 7 returned as 5 then 2 reaches 7, and the next folder starts from index
                // 0.
                if (idx == totalContentCount) {
                    fsi++;
                    idx = 0;

                    if (fsi >= folders.size()) {
                        done = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        flushLooseImages(context);
        didReturnContentList = true;
        if(onLoadCompleteListener != null) {
            onLoadCompleteListener.onLoadComplete(context, loadedItems.size());
        }

        stopEventObserver();
    }

    /**
     * Adds the stills still held back after the last page, since no later page can join them to a
     * cluster, then re-sorts and refreshes the list on the UI thread.
     */
    private void flushLooseImages(Context context) {
        // Returning early avoids a re-sort and an adapter refresh when nothing is held.
        if (looseImagesArray.isEmpty()) {
            return;
        }
        loadedItems.addAll(looseImagesArray);
        looseImagesArray.clear();
        showLoadedItems(ContextUtil.toImportVideoActivity(context).getViewImportVideoList());
    }

    /**
     * Sorts loadedItems and hands a copy of it to the list the adapter reads, on the UI thread and
     * with the notice, so that list changes only where the adapter is told.
     */
    private void showLoadedItems(final ListView listView) {
        Collections.sort(loadedItems);
        // The copy is taken on this thread after sorting, so later changes to loadedItems on the
        // server thread do not reach the adapter until the next post.
        final List<DeviceItem> shownItems = new ArrayList<>(loadedItems);
        listView.post(new Runnable() {
            @Override
            public void run() {
                deviceItems.clear();
                deviceItems.addAll(shownItems);
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Merges one page into loadedItems. For "all" and "image", stills are grouped into
     * timelapse clusters, and trailing loose stills are held in looseImagesArray until the next
     * page, since that page may continue the run. The list is re-sorted and its copy handed to the
     * adapter on the UI thread.
     */
    private void didReceiveContents(Context context, List<DeviceItem> deviceItems, ListView listView) {

        if(contentType.equals("all") || contentType.equals("image")) {

            List<DeviceItem> imagesArray = new ArrayList<>();
            List<DeviceItem> generalAndVideoArray = new ArrayList<>();

            for(DeviceItem item:deviceItems) {
                if(item.getKind().equals("still")) {
                    imagesArray.add(item);
                } else {
                    generalAndVideoArray.add(item);
                }
            }

            //if it's images, process it for timelapse and toss it into deviceItems list
            //if not images, just add it to deviceItems list
            if(imagesArray.size() > 0) {
                // loadedItems is passed so that stills and runs from this page can join the last
                // cluster already loaded.
                List<DeviceItem> timelapseItems = processTimelapseImagesFromImageArray(context, imagesArray, loadedItems);
                List<DeviceItem> foundImage = new ArrayList<>();

                // The previous page left loose stills. They are older than the stills before them
                // and newer than this page, so they are tested against the first, newest entry of
                // this page's sorted result.
                if(looseImagesArray.size() > 0) {
                    // The reference image starts as the cluster's first content, which is its
                    // newest image.
                    if (timelapseItems.get(0).getIsTimelapseCluster()) { //if timelapseItems already contains new clusters
                        DeviceItem cluster = timelapseItems.get(0);
                        DeviceItem testCluster = cluster.getContents().get(0);

                        long currentClusterTimelapseInterval = cluster.getInterval();
                        long timeDifference;

                        for (DeviceItem item : looseImagesArray) {
                            // check if current loose image is part of current cluster
                            timeDifference = Math.abs(item.getCreatedTime() - testCluster.getCreatedTime());
                            // A loose still joins when its gap from the reference is within 1 of
                            // the cluster's interval; an interval of 5000 accepts gaps from 4999
                            // to 5001.
                            if (timeDifference >= (currentClusterTimelapseInterval - 1) && timeDifference <= (currentClusterTimelapseInterval + 1)) {

                                Log.i(TAG, "Loose image is part of subsequent cluster");
                                //add loose images to list of contents
                                cluster.addContent(item);
                                //sort it according to date
                                Collections.sort(cluster.getContents());
                                // DeviceItem sorts newest first, so after sorting the newest
                                // image becomes the reference for the next loose image.
                                testCluster = cluster.getContents().get(0);
                                foundImage.add(item);
                            }
                        }
                    }

                    if (foundImage.size() > 0) {
                        for (int i = 0; i < foundImage.size(); i++) {
                            looseImagesArray.remove(foundImage.get(i));
                        }
                    }

                    // Stills that still match nothing are added now as plain items rather than
                    // being held again.
                    if (looseImagesArray.size() > 0) {
                        timelapseItems.addAll(looseImagesArray);
                    }
                    looseImagesArray.clear();
                } else {
                    //hold back trailing loose images, they may belong to a cluster in the next batch
                    for (int i = timelapseItems.size() - 1; i >= 0; i--) {
                        if (timelapseItems.get(i).getIsTimelapseCluster()) {
                            Log.i(TAG, "No loose images on this pass");
                            break;
                        }
                        Log.i(TAG, "Loose image added to array");
                        looseImagesArray.add(timelapseItems.get(i));
                        foundImage.add(timelapseItems.get(i));
                    }

                    if (foundImage.size() > 0) {
                        for (int i = 0; i < foundImage.size(); i++) {
                            timelapseItems.remove(foundImage.get(i));
                        }
                    }
                }

                // Clusters and stills are added before videos, and showLoadedItems re-sorts the
                // whole list afterwards.
                loadedItems.addAll(timelapseItems);
            }
            loadedItems.addAll(generalAndVideoArray);
        } else {
            loadedItems.addAll(deviceItems);
        }

        showLoadedItems(listView);
    }

    //groups images into timelapse clusters; returns the new clusters together with the remaining loose images
    private List<DeviceItem> processTimelapseImagesFromImageArray(Context context, List<DeviceItem>imagesArray, List<DeviceItem>deviceItems){
        List<List<DeviceItem>>clusteredImagesArray = new ArrayList<>();
        List<DeviceItem>currentTimelapseArray = new ArrayList<>();
        List<DeviceItem>processedLooseImagesArray = new ArrayList<>();

        DeviceItem currentTestImage;
        DeviceItem lastTestImage = null;

        long timeDifference = 0; //interval between the last two images of the current run
        long testTimelapseInterval = 0; //interval in-between contents

        for (int a = 0; a < imagesArray.size(); a++) {
            currentTestImage = imagesArray.get(a);

            // With one image in the run, the second image fixes the run's gap, and it joins
            // without a test.
            if (currentTimelapseArray.size() == 1) {
                //set the timeDifference
                timeDifference = currentTestImage.getCreatedTime() - lastTestImage.getCreatedTime();
            } else if (currentTimelapseArray.size() > 1) {
                //use the deviation of the interval to identify if current image is part of the run
                testTimelapseInterval = currentTestImage.getCreatedTime() - lastTestImage.getCreatedTime();

                if (Math.abs(testTimelapseInterval - timeDifference) <= MAX_INTERVAL_DEVIATION) { //allow up to MAX_INTERVAL_DEVIATION of deviation
                    // The gap follows the latest pair, so a slowly drifting interval stays one
                    // run.
                    timeDifference = testTimelapseInterval;
                } else {
                    // A run of 2 that breaks cannot become a cluster. Its older image goes loose,
                    // the remaining image becomes the reference, and a-- tests the current image
                    // again against that image alone.
                    if (currentTimelapseArray.size() < MIN_TIMELAPSE_SIZE) {
                        //drop the first image and test the current image again
                        processedLooseImagesArray.add(currentTimelapseArray.get(0));
                        currentTimelapseArray.remove(0);
                        lastTestImage = currentTimelapseArray.get(0);
                        a--;
                        timeDifference = 0;
                        continue;
                    }
                    clusteredImagesArray.add(new ArrayList<DeviceItem>(currentTimelapseArray));
                    currentTimelapseArray.clear();
                    timeDifference = 0;
                }
            }

            currentTimelapseArray.add(currentTestImage);
            lastTestImage = currentTestImage;
        }

        if (currentTimelapseArray.size() >= MIN_TIMELAPSE_SIZE) { //place in clustered image array only if it has at least MIN_TIMELAPSE_SIZE items
            clusteredImagesArray.add(new ArrayList<DeviceItem>(currentTimelapseArray));
        } else {
            processedLooseImagesArray.addAll(currentTimelapseArray);
        }

        long currentTimelapseClusterInterval;
        long tempTimeDifference;

        // Loose stills may continue the last item already loaded when that item is a cluster. Each
        // is compared with that cluster's last content, with the same margin of 1 around its
        // interval.
        if (deviceItems.size() > 0 && processedLooseImagesArray.size() > 0 && deviceItems.get(deviceItems.size() - 1).getIsTimelapseCluster()) {
            DeviceItem cluster = deviceItems.get(deviceItems.size() - 1);
            DeviceItem testCluster = cluster.getContents().get(cluster.getContents().size() - 1);

            currentTimelapseClusterInterval = cluster.getInterval();
            tempTimeDifference = 0;

            List<DeviceItem> foundImage = new ArrayList<>();

            for (DeviceItem item : processedLooseImagesArray) {
                tempTimeDifference = Math.abs(item.getCreatedTime() - testCluster.getCreatedTime());
                //allow a margin of 1 on either side of the cluster interval
                if (tempTimeDifference >= (currentTimelapseClusterInterval - 1) && tempTimeDifference <= (currentTimelapseClusterInterval + 1)) {
                    Log.i(TAG, "Loose image is part of previous cluster");
                    //add loose images to list of contents
                    cluster.addContent(item);
                    // After a still joins, the reference moves to the cluster's last content, so
                    // the next still is measured from there.
                    testCluster = cluster.getContents().get(cluster.getContents().size() - 1);
                    foundImage.add(item);
                }
            }

            if (foundImage.size() > 0) {
                for (int i = 0; i < foundImage.size(); i++) {
                    processedLooseImagesArray.remove(foundImage.get(i));
                }
            }
        }

        for (int i = 0; i < clusteredImagesArray.size(); i++) {
            // The run's last, oldest image supplies the new cluster's created time and its
            // timelapse group name.
            DeviceItem currentItem = clusteredImagesArray.get(i).get(clusteredImagesArray.get(i).size() - 1);
            DeviceItem prevItem = null;

            // With nothing loaded yet, every run becomes a new cluster item.
            if(deviceItems.size() == 0){

                DeviceItem newItem = new DeviceItem();
                newItem.setIsTimelapseCluster(true);
                for (DeviceItem j : clusteredImagesArray.get(i)) {
                    newItem.addContent(j);
                }

                newItem.setTimelapseClusterCreatedTime(currentItem.getCreatedTime());
                timeDifference = calculateIntervalFromTimelapseImages(newItem.getContents());
                newItem.setInterval(timeDifference);
                newItem.setGroupName(currentItem.getTimelapseGroupName());

                processedLooseImagesArray.add(newItem);
            } else {
                // The scan goes back from the newest loaded entry to the most recent cluster. If
                // it reaches index 0 without finding one, the run becomes a new cluster.
                for (int j = deviceItems.size() - 1; j >= 0; j--) {
                    if (!deviceItems.get(j).getIsTimelapseCluster()) {
                        //do on last item
                        if (j == 0) {
                            Log.i(TAG, "No previous cluster, creating new cluster");
                            DeviceItem newItem = new DeviceItem();
                            newItem.setIsTimelapseCluster(true);
                            for (DeviceItem k : clusteredImagesArray.get(i)) {
                                newItem.addContent(k);
                            }
                            newItem.setTimelapseClusterCreatedTime(currentItem.getCreatedTime());
                            timeDifference = calculateIntervalFromTimelapseImages(newItem.getContents());
                            newItem.setInterval(timeDifference);
                            newItem.setGroupName(currentItem.getTimelapseGroupName());

                            processedLooseImagesArray.add(newItem);
                        }
                        continue;
                    } else { //last cluster is found

                        Log.i(TAG, "Existing previous cluster");
                        testTimelapseInterval = calculateIntervalFromTimelapseImages(clusteredImagesArray.get(i));
                        DeviceItem testCluster = deviceItems.get(j);
                        prevItem = testCluster.getContents().get(testCluster.getContents().size() - 1);
                        timeDifference = Math.abs(clusteredImagesArray.get(i).get(0).getCreatedTime() - prevItem.getCreatedTime());

                        Log.i(TAG, "Existing cluster interval : " + testCluster.getInterval());
                        Log.i(TAG, "currentTimelapseClusterInterval : " + testTimelapseInterval);
                        Log.i(TAG, "Time difference : " + timeDifference);

                        // A run extends the found cluster only if both intervals are exactly equal
                        // and the gap from the run's first image to the cluster's last image is
                        // within 1000 of that interval. Otherwise a separate cluster is created.
                        if (testCluster.getInterval() == testTimelapseInterval && (timeDifference <= (testTimelapseInterval + 1000)) && (timeDifference >= (testTimelapseInterval - 1000))) {
                            Log.i(TAG, "Part of previous cluster");
                            for (DeviceItem k : clusteredImagesArray.get(i)) {
                                testCluster.addContent(k);
                            }
                            // After new contents are added, the cluster's created time is taken
                            // from its last content.
                            testCluster.setTimelapseClusterCreatedTime(testCluster.getContents().get(testCluster.getContents().size() - 1).getCreatedTime());
                            testCluster.setGroupName(currentItem.getTimelapseGroupName());
                            break;
                        } else {
                            Log.i(TAG, "Not part of previous cluster, creating new cluster");
                            //new cluster
                            DeviceItem newItem = new DeviceItem();
                            newItem.setIsTimelapseCluster(true);
                            for (DeviceItem l : clusteredImagesArray.get(i)) {
                                newItem.addContent(l);
                            }
                            newItem.setInterval(calculateIntervalFromTimelapseImages(newItem.getContents()));
                            newItem.setTimelapseClusterCreatedTime(currentItem.getCreatedTime());
                            newItem.setGroupName(currentItem.getTimelapseGroupName());
                            processedLooseImagesArray.add(newItem);
                            break;
                        }
                    }
                }
            }
        }

        // The result holds loose stills and new clusters together, sorted in DeviceItem order.
        Collections.sort(processedLooseImagesArray);
        return processedLooseImagesArray;
    }

    /**
     * Builds the absolute gaps between neighbouring images and returns the most frequent gap.
     * Images at 0, 5000, 10000 and 14999 give gaps of 5000, 5000 and 4999, so the interval is
     * 5000.
     */
    private long calculateIntervalFromTimelapseImages (List<DeviceItem>imagesArray){

        List<Long> listOfDifferences = new ArrayList<>();

        long timeDifference;

        for (int a = 1; a < imagesArray.size(); a++) {

            DeviceItem currentItem = imagesArray.get(a);
            DeviceItem prevItem = imagesArray.get(a - 1);

            timeDifference = Math.abs(currentItem.getCreatedTime() - prevItem.getCreatedTime());

            listOfDifferences.add(timeDifference);
        }

        return mode(listOfDifferences);
    }

    /**
     * Counts each value against every other value, O(n²) steps. On a tie, the value whose count is
     * reached first wins, and an empty list returns 0.
     */
    private long mode(List<Long> a) {
        long value = 0;
        long count = 0;

        for (int i = 0; i < a.size(); i++) {
            int tempCount = 0;
            for (int j = 0; j < a.size(); j++) {
                if (a.get(j).longValue() == a.get(i).longValue()) tempCount++;
            }
            if (tempCount > count) {
                count = tempCount;
                value = a.get(i);
            }
        }
        Log.i(TAG, "Interval for this timelapse : " + value);
        return value;
    }

    public Boolean getDidReturnContentList() {
        return didReturnContentList;
    }

    /**
     * Looks up the shown item at the index and checks membership with contains, so an index
     * outside the shown list throws.
     */
    public boolean isSelected(int index) {
        return selectedItems.contains(deviceItems.get(index));
    }

    public void toggleSelection(int index) {
        DeviceItem item = deviceItems.get(index);
        if (selectedItems.contains(item))
            selectedItems.remove(item);
        else
            selectedItems.add(item);
    }

    public List<DeviceItem> getSelectedItems() {
        return selectedItems;
    }

    public void deselectAllItems() {
        selectedItems.clear();
    }

    /**
     * Clears and refreshes on the calling thread, so the context must be the highlight import
     * activity whose list view has a BaseAdapter. The volume scan then runs on the AsyncTask
     * thread pool.
     */
    public static void loadUsbDeviceVideoItems(final Context context, final DeviceStore deviceStore) {

        // The list shows only this volume's files, not items left from an earlier listing.
        deviceStore.deviceItems.clear();
        ((BaseAdapter) ContextUtil.toImportHighLightActivity(context).getViewImportVideoList().getAdapter()).notifyDataSetChanged();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deviceStore.loadAllUsbDeviceVideoItems(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void loadAllUsbDeviceVideoItems(Context context) {
        // The shown list itself is passed in, so StorageManagerUtil fills deviceItems directly
        // rather than going through loadedItems.
        StorageManagerUtil.loadAllUsbDeviceVideoItems(
                context,
                this.deviceItems,
                currentDevice.getFriendlyName()
        );
    }

    /**
     * Tries getStorageInformation up to 20 times, 50 ms apart, while the reply is an error. It
     * returns the first storage's "storageID", or null after 20 errors or on any exception.
     */
    private String getFirstStorageId(SimpleRemoteApi simpleRemoteApi) {
        // get storage list from action camera via API
        try {
            JSONObject replyJson = simpleRemoteApi.getStorageInformation();
            int trial = 1;
            while (SimpleRemoteApi.isErrorReply(replyJson) && trial < 20) {
                Thread.sleep(50);
                replyJson = simpleRemoteApi.getStorageInformation();
                trial++;
            }
            if (SimpleRemoteApi.isErrorReply(replyJson)) {
                return null;
            }
            JSONArray storageList = replyJson.getJSONArray("result").getJSONArray(0);
            JSONObject storageObj = storageList.getJSONObject(0);
            return storageObj.getString("storageID");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
