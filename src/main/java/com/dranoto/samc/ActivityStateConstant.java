/*
 * Binds each screen's named states to state objects, with one enum per screen, and also declares a
 * block of int request codes. Each enum except GpsMovieState builds a state object for every
 * constant. Its constructor then calls setStateEnum(this) on that object, so the object and the
 * constant refer to each other. Enum constants are created once per class loader, so every caller
 * of getInstance in the process gets the same objects, and any fields those objects keep act as
 * global state. Most enums let setInstance swap the object later; the single-state import and
 * project-list enums offer only getInstance.
 */
package com.dranoto.samc;

import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.editor.activity.state.EditorActivityDefaultState;
import com.dranoto.samc.editor.activity.state.EditorActivityEmptyState;
import com.dranoto.samc.editor.activity.state.EditorActivityPlayPauseState;
import com.dranoto.samc.editor.activity.state.EditorActivityState;
import com.dranoto.samc.editor.activity.state.EditorActivityVideoSelectedState;
import com.dranoto.samc.export.activity.state.ExportActivityExportingState;
import com.dranoto.samc.export.activity.state.ExportActivityState;
import com.dranoto.samc.importhighlight.activity.state.ImportHighlightActivityState;
import com.dranoto.samc.importhighlight.activity.state.ImportHighlightDefaultActivityState;
import com.dranoto.samc.importvideo.activity.state.ImportVideoActivityState;
import com.dranoto.samc.importvideo.activity.state.ImportVideoDefaultActivityState;
import com.dranoto.samc.launch.activity.state.LaunchActivityInitState;
import com.dranoto.samc.launch.activity.state.LaunchActivityMenuState;
import com.dranoto.samc.launch.activity.state.LaunchActivityState;
import com.dranoto.samc.music.activity.state.MusicActivityEmptyState;
import com.dranoto.samc.music.activity.state.MusicActivitySelectedState;
import com.dranoto.samc.music.activity.state.MusicActivityState;
import com.dranoto.samc.projectlist.activity.state.ProjectListActivityDefaltState;
import com.dranoto.samc.projectlist.activity.state.ProjectListActivityState;
import com.dranoto.samc.splitandtrim.activity.state.SplitAndTrimActivityDefaltState;
import com.dranoto.samc.splitandtrim.activity.state.SplitAndTrimActivityEmptyState;
import com.dranoto.samc.splitandtrim.activity.state.SplitAndTrimActivityPlayPreviewState;
import com.dranoto.samc.splitandtrim.activity.state.SplitAndTrimActivityState;
import com.dranoto.samc.timelapse.activity.state.TimelapseActivityDefaultState;
import com.dranoto.samc.timelapse.activity.state.TimelapseActivityPlayPauseState;
import com.dranoto.samc.timelapse.activity.state.TimelapseActivityState;
import com.dranoto.samc.timeremap.activity.state.TimeRemapActivityDefaltState;
import com.dranoto.samc.timeremap.activity.state.TimeRemapActivityEmptyState;
import com.dranoto.samc.timeremap.activity.state.TimeRemapActivityPlayPreviewState;
import com.dranoto.samc.timeremap.activity.state.TimeRemapActivityState;
import com.dranoto.samc.tlg.activity.state.TimelapseGalleryActivityDefaultState;
import com.dranoto.samc.tlg.activity.state.TimelapseGalleryActivityState;

public interface ActivityStateConstant {

	/**
	 * The launcher has two states, INIT and MENU, each bound to its own state object when the enum
	 * class initialises.
	 */
	enum LauncherState {
		INIT(new LaunchActivityInitState()),
		MENU(new LaunchActivityMenuState());
		private LaunchActivityState instance;
		/**
		 * Runs once per constant during enum initialisation and hands the constant to its state
		 * object through setStateEnum.
		 */
		private LauncherState(LaunchActivityState instance){
			this.instance = instance;
			instance.setStateEnum(this);
		}

		public LaunchActivityState getInstance(){
			return instance;
		}

		/**
		 * Only changes what getInstance returns; setStateEnum is not called on the replacement
		 * object.
		 */
		public void setInstance(LaunchActivityState instance) {
			this.instance = instance;
		}
	}

	/**
	 * Five editor states. VIDEO_SELECTED_TIME_REMAP is served by the base EditorActivityState
	 * itself rather than by a subclass.
	 */
	enum EditorState {
		EMPTY(new EditorActivityEmptyState()),
		DEFAULT(new EditorActivityDefaultState()),
		PLAY_PREVIEW(new EditorActivityPlayPauseState()),
		VIDEO_SELECTED(new EditorActivityVideoSelectedState()),
		VIDEO_SELECTED_TIME_REMAP(new EditorActivityState()),
		;
		private EditorActivityState instance;
		private EditorState(EditorActivityState instance){
			this.instance = instance;
			instance.setStateEnum(this);
		}

		public EditorActivityState getInstance(){
			return instance;
		}

		public void setInstance(EditorActivityState instance) {
			this.instance = instance;
		}
	}

	/**
	 * Two music states: EMPTY before a track is chosen and MUSIC_SELECTED after.
	 */
	enum MusicState{
		EMPTY(new MusicActivityEmptyState()),
		MUSIC_SELECTED(new MusicActivitySelectedState());
		private MusicActivityState instance;
		private MusicState(MusicActivityState instance){
			this.instance = instance;
			instance.setStateEnum(this);
		}

		public MusicActivityState getInstance(){
			return instance;
		}

		public void setInstance(MusicActivityState instance) {
			this.instance = instance;
		}
	}

	/**
	 * Carries no state objects: getInstance returns null for both constants, so callers must
	 * handle null here.
	 */
	enum GpsMovieState{
		EMPTY,
		VIDEO_SELECTED,
		;

		public SamcActivityState getInstance(){
			return null;
		}

	}

	
	/**
	 * Distinct, consecutive codes from 10001 to 10013, so a handler can switch on a single int to
	 * tell the flows apart.
	 */
	int REQUEST_CODE_LAUNCH_GPS_MOVIE = 10001;
	int REQUEST_CODE_LAUNCH_EDITOR = 10002;
	int REQUEST_CODE_PICK_FROM_ALBUM = 10003;
	int REQUEST_CODE_PICK_FROM_MUSIC = 10004;
	int REQUEST_CODE_SPLITANDTRIM_FROM_EDITOR = 10005;
	int REQUEST_CODE_TIMEREMAP_FROM_EDITOR = 10006;
	int REQUEST_CODE_EXPORT = 10007;
	int REQUEST_CODE_IMPORT_VIEW = 10008;
	int REQUEST_CODE_HELP = 10009;
	int REQUEST_CODE_LAUNCH_TIMELAPSE = 10010;
	int REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY = 10011;
	int REQUEST_CODE_LAUNCH_PROJECT = 10012;
	int REQUEST_CODE_PICK_FROM_ALBUM_NEW = 10013;

	/**
	 * The three time-remap states follow the same pattern as the editor: empty, default and
	 * playing preview.
	 */
	public enum TimeRemapState {
		EMPTY(new TimeRemapActivityEmptyState()),
		DEFAULT(new TimeRemapActivityDefaltState()),
		PLAY_PREVIEW(new TimeRemapActivityPlayPreviewState())
		;

		private TimeRemapActivityState instance;

		private TimeRemapState(TimeRemapActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}

		public TimeRemapActivityState getInstance() {
			return instance;
		}

		public void setInstance(TimeRemapActivityState instance) {
			this.instance = instance;
		}

	}
	
	/**
	 * Same three-state shape as TimeRemapState, with its own state object types.
	 */
	public enum SplitAndTrimState{
		EMPTY(new SplitAndTrimActivityEmptyState()),
		DEFAULT(new SplitAndTrimActivityDefaltState()),
		PLAY_PREVIEW(new SplitAndTrimActivityPlayPreviewState())
		;
		
		private SplitAndTrimActivityState instance;
		
		private SplitAndTrimState(SplitAndTrimActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}
		
		public SplitAndTrimActivityState getInstance() {
			return instance;
		}

		public void setInstance(SplitAndTrimActivityState instance) {
			this.instance = instance;
		}
		
	}
	
	/**
	 * EMPTY is served by the base ExportActivityState and EXPORT by its exporting subclass.
	 */
	public  enum ExportState{
		EMPTY(new ExportActivityState()),
		EXPORT(new ExportActivityExportingState()),
		;
		
		private ExportActivityState instance;
		
		private ExportState(ExportActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}
		
		public ExportActivityState getInstance() {
			return instance;
		}
		
		public void setInstance(ExportActivityState instance) {
			this.instance = instance;
		}
	}
	
	/**
	 * Like ImportHighlightState and ProjectListState, it has one constant and no setInstance, so
	 * the object bound at class initialisation stays fixed.
	 */
	public  enum ImportVideoState{
		DEFAULT(new ImportVideoDefaultActivityState()),
		;
		
		private ImportVideoActivityState instance;
		
		private ImportVideoState(ImportVideoActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}
		
		public ImportVideoActivityState getInstance() {
			return instance;
		}
	}
	
	public  enum ImportHighlightState{
		DEFAULT(new ImportHighlightDefaultActivityState()),
		;
		
		private ImportHighlightActivityState instance;
		
		private ImportHighlightState(ImportHighlightActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}

        public ImportHighlightActivityState getInstance() {
			return instance;
		}
	}
	
	public enum ProjectListState{
		DEFAULT(new ProjectListActivityDefaltState()),
		;

		private ProjectListActivityState instance;
		
		private ProjectListState(ProjectListActivityState instance) {
			this.instance = instance;
			instance.setStateEnum(this);
		}
		
		public ProjectListActivityState getInstance() {
			return instance;
		}
	}
  
    /**
     * Two timelapse states, DEFAULT and PLAY_PREVIEW, which can be replaced through setInstance.
     */
    public enum TimelapseState{
        DEFAULT(new TimelapseActivityDefaultState()),
        PLAY_PREVIEW(new TimelapseActivityPlayPauseState()),
        ;

        private TimelapseActivityState instance;

        private TimelapseState(TimelapseActivityState instance) {
            this.instance = instance;
            instance.setStateEnum(this);
        }

        public TimelapseActivityState getInstance() {
            return instance;
        }

        public void setInstance(TimelapseActivityState instance) {
            this.instance = instance;
        }
    }

    /**
     * The gallery has one state but, unlike the other single-state enums, still exposes
     * setInstance.
     */
    public enum TimelapseGalleryState{
        DEFAULT(new TimelapseGalleryActivityDefaultState()),
        ;

        private TimelapseGalleryActivityState instance;

        private TimelapseGalleryState(TimelapseGalleryActivityState instance) {
            this.instance = instance;
            instance.setStateEnum(this);
        }

        public TimelapseGalleryActivityState getInstance() {
            return instance;
        }

        public void setInstance(TimelapseGalleryActivityState instance) {
            this.instance = instance;
        }
    }
}
