/*
 * Empty state type for the import-video screen; it adds nothing to SamcActivityState.
 */
package com.dranoto.samc.importvideo.activity.state;

import com.dranoto.samc.activity.state.SamcActivityState;

public class ImportVideoActivityState extends SamcActivityState {

}
