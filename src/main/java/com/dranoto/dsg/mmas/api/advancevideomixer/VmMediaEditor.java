/*
 * Lays out up to four video frames in a logical 1.6 by 0.9 preview and animates each frame's
 * rectangle when frames join or leave the output. onAddToOutputListChanged gives each frame a tile
 * based on its list position and the list size. It then starts an ObjectAnimator that drives a
 * fresh Values object from the frame's previous rectangle, or from an entry edge, to that tile.
 * onRemoveFromOutput collapses a leaving frame's rectangle to an edge and then lays out the rest
 * again. The map from frame to Values is the shared state: animators write into the mapped Values,
 * and drawFrames reads them on every draw and turns them into MVP and texture matrices through
 * Values.setMatrix.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.RectF;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 *  manage  the vm effects impl as { animation, opengl,...}
 *
 */


public class VmMediaEditor {
    private final static String TAG = VmMediaEditor.class.getName();

    /**
     * Duration in milliseconds given to every layout and removal animator in this class.
     */
    private static int ANIMTION_TIME = 300; //ms
    /**
     * Width and height of the logical preview space; setMatrix divides by them to reach normalized
     * device coordinates, where the full preview spans -1..1 on both axes.
     */
    private static float PREVIEW_WIDTH = 1.6f;
    private static float PREVIEW_HEIGHT = 0.9f;

    //keep the target values that to render on the preview window
    Map<VmFrame, Values> mapEffectsTarget = new HashMap<VmFrame, Values>();

    /**
     * the class to hold the draw values
     */
    static public class Values {

        //the target values
        public RectF rectF = new RectF(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);

        /**
         * The four setters are the property targets that ObjectAnimator finds by reflection for
         * the names "left", "top", "right" and "bottom", so renaming them breaks every animation
         * here.
         */
        public void setLeft(float left) {
            this.rectF.left = left;
        }

        public void setTop(float top) {
            this.rectF.top = top;
        }

        public void setRight(float right) {
            this.rectF.right = right;
        }

        public void setBottom(float bottom) {
            this.rectF.bottom = bottom;
        }

        //calculate the mvp and texture matrix for render
        public void setMatrix(float[] mvpMatrix, float[] texMatrix, TextureInfo textureInfo) {
            // Both matrices are reset first, so the result depends only on the current rectangle
            // and texture, not on what the renderer passed in.
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.setIdentityM(texMatrix, 0);
            //move and scale the vertices into the rect
            float x = -(PREVIEW_WIDTH / 2 - rectF.centerX()) / PREVIEW_WIDTH * 2;
            // Moves the unit quad's center to the rectangle's center in device coordinates; e.g.
            // the left half (0,0,0.8,0.9) has centerX 0.4, so x = -(0.8-0.4)/1.6*2 = -0.5, and
            // with scal_x 0.5 the quad spans -1..0. Y grows upward, so top holds the lower edge
            // and bottom the upper one.
            float y = -(PREVIEW_HEIGHT / 2 - rectF.centerY()) / PREVIEW_HEIGHT * 2;
            float scal_x = rectF.width() / PREVIEW_WIDTH;
            float scal_y = rectF.height() / PREVIEW_HEIGHT;
            Matrix.translateM(mvpMatrix, 0, x, y, 0);
            Matrix.scaleM(mvpMatrix, 0, scal_x, scal_y, 1);

            //calculate the texture coord map to the current view
            float current_ratio = rectF.width() / rectF.height();
            // Chooses which axis to crop so the source fills the rectangle without stretching,
            // with the comparisons reversed for 90 or 270 degree rotation. Example with rotation
            // 0: full preview ratio 1.6/0.9 ≈ 1.78 against a source ratio of 1.33 takes the else
            // branch, so tex_scale_y = 1.33/1.78 = 0.75.
            float src_ratio = textureInfo.getAspecRatio();
            float tex_scale_x = 1.0f, tex_scale_y = 1.0f;
            if (textureInfo.rotation == 90 || textureInfo.rotation == 270) {
                if (current_ratio >= src_ratio) {
                    tex_scale_x = src_ratio / current_ratio;
                } else {
                    tex_scale_y = current_ratio / src_ratio;
                }
            } else {
                if (current_ratio <= src_ratio) {
                    tex_scale_x = current_ratio / src_ratio;
                } else {
                    tex_scale_y = src_ratio / current_ratio;
                }
            }
            // Scaling and then translating by (1/s-1)/2 maps a coordinate t to s*t+(1-s)/2, which
            // centers the crop; with s = 0.75 the visible range becomes 0.125..0.875.
            Matrix.scaleM(texMatrix, 0, tex_scale_x, tex_scale_y, 1.0f);
            Matrix.translateM(texMatrix, 0, (1.0f / tex_scale_x - 1.0f) * 0.5f, (1.0f / tex_scale_y - 1.0f) * 0.5f, 0);

            //flip the texture
            if (textureInfo.rotation == 0 || textureInfo.rotation == 180) {
                // Negating the Y scale (element 5) and replacing the Y offset (element 13) with 1
                // minus itself turns each mapped value v into 1 - v, so 0.125..0.875 now runs
                // 0.875..0.125: a vertical flip applied only to 0 and 180 degree textures.
                texMatrix[5] = -texMatrix[5];
                texMatrix[13] = 1 - texMatrix[13];
            }
        }
    }

    /**
     * Holds every animator started by this class, guarded by its own monitor, so
     * cancleCurrentAnimation can stop them together.
     */
    List<Animator> addedAnimators = new ArrayList<Animator>();

    /**
     * calculate the mediaplayers target positon
     * current support AB mode when media is 2
     * ABC mode when media is 3
     * ABCD mode when media is 4
     *
     * @param mediaPlayers
     */
    public void onAddToOutputListChanged(List<VmFrame> mediaPlayers, boolean cancelCurrent) {
        //cancel all add animator
        if (cancelCurrent)
            cancleCurrentAnimation();
        // Tiles depend on list size and index: two frames split left and right; with three, index
        // 1 takes the full right half and indexes 0 and 2 take the upper and lower left quarters;
        // four fill the quarters. For any other size the target stays the default full preview.
        for (int i = 0; i < mediaPlayers.size(); ++i) {

            //calculate the mediaPlayers[i] target position and size
            Values target = new Values();
            switch (mediaPlayers.size()) {
                case 2: //left, right half mode
                    switch (i) {
                        case 0: //0 at left
                            target.rectF.left = 0.0f;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH / 2;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1: //1 at right
                            target.rectF.left = PREVIEW_WIDTH / 2;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                    }
                    break;
                case 3:
                    switch (i) {
                        case 0: //0 at left
                            target.rectF.left = 0.0f;
                            target.rectF.top = PREVIEW_HEIGHT / 2;
                            target.rectF.right = PREVIEW_WIDTH / 2;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1: //1 at right
                            target.rectF.left = PREVIEW_WIDTH / 2;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2: //2 at 1/4
                            target.rectF.left = 0;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH / 2;
                            target.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                    }
                    break;
                case 4: //four video mode
                    switch (i) {
                        case 0: //0 at LT
                            target.rectF.left = 0.0f;
                            target.rectF.top = PREVIEW_HEIGHT / 2;
                            target.rectF.right = PREVIEW_WIDTH / 2;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1: //1 at RT
                            target.rectF.left = PREVIEW_WIDTH / 2;
                            target.rectF.top = PREVIEW_HEIGHT / 2;
                            target.rectF.right = PREVIEW_WIDTH;
                            target.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2: //2 at LB
                            target.rectF.left = 0;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH / 2;
                            target.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                        case 3: // 3 at RB
                            target.rectF.left = PREVIEW_WIDTH / 2;
                            target.rectF.top = 0;
                            target.rectF.right = PREVIEW_WIDTH;
                            target.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                    }
                    break;
            }
            //get the animation from start value to the target

            //start value
            VmFrame mediaPlayer = mediaPlayers.get(i);
            // Starting from the mapped Values makes a frame already shown move from wherever its
            // rectangle is now, including a spot left midway by a cancelled animator. New frames
            // enter from a zero-size strip: the right edge for two, the lower edge of the left
            // half for three, the lower edge of the right half for four. Other sizes start at the
            // full preview and so do not move.
            Values aniStart = mapEffectsTarget.get(mediaPlayer);
            if (aniStart == null) {
                //first add, create a start position
                aniStart = new Values();
                switch (mediaPlayers.size()) {
                    case 2: //left, right half mode
                        aniStart.rectF.left = PREVIEW_WIDTH;
                        aniStart.rectF.top = 0;
                        aniStart.rectF.right = PREVIEW_WIDTH;
                        aniStart.rectF.bottom = PREVIEW_HEIGHT;
                        break;
                    case 3:
                        aniStart.rectF.left = 0.0f;
                        aniStart.rectF.top = 0;
                        aniStart.rectF.right = PREVIEW_WIDTH / 2;
                        aniStart.rectF.bottom = 0;
                        break;
                    case 4: //four video mode
                        aniStart.rectF.left = PREVIEW_WIDTH / 2;
                        aniStart.rectF.top = 0;
                        aniStart.rectF.right = PREVIEW_WIDTH;
                        aniStart.rectF.bottom = 0;
                        break;
                }

            }
            //animation
            PropertyValuesHolder x1 = PropertyValuesHolder.ofFloat("left", aniStart.rectF.left, target.rectF.left),
                    y1 = PropertyValuesHolder.ofFloat("top", aniStart.rectF.top, target.rectF.top),
                    x2 = PropertyValuesHolder.ofFloat("right", aniStart.rectF.right, target.rectF.right),
                    y2 = PropertyValuesHolder.ofFloat("bottom", aniStart.rectF.bottom, target.rectF.bottom);

            // A new Values is animated rather than the old one, and it replaces the old map entry,
            // so from now on drawFrames follows only this animator.
            Values animatorTarget = new Values();
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(animatorTarget, x1, y1, x2, y2);
            synchronized (addedAnimators) {
                addedAnimators.add(animator);
            }
            animator.setDuration(ANIMTION_TIME);
            animator.start();

            mapEffectsTarget.put(mediaPlayer, animatorTarget);
        }
    }

    /**
     * cancel the current animation, make the target rectF to the current value
     */
    private void cancleCurrentAnimation() {
        //cancel all add animator
        synchronized (addedAnimators) {
            // Only running animators are cancelled, but the whole list is cleared. Cancelling a
            // removal animator fires its onAnimationCancel, which finishes that frame's removal at
            // once.
            for (Animator animator : addedAnimators)
                if (animator.isRunning())
                    animator.cancel();
            addedAnimators.clear();
        }
    }

    /**
     * start the media remove animation, move the mediaPlayer to an edge of the preview
     *
     * @param mediaPlayer         the current media player
     * @param existingMediaPlayer exited media list
     */
    public void onRemoveFromOutput(final int index, final VmFrame mediaPlayer, final List<VmFrame> existingMediaPlayer, final AdvanceVideoMixer videoMixer, boolean cancelCurrent) {
        //cancel all add animator
        if (cancelCurrent)
            cancleCurrentAnimation();

        // index is the leaving frame's position in the old layout, and existingMediaPlayer holds
        // the frames that stay, so its size is the new count. The end rectangle starts as the full
        // preview and stays so for any size or index not matched below.
        Values target = mapEffectsTarget.get(mediaPlayer);
        Values end = new Values();
        if (target != null) {
            //remove the corner
            switch (existingMediaPlayer.size()) {
                // With no frames left the frame is removed at once. Clearing target skips the
                // animation and leads to a layout pass over the empty list, which does nothing.
                case 0:
                    //original mode, the last click do not have remove animator
                    onRemove(mediaPlayer, videoMixer, existingMediaPlayer);
                    target = null;
                    break;
                case 3:
                    // Going from four to three, the leaving tile shrinks to a zero-height strip on
                    // the upper or lower edge of its own column.
                    switch (index) {
                        case 0: //0 at left
                            // Moves the frame at position 1 to the front before the layout is
                            // recomputed, so the survivors take the three-frame slots in that
                            // order; for index 1 the frame at position 2 moves to position 1
                            // instead.
                            existingMediaPlayer.add(0, existingMediaPlayer.remove(1));
                            end.rectF.left = 0.0f;
                            end.rectF.top = PREVIEW_HEIGHT;
                            end.rectF.right = PREVIEW_WIDTH / 2;
                            end.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1: //1 at right
                            existingMediaPlayer.add(1, existingMediaPlayer.remove(2));
                            end.rectF.left = PREVIEW_WIDTH / 2;
                            end.rectF.top = PREVIEW_HEIGHT;
                            end.rectF.right = PREVIEW_WIDTH;
                            end.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2: //2 at left bottom
                            end.rectF.left = 0.0f;
                            end.rectF.top = 0;
                            end.rectF.right = PREVIEW_WIDTH / 2;
                            end.rectF.bottom = 0;
                            break;
                        case 3: //3 at right bottom
                            end.rectF.left = PREVIEW_WIDTH / 2;
                            end.rectF.top = 0;
                            end.rectF.right = PREVIEW_WIDTH;
                            end.rectF.bottom = 0;
                            break;
                    }
                    break;
                case 2:
                    switch (index) {
                        case 0: //0 at LT
                            // Going from three to two, the first remaining frame moves to the end
                            // before the new layout. Index 1 (the full right half) collapses
                            // upward and index 2 (the lower-left quarter) collapses downward.
                            existingMediaPlayer.add(existingMediaPlayer.remove(0));
                            end.rectF.left = 0.0f;
                            end.rectF.top = PREVIEW_HEIGHT;
                            end.rectF.right = PREVIEW_WIDTH / 2;
                            end.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1: //1 at RT
                            end.rectF.left = PREVIEW_WIDTH / 2;
                            end.rectF.top = PREVIEW_HEIGHT;
                            end.rectF.right = PREVIEW_WIDTH;
                            end.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2: //2 at LB
                            end.rectF.left = 0.0f;
                            end.rectF.top = 0;
                            end.rectF.right = PREVIEW_WIDTH / 2;
                            end.rectF.bottom = 0;
                            break;
                    }
                    break;
                // Going from two to one, the leaving half shrinks to a zero-width strip at the
                // left or right edge.
                case 1:
                    if (index == 0) {
                        end.rectF.left = 0.0f;
                        end.rectF.top = 0;
                        end.rectF.right = 0.0f;
                        end.rectF.bottom = PREVIEW_HEIGHT;
                    } else if (index == 1) {
                        end.rectF.left = PREVIEW_WIDTH;
                        end.rectF.top = 0;
                        end.rectF.right = PREVIEW_WIDTH;
                        end.rectF.bottom = PREVIEW_HEIGHT;
                    }
                    break;
            }
        }
        // The animator drives the Values already in the map, so drawFrames keeps drawing the
        // leaving frame while it shrinks.
        if (target != null) {
            //move the current media to corner , and remove from the added media list
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                    PropertyValuesHolder.ofFloat("left", target.rectF.left, end.rectF.left),
                    PropertyValuesHolder.ofFloat("top", target.rectF.top, end.rectF.top),
                    PropertyValuesHolder.ofFloat("right", target.rectF.right, end.rectF.right),
                    PropertyValuesHolder.ofFloat("bottom", target.rectF.bottom, end.rectF.bottom)
            );
            // Registered so that a later cancelling call stops it, which also completes the
            // removal through onAnimationCancel.
            synchronized (addedAnimators) {
                addedAnimators.add(animator);
            }
            animator.setDuration(ANIMTION_TIME);

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both ending and cancelling complete the removal, so the frame leaves the map
                    // and the list whenever its animator stops.
                    onRemove(mediaPlayer, videoMixer, existingMediaPlayer);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onRemove(mediaPlayer, videoMixer, existingMediaPlayer);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The layout is recomputed after start without cancelling; cancelling here would stop
            // this new animator at once. The frame is added back only after that pass, so it is
            // not counted as a tile.
            animator.start();
            //re-calculate the MediaPlayers animation
            onAddToOutputListChanged(existingMediaPlayer, false);
            //keep the removed media at the end of the list until its remove animation ends
            existingMediaPlayer.add(mediaPlayer);
        } else {
            //re-calculate the MediaPlayers animation
            onAddToOutputListChanged(existingMediaPlayer, false);
        }
    }

    /**
     * Drops the frame's rectangle so it is no longer drawn, removes its first occurrence from the
     * list, and then calls videoMixer.pause for it.
     */
    private void onRemove(VmFrame mediaPlayer, AdvanceVideoMixer videoMixer, List<VmFrame> existingMediaPlayers) {
        mapEffectsTarget.remove(mediaPlayer);
        existingMediaPlayers.remove(mediaPlayer);
        videoMixer.pause(mediaPlayer);
    }


    /**
     * Returns the HashMap's live key view, so it reflects later additions and removals rather than
     * being a snapshot.
     */
    public Set<VmFrame> mediaPlayers() {
        return mapEffectsTarget.keySet();
    }

    /**
     * True while any frame has a rectangle, including a frame still running its removal animation.
     */
    public boolean hasMedia() {
        return !mapEffectsTarget.isEmpty();
    }

    /**
     * get the current draw target of the player
     *
     * @param mediaPlayer
     * @return
     */
    private Values getTarget(VmFrame mediaPlayer) {
        // Null for frames never laid out or already removed.
        return mapEffectsTarget.get(mediaPlayer);
    }

    /**
     * apply current mediaplayers and normal textures to target
     */
    public void drawFrames(List<? extends VmFrame> avaliableMedias, final VmTextureRender externalRender, final VmTextureRender default2DTextureRender) {
        // Frames without a rectangle are skipped; frames are drawn in the order of this list, not
        // in layout order.
        for (int i = 0; i < avaliableMedias.size(); ++i) {
            final VmFrame mediaPlayer = avaliableMedias.get(i);
            final Values target = getTarget(mediaPlayer);
            if (target != null) {
                TextureInfo textureInfo = mediaPlayer.getTextureInfo();
                VmTextureRender targetRender = null;
                // EXTERNAL textures go to externalRender; every other type uses the 2D renderer.
                switch (textureInfo.type) {
                    case EXTERNAL:
                        targetRender = externalRender;
                        break;
                    default:
                        targetRender = default2DTextureRender;
                }

                final TextureInfo finalTextureInfo = textureInfo;
                // setMatrix runs inside the callback, so it reads the rectangle as the animator
                // has left it at draw time, which is what makes the movement visible.
                targetRender.drawFrame(textureInfo, new VmTextureRender.DrawFrameHandler() {
                    @Override
                    public void onBeforeSetVPMatrix(float[] mvpMatrix, float[] texMatrix) {
                        //convert the values to texture coordinate
                        target.setMatrix(mvpMatrix, texMatrix, finalTextureInfo);
                    }
                }, 1.0f);
            }
        }
    }

    /**
     * add a transition effect
     *
     * @param player1
     * @param player2
     */
    public void addTransition(VmFrame player1, VmFrame player2) {
    }

    /**
     * remove the effect
     *
     * @param index0
     * @param index1
     */
    public void removeTransition(int index0, int index1) {
    }
}
