package com.dranoto.samc.setting.activity;

/**
 * Web pages the app links to; each constant carries its URL.
 */
public enum SettingsConstants {

    /**
     * Each constant's URL is set here and cannot change while the app runs.
     */
    ActionCamOfficialSite("https://www.example.com/actioncam/"),
    ActionCamChannel("https://www.example.com/actioncam/channel/"),
    ;

    private final String url;

    SettingsConstants(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
