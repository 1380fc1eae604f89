package com.dranoto.dsg.mmas.api.advancevideomixer;

import java.util.List;

public interface OnCanAddStateChangedListener {
    /**
     * @param canAdd the players that may be added to the output now
     */
    void onCanAddStateChanged(List<VmMediaPlayer> canAdd);
}
