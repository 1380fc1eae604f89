/*
 * GPS movie screen that runs the shared engine in its EDITOR strategy and holds its state as an
 * ActivityStateConstant.GpsMovieState value, starting at EMPTY. onCreate sets the layout, switches
 * the engine strategy, then passes the state enum class to onCreatePost. getCurrentState and
 * setCurrentState expose the held value.
 */
package com.dranoto.samc.gps.activity;

import android.os.Bundle;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.engine.SamcEngineStrategy;

public class GpsMovieActivity extends SamcActivity{
    private ActivityStateConstant.GpsMovieState gpsMovieState=ActivityStateConstant.GpsMovieState.EMPTY;
    public GpsMovieActivity() {

    }

    @Override
    public SamcActivityState getCurrentState(){
        //接口实现
        return gpsMovieState.getInstance();
    }

    @Override
    public void setCurrentState(Object obj) {
        // The cast throws ClassCastException for any object that is not a GpsMovieState.
        gpsMovieState=(ActivityStateConstant.GpsMovieState)obj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_movie);
        // The engine strategy is switched before onCreatePost runs.
        getSamcApplication().getSamcEngine().setSamcEngineStrategy(SamcEngineStrategy.Mode.EDITOR);
        onCreatePost(savedInstanceState,ActivityStateConstant.GpsMovieState.class);
    }
}
