/*
 * Shared string keys that any class implementing SamcConstants can use without qualification.
 */
package com.dranoto.samc;

public interface KeyConstants {
    String KEY_ACTIVITY_CURRENT_STATE = "key.activity.current.state";
    String KEY_PROJECT_VIEW_CURRENT_ITEM = "key.project.view.current.item";
    String KEY_TIMELAPSE_FOLDER = "key.timelapse.folder";
}
