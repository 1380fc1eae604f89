package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * The ordinal order is presumably what crosses to native code, so reordering or inserting entries
 * would shift every later value.
 */
public enum EffectID {
	E_MVVE_NO_EFFECT,		///< no effects
	E_MVVE_FADE_EFFECT,		///< fade in/out
	E_MVVE_GRAPHIC_OVERLAY_EFFECT,	///< image overlay animation
	E_MVVE_CROP_EFFECT,				///< cut portion of image/video
	E_MVVE_TEXT_OVERLAY_EFFECT,		///< text overlay
	E_MVVE_SURFACE_FLIP_EFFECT,		///< image 2D/3D flip animation
	E_MVVE_CUBE_EFFECT,				///< cube rotation animation
	E_MVVE_STRIPS_EFFECT,			///< multiblock effects used by video strips
	E_MVVE_BLUR_EFFECT,				///< blurring effect
	E_MVVE_MULTILAYER_EFFECT,		///< multiple effect (graphic & text overlay) that combine to create one effect
	E_MVVE_SLIDE_EFFECT,			///< translation motion animation
	E_MVVE_PAGE_CURL_EFFECT,        ///< Page curl animation
	E_MVVE_COLOR_FILTER_EFFECT,		///< color filter effect
	E_MVVE_MIRROR_EFFECT,           ///< mirror effect
	E_MVVE_TILT_SHIFT_EFFECT,       ///< tilt shift effect
	/**
	 * This is a count sentinel, not a real effect.
	 */
	E_MVVE_MAX_EFFECTS,				///< max no of effects
}
