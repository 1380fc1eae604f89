/*
 * Base state type for the highlight import screen; adds nothing to SamcActivityState.
 */
package com.dranoto.samc.importhighlight.activity.state;

import com.dranoto.samc.activity.state.SamcActivityState;

public class ImportHighlightActivityState extends SamcActivityState{

}
