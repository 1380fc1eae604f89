/*
 * Declares fourteen enums and nothing else: no fields, no methods, no shared state. Twelve enums
 * list the parameter slots of one video-editor effect. One lists filter kinds, and one lists text
 * animation kinds. Each constant's ordinal comes only from where it is declared. All but
 * MVVEEffects_TextAnimationID end with a count constant (EMax… or ENumOfFilters), whose ordinal
 * equals the number of constants before it. The blur, strips and multi-layer enums repeat one
 * fixed block of constants per layer. In those enums a layer constant's ordinal can be worked out
 * as a base, plus the block size times the layer number, plus the constant's offset inside the
 * block.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * The interface adds no behaviour of its own. Its nested enums are reached by qualified names such
 * as ParamIds.MVVEEffects_FadeParams. As interface members they are implicitly public and static,
 * whether or not the public keyword is written.
 */
public interface ParamIds {
    /**
     * Holds 44 blur parameters, with ordinals 0 to 43, and then EMaxBlurParams with ordinal 44.
     * Inserting, removing or moving any constant shifts the ordinal of every constant after it,
     * and moves EMaxBlurParams too. Java rejects a duplicate constant name at compile time, so
     * each name appears once.
     */
    public enum MVVEEffects_BlurParams
    {
        // Radial Blur Parameters                                       Editable Parameters  Flash/Image Reference
                
        EBlur_RGBBgColor,                                                    // EE           // cmbEffectEditor.cmbEffectBlendMode.bgColor
        /**
         * The numbers in the right-hand column are not ordinals. The rotation constants happen to
         * have ordinals 1 to 3, matching their column. EBlur_TranslationX, however, reads 0 in
         * that column while its ordinal is 4. Only declaration order decides what ordinal()
         * returns.
         */
        EBlur_RotationDegreesX,                                              // 1
        EBlur_RotationDegreesY,                                              // 2
        EBlur_RotationDegreesZ,                                              // 3
        EBlur_TranslationX,                                                  // 0
        EBlur_TranslationY,                                                  // 4
        EBlur_TranslationZ,                                                  // -
    
        /**
         * The R0 block starts here at ordinal 7 and runs to EBlur_BlurIntensityR0 at 19, thirteen
         * constants in all. Its order is RGBColor, RotationDegrees X/Y/Z, Translation X/Y/Z, Scale
         * X/Y/Z, Opacity, ColorIntensity, BlurIntensity.
         */
        EBlur_RGBColorR0,                                                    // 0            // <unavailable>
            
        EBlur_RotationDegreesXR0,                                            // -            // <unavailable>
        EBlur_RotationDegreesYR0,                                            // -            // <unavailable>
        EBlur_RotationDegreesZR0,                                            // -            // <unavailable>
        EBlur_TranslationXR0,                                                // 13
        EBlur_TranslationYR0,                                                // 14
        EBlur_TranslationZR0,                                                // 12
    
        /**
         * The R0 scale constants have ordinals 14 to 16.
         */
        EBlur_ScaleXR0,                                                      // 10
        EBlur_ScaleYR0,                                                      // 11
        EBlur_ScaleZR0,                                                      // 27
    
        /**
         * EBlur_OpacityR0 is 17, EBlur_ColorIntensityR0 is 18 and EBlur_BlurIntensityR0 is 19,
         * which closes the R0 block.
         */
        EBlur_OpacityR0,                                                     // 9
        EBlur_ColorIntensityR0,                                              // 16
        EBlur_BlurIntensityR0,                                               // 15
            
        /**
         * The R1 block repeats the R0 block constant for constant and in the same order, starting
         * at ordinal 20. So each R1 ordinal equals its R0 twin plus 13. For example,
         * EBlur_OpacityR1 is 17 + 13 = 30.
         */
        EBlur_RGBColorR1,                                                    // 1            // cmbEffectEditor.cmbEffectBlendMode.bgColor
        EBlur_RotationDegreesXR1,                                            // 19
        EBlur_RotationDegreesYR1,                                            // 20
        EBlur_RotationDegreesZR1,                                            // 21
        EBlur_TranslationXR1,                                                // 18
        EBlur_TranslationYR1,                                                // 22
        EBlur_TranslationZR1,                                                // -
    
        EBlur_ScaleXR1,                                                      // 28
        EBlur_ScaleYR1,                                                      // 29
        EBlur_ScaleZR1,                                                      // 30
    
        EBlur_OpacityR1,                                                     // 17
        EBlur_ColorIntensityR1,                                              // 23
        EBlur_BlurIntensityR1,                                               // 31
    
        /**
         * EBlur_PerspectiveZ follows both layer blocks at ordinal 33.
         */
        EBlur_PerspectiveZ,                                                  // 27
    
        /**
         * EBlur_RadialBlurLayersTotal is ordinal 34 and EBlur_BlurType is 35.
         */
        EBlur_RadialBlurLayersTotal,                                         // -                            // <unavailable>
        EBlur_BlurType,                                                      // Inherited from MVVEEffect
    
        /**
         * EBlur_BlurAmount is ordinal 36 and EBlur_IsTriggerFX is 37.
         */
        EBlur_BlurAmount,                                                    // 5
        EBlur_IsTriggerFX,                                                   // 6
    
        /**
         * The six focus constants take ordinals 38 to 43, in the order Radius, PosX, PosY,
         * RGBColor, ColorIntensity, Feather.
         */
        EBlur_FocusRadius,                                                   // 33
        EBlur_FocusPosX,                                                     // 35
        EBlur_FocusPosY,                                                     // 36
        EBlur_FocusRGBColor,                                                 // - (Black)
        EBlur_FocusColorIntensity,                                           // 34
        EBlur_FocusFeather,                                                  // 32
    
        /**
         * Ordinal 44, equal to the number of blur parameters, so values().length for this enum is
         * 45.
         */
        EMaxBlurParams
    };  

    
    /**
     * Six global transform constants with ordinals 0 to 5 come first. Seven layer blocks, R0 to
     * R6, follow, each with twelve constants in the same order. A layer constant's ordinal is
     * therefore 6 + 12 × layer + its offset in the block. A new layer block added before
     * EStrips_PerspectiveZ would push that constant and every later one up by 12.
     */
    public enum MVVEEffects_StripsParams
    {
        // Strips Parameters
    
        EStrips_RotationDegreesX,
        EStrips_RotationDegreesY,
        EStrips_RotationDegreesZ,
        EStrips_TranslationX,
        EStrips_TranslationY,
        EStrips_TranslationZ,
    
        /**
         * Offsets inside a block are RGBColor 0, RGBColorIntensity 1, RotationDegrees X/Y/Z 2 to
         * 4, Translation X/Y/Z 5 to 7, Scale X/Y/Z 8 to 10, and Opacity 11. For example,
         * EStrips_OpacityR3 is 6 + 12 × 3 + 11 = 53.
         */
        EStrips_RGBColorR0,
        EStrips_RGBColorIntensityR0,
        EStrips_RotationDegreesXR0,
        EStrips_RotationDegreesYR0,
        EStrips_RotationDegreesZR0,
        EStrips_TranslationXR0,
        EStrips_TranslationYR0,
        EStrips_TranslationZR0,
        EStrips_ScaleXR0,
        EStrips_ScaleYR0,
        EStrips_ScaleZR0,
        EStrips_OpacityR0,
    
        /**
         * The R1 block starts at 6 + 12 × 1 = 18.
         */
        EStrips_RGBColorR1,
        EStrips_RGBColorIntensityR1,
        EStrips_RotationDegreesXR1,
        EStrips_RotationDegreesYR1,
        EStrips_RotationDegreesZR1,
        EStrips_TranslationXR1,
        EStrips_TranslationYR1,
        EStrips_TranslationZR1,
        EStrips_ScaleXR1,
        EStrips_ScaleYR1,
        EStrips_ScaleZR1,
        EStrips_OpacityR1,
    
        /**
         * The R2 block starts at 30.
         */
        EStrips_RGBColorR2,
        EStrips_RGBColorIntensityR2,
        EStrips_RotationDegreesXR2,
        EStrips_RotationDegreesYR2,
        EStrips_RotationDegreesZR2,
        EStrips_TranslationXR2,
        EStrips_TranslationYR2,
        EStrips_TranslationZR2,
        EStrips_ScaleXR2,
        EStrips_ScaleYR2,
        EStrips_ScaleZR2,
        EStrips_OpacityR2,
    
        /**
         * The R3 block starts at 42, so EStrips_TranslationXR3 is 42 + 5 = 47.
         */
        EStrips_RGBColorR3,
        EStrips_RGBColorIntensityR3,
        EStrips_RotationDegreesXR3,
        EStrips_RotationDegreesYR3,
        EStrips_RotationDegreesZR3,
        EStrips_TranslationXR3,
        EStrips_TranslationYR3,
        EStrips_TranslationZR3,
        EStrips_ScaleXR3,
        EStrips_ScaleYR3,
        EStrips_ScaleZR3,
        EStrips_OpacityR3,
    
        /**
         * The R4 block starts at 54.
         */
        EStrips_RGBColorR4,
        EStrips_RGBColorIntensityR4,
        EStrips_RotationDegreesXR4,
        EStrips_RotationDegreesYR4,
        EStrips_RotationDegreesZR4,
        EStrips_TranslationXR4,
        EStrips_TranslationYR4,
        EStrips_TranslationZR4,
        EStrips_ScaleXR4,
        EStrips_ScaleYR4,
        EStrips_ScaleZR4,
        EStrips_OpacityR4,
    
        /**
         * The R5 block starts at 66.
         */
        EStrips_RGBColorR5,
        EStrips_RGBColorIntensityR5,
        EStrips_RotationDegreesXR5,
        EStrips_RotationDegreesYR5,
        EStrips_RotationDegreesZR5,
        EStrips_TranslationXR5,
        EStrips_TranslationYR5,
        EStrips_TranslationZR5,
        EStrips_ScaleXR5,
        EStrips_ScaleYR5,
        EStrips_ScaleZR5,
        EStrips_OpacityR5,
    
        /**
         * The R6 block starts at 78 and ends at EStrips_OpacityR6, ordinal 89.
         */
        EStrips_RGBColorR6,
        EStrips_RGBColorIntensityR6,
        EStrips_RotationDegreesXR6,
        EStrips_RotationDegreesYR6,
        EStrips_RotationDegreesZR6,
        EStrips_TranslationXR6,
        EStrips_TranslationYR6,
        EStrips_TranslationZR6,
        EStrips_ScaleXR6,
        EStrips_ScaleYR6,
        EStrips_ScaleZR6,
        EStrips_OpacityR6,
    
        /**
         * EStrips_PerspectiveZ is ordinal 90, directly after the last layer block.
         */
        EStrips_PerspectiveZ,
    
        /**
         * EStrips_StripsType through EStrips_RotateAboutOrigin take ordinals 91 to 94.
         */
        EStrips_StripsType,
        EStrips_StripsTotal,
        EStrips_InputAspectRatio,
        EStrips_RotateAboutOrigin,
    
        /**
         * Ordinal 95, the number of strips parameters declared above it.
         */
        EMaxStripsParams
        };

    /**
     * Nine global constants with ordinals 0 to 8 come first. They include ScaleX and ScaleY but no
     * ScaleZ. Twenty-six layer blocks, R0 to R25, follow, each with 21 constants in one fixed
     * order. A layer constant's ordinal is therefore 9 + 21 × layer + its offset. The layer blocks
     * occupy ordinals 9 to 554.
     */
    public enum MVVEEffects_MultiLayerParams
    {    
        EMultiLayer_RGBBgColor,
        EMultiLayer_RotationDegreesX,
        EMultiLayer_RotationDegreesY,
        EMultiLayer_RotationDegreesZ,
        EMultiLayer_TranslationX,
        EMultiLayer_TranslationY,
        EMultiLayer_TranslationZ,
        EMultiLayer_ScaleX,
        EMultiLayer_ScaleY,
    
        /**
         * Offsets inside a block are RGBColor 0, RotationDegrees X/Y/Z 1 to 3, Position X/Y/Z 4 to
         * 6, Scale X/Y/Z 7 to 9, Anchor X/Y/Z 10 to 12, Opacity 13, Input 14, the four TexPos
         * constants 15 to 18, BorderToSourceRatio 19 and ColorIntensity 20. For example,
         * EMultiLayer_OpacityR2 is 9 + 42 + 13 = 64.
         */
        EMultiLayer_RGBColorR0,
        EMultiLayer_RotationDegreesXR0,
        EMultiLayer_RotationDegreesYR0,
        EMultiLayer_RotationDegreesZR0,
        EMultiLayer_PositionXR0,
        EMultiLayer_PositionYR0,
        EMultiLayer_PositionZR0,
        EMultiLayer_ScaleXR0,
        EMultiLayer_ScaleYR0,
        EMultiLayer_ScaleZR0,
        EMultiLayer_AnchorXR0,
        EMultiLayer_AnchorYR0,
        EMultiLayer_AnchorZR0,
        EMultiLayer_OpacityR0,
        EMultiLayer_InputR0,
        /**
         * The TexPos names join the digit 0 or 3 to the layer number. Layer 0 therefore has
         * TexPosX00 and TexPosX30, and layer 10 has TexPosX010 and TexPosX310.
         */
        EMultiLayer_TexPosX00,
        EMultiLayer_TexPosY00,
        EMultiLayer_TexPosX30,
        EMultiLayer_TexPosY30,
        EMultiLayer_BorderToSourceRatioR0,
        EMultiLayer_ColorIntensityR0,
    
        /**
         * The R1 block starts at 9 + 21 = 30.
         */
        EMultiLayer_RGBColorR1,        
        EMultiLayer_RotationDegreesXR1,
        EMultiLayer_RotationDegreesYR1,
        EMultiLayer_RotationDegreesZR1,
        EMultiLayer_PositionXR1,
        EMultiLayer_PositionYR1,
        EMultiLayer_PositionZR1,
        EMultiLayer_ScaleXR1,
        EMultiLayer_ScaleYR1,
        EMultiLayer_ScaleZR1,
        EMultiLayer_AnchorXR1,
        EMultiLayer_AnchorYR1,
        EMultiLayer_AnchorZR1,
        EMultiLayer_OpacityR1,
        EMultiLayer_InputR1,
        EMultiLayer_TexPosX01,
        EMultiLayer_TexPosY01,
        EMultiLayer_TexPosX31,
        EMultiLayer_TexPosY31,
        EMultiLayer_BorderToSourceRatioR1,
        EMultiLayer_ColorIntensityR1,
    
        /**
         * The R2 block starts at 51.
         */
        EMultiLayer_RGBColorR2,        
        EMultiLayer_RotationDegreesXR2,
        EMultiLayer_RotationDegreesYR2,
        EMultiLayer_RotationDegreesZR2,
        EMultiLayer_PositionXR2,
        EMultiLayer_PositionYR2,
        EMultiLayer_PositionZR2,
        EMultiLayer_ScaleXR2,
        EMultiLayer_ScaleYR2,
        EMultiLayer_ScaleZR2,
        EMultiLayer_AnchorXR2,
        EMultiLayer_AnchorYR2,
        EMultiLayer_AnchorZR2,
        EMultiLayer_OpacityR2,
        EMultiLayer_InputR2,
        EMultiLayer_TexPosX02,
        EMultiLayer_TexPosY02,
        EMultiLayer_TexPosX32,
        EMultiLayer_TexPosY32,
        EMultiLayer_BorderToSourceRatioR2,
        EMultiLayer_ColorIntensityR2,
    
        /**
         * The R3 block starts at 72.
         */
        EMultiLayer_RGBColorR3,
        EMultiLayer_RotationDegreesXR3,
        EMultiLayer_RotationDegreesYR3,
        EMultiLayer_RotationDegreesZR3,
        EMultiLayer_PositionXR3,
        EMultiLayer_PositionYR3,
        EMultiLayer_PositionZR3,
        EMultiLayer_ScaleXR3,
        EMultiLayer_ScaleYR3,
        EMultiLayer_ScaleZR3,
        EMultiLayer_AnchorXR3,
        EMultiLayer_AnchorYR3,
        EMultiLayer_AnchorZR3,
        EMultiLayer_OpacityR3,
        EMultiLayer_InputR3,
        EMultiLayer_TexPosX03,
        EMultiLayer_TexPosY03,
        EMultiLayer_TexPosX33,
        EMultiLayer_TexPosY33,
        EMultiLayer_BorderToSourceRatioR3,
        EMultiLayer_ColorIntensityR3,   
    
        /**
         * The R4 block starts at 93.
         */
        EMultiLayer_RGBColorR4,    
        EMultiLayer_RotationDegreesXR4,
        EMultiLayer_RotationDegreesYR4,
        EMultiLayer_RotationDegreesZR4,
        EMultiLayer_PositionXR4,
        EMultiLayer_PositionYR4,
        EMultiLayer_PositionZR4,
        EMultiLayer_ScaleXR4,
        EMultiLayer_ScaleYR4,
        EMultiLayer_ScaleZR4,
        EMultiLayer_AnchorXR4,
        EMultiLayer_AnchorYR4,
        EMultiLayer_AnchorZR4,
        EMultiLayer_OpacityR4,
        EMultiLayer_InputR4,
        EMultiLayer_TexPosX04,
        EMultiLayer_TexPosY04,
        EMultiLayer_TexPosX34,
        EMultiLayer_TexPosY34,
        EMultiLayer_BorderToSourceRatioR4,
        EMultiLayer_ColorIntensityR4,   
    
        /**
         * The R5 block starts at 114.
         */
        EMultiLayer_RGBColorR5,    
        EMultiLayer_RotationDegreesXR5,
        EMultiLayer_RotationDegreesYR5,
        EMultiLayer_RotationDegreesZR5,
        EMultiLayer_PositionXR5,
        EMultiLayer_PositionYR5,
        EMultiLayer_PositionZR5,
        EMultiLayer_ScaleXR5,
        EMultiLayer_ScaleYR5,
        EMultiLayer_ScaleZR5,
        EMultiLayer_AnchorXR5,
        EMultiLayer_AnchorYR5,
        EMultiLayer_AnchorZR5,
        EMultiLayer_OpacityR5,
        EMultiLayer_InputR5,
        EMultiLayer_TexPosX05,
        EMultiLayer_TexPosY05,
        EMultiLayer_TexPosX35,
        EMultiLayer_TexPosY35,
        EMultiLayer_BorderToSourceRatioR5,
        EMultiLayer_ColorIntensityR5,    
    
        /**
         * The R6 block starts at 135.
         */
        EMultiLayer_RGBColorR6,    
        EMultiLayer_RotationDegreesXR6,
        EMultiLayer_RotationDegreesYR6,
        EMultiLayer_RotationDegreesZR6,
        EMultiLayer_PositionXR6,
        EMultiLayer_PositionYR6,
        EMultiLayer_PositionZR6,
        EMultiLayer_ScaleXR6,
        EMultiLayer_ScaleYR6,
        EMultiLayer_ScaleZR6,
        EMultiLayer_AnchorXR6,
        EMultiLayer_AnchorYR6,
        EMultiLayer_AnchorZR6,
        EMultiLayer_OpacityR6,
        EMultiLayer_InputR6,
        EMultiLayer_TexPosX06,
        EMultiLayer_TexPosY06,
        EMultiLayer_TexPosX36,
        EMultiLayer_TexPosY36,
        EMultiLayer_BorderToSourceRatioR6,
        EMultiLayer_ColorIntensityR6,    
    
        /**
         * The R7 block starts at 156.
         */
        EMultiLayer_RGBColorR7,    
        EMultiLayer_RotationDegreesXR7,
        EMultiLayer_RotationDegreesYR7,
        EMultiLayer_RotationDegreesZR7,
        EMultiLayer_PositionXR7,
        EMultiLayer_PositionYR7,
        EMultiLayer_PositionZR7,
        EMultiLayer_ScaleXR7,
        EMultiLayer_ScaleYR7,
        EMultiLayer_ScaleZR7,
        EMultiLayer_AnchorXR7,
        EMultiLayer_AnchorYR7,
        EMultiLayer_AnchorZR7,
        EMultiLayer_OpacityR7,
        EMultiLayer_InputR7,
        EMultiLayer_TexPosX07,
        EMultiLayer_TexPosY07,
        EMultiLayer_TexPosX37,
        EMultiLayer_TexPosY37,
        EMultiLayer_BorderToSourceRatioR7,
        EMultiLayer_ColorIntensityR7,    
    
        /**
         * The R8 block starts at 177.
         */
        EMultiLayer_RGBColorR8,    
        EMultiLayer_RotationDegreesXR8,
        EMultiLayer_RotationDegreesYR8,
        EMultiLayer_RotationDegreesZR8,
        EMultiLayer_PositionXR8,
        EMultiLayer_PositionYR8,
        EMultiLayer_PositionZR8,
        EMultiLayer_ScaleXR8,
        EMultiLayer_ScaleYR8,
        EMultiLayer_ScaleZR8,
        EMultiLayer_AnchorXR8,
        EMultiLayer_AnchorYR8,
        EMultiLayer_AnchorZR8,
        EMultiLayer_OpacityR8,
        EMultiLayer_InputR8,
        EMultiLayer_TexPosX08,
        EMultiLayer_TexPosY08,
        EMultiLayer_TexPosX38,
        EMultiLayer_TexPosY38,
        EMultiLayer_BorderToSourceRatioR8,
        EMultiLayer_ColorIntensityR8,    
  
        /**
         * The R9 block starts at 198.
         */
        EMultiLayer_RGBColorR9,    
        EMultiLayer_RotationDegreesXR9,
        EMultiLayer_RotationDegreesYR9,
        EMultiLayer_RotationDegreesZR9,
        EMultiLayer_PositionXR9,
        EMultiLayer_PositionYR9,
        EMultiLayer_PositionZR9,
        EMultiLayer_ScaleXR9,
        EMultiLayer_ScaleYR9,
        EMultiLayer_ScaleZR9,
        EMultiLayer_AnchorXR9,
        EMultiLayer_AnchorYR9,
        EMultiLayer_AnchorZR9,
        EMultiLayer_OpacityR9,
        EMultiLayer_InputR9,
        EMultiLayer_TexPosX09,
        EMultiLayer_TexPosY09,
        EMultiLayer_TexPosX39,
        EMultiLayer_TexPosY39,
        EMultiLayer_BorderToSourceRatioR9,
        EMultiLayer_ColorIntensityR9,    
    
        /**
         * The R10 block starts at 219. Its EMultiLayer_InputR10 is 219 + 14 = 233.
         */
        EMultiLayer_RGBColorR10,
        EMultiLayer_RotationDegreesXR10,
        EMultiLayer_RotationDegreesYR10,
        EMultiLayer_RotationDegreesZR10,
        EMultiLayer_PositionXR10,
        EMultiLayer_PositionYR10,
        EMultiLayer_PositionZR10,
        EMultiLayer_ScaleXR10,
        EMultiLayer_ScaleYR10,
        EMultiLayer_ScaleZR10,
        EMultiLayer_AnchorXR10,
        EMultiLayer_AnchorYR10,
        EMultiLayer_AnchorZR10,
        EMultiLayer_OpacityR10,
        EMultiLayer_InputR10,
        EMultiLayer_TexPosX010,
        EMultiLayer_TexPosY010,
        EMultiLayer_TexPosX310,
        EMultiLayer_TexPosY310,
        EMultiLayer_BorderToSourceRatioR10,
        EMultiLayer_ColorIntensityR10,    
 
        /**
         * The R11 block starts at 240.
         */
        EMultiLayer_RGBColorR11,
        EMultiLayer_RotationDegreesXR11,
        EMultiLayer_RotationDegreesYR11,
        EMultiLayer_RotationDegreesZR11,
        EMultiLayer_PositionXR11,
        EMultiLayer_PositionYR11,
        EMultiLayer_PositionZR11,
        EMultiLayer_ScaleXR11,
        EMultiLayer_ScaleYR11,
        EMultiLayer_ScaleZR11,
        EMultiLayer_AnchorXR11,
        EMultiLayer_AnchorYR11,
        EMultiLayer_AnchorZR11,
        EMultiLayer_OpacityR11,
        EMultiLayer_InputR11,
        EMultiLayer_TexPosX011,
        EMultiLayer_TexPosY011,
        EMultiLayer_TexPosX311,
        EMultiLayer_TexPosY311,
        EMultiLayer_BorderToSourceRatioR11,
        EMultiLayer_ColorIntensityR11,    
  
        /**
         * The R12 block starts at 261.
         */
        EMultiLayer_RGBColorR12,
        EMultiLayer_RotationDegreesXR12,
        EMultiLayer_RotationDegreesYR12,
        EMultiLayer_RotationDegreesZR12,
        EMultiLayer_PositionXR12,
        EMultiLayer_PositionYR12,
        EMultiLayer_PositionZR12,
        EMultiLayer_ScaleXR12,
        EMultiLayer_ScaleYR12,
        EMultiLayer_ScaleZR12,
        EMultiLayer_AnchorXR12,
        EMultiLayer_AnchorYR12,
        EMultiLayer_AnchorZR12,
        EMultiLayer_OpacityR12,
        EMultiLayer_InputR12,
        EMultiLayer_TexPosX012,
        EMultiLayer_TexPosY012,
        EMultiLayer_TexPosX312,
        EMultiLayer_TexPosY312,
        EMultiLayer_BorderToSourceRatioR12,
        EMultiLayer_ColorIntensityR12,    
  
        /**
         * The R13 block starts at 282.
         */
        EMultiLayer_RGBColorR13,
        EMultiLayer_RotationDegreesXR13,
        EMultiLayer_RotationDegreesYR13,
        EMultiLayer_RotationDegreesZR13,
        EMultiLayer_PositionXR13,
        EMultiLayer_PositionYR13,
        EMultiLayer_PositionZR13,
        EMultiLayer_ScaleXR13,
        EMultiLayer_ScaleYR13,
        EMultiLayer_ScaleZR13,
        EMultiLayer_AnchorXR13,
        EMultiLayer_AnchorYR13,
        EMultiLayer_AnchorZR13,
        EMultiLayer_OpacityR13,
        EMultiLayer_InputR13,
        EMultiLayer_TexPosX013,
        EMultiLayer_TexPosY013,
        EMultiLayer_TexPosX313,
        EMultiLayer_TexPosY313,
        EMultiLayer_BorderToSourceRatioR13,
        EMultiLayer_ColorIntensityR13,    
 
        /**
         * The R14 block starts at 303.
         */
        EMultiLayer_RGBColorR14,
        EMultiLayer_RotationDegreesXR14,
        EMultiLayer_RotationDegreesYR14,
        EMultiLayer_RotationDegreesZR14,
        EMultiLayer_PositionXR14,
        EMultiLayer_PositionYR14,
        EMultiLayer_PositionZR14,
        EMultiLayer_ScaleXR14,
        EMultiLayer_ScaleYR14,
        EMultiLayer_ScaleZR14,
        EMultiLayer_AnchorXR14,
        EMultiLayer_AnchorYR14,
        EMultiLayer_AnchorZR14,
        EMultiLayer_OpacityR14,
        EMultiLayer_InputR14,
        EMultiLayer_TexPosX014,
        EMultiLayer_TexPosY014,
        EMultiLayer_TexPosX314,
        EMultiLayer_TexPosY314,
        EMultiLayer_BorderToSourceRatioR14,
        EMultiLayer_ColorIntensityR14,    
    
        /**
         * The R15 block starts at 324.
         */
        EMultiLayer_RGBColorR15,
        EMultiLayer_RotationDegreesXR15,
        EMultiLayer_RotationDegreesYR15,
        EMultiLayer_RotationDegreesZR15,
        EMultiLayer_PositionXR15,
        EMultiLayer_PositionYR15,
        EMultiLayer_PositionZR15,
        EMultiLayer_ScaleXR15,
        EMultiLayer_ScaleYR15,
        EMultiLayer_ScaleZR15,
        EMultiLayer_AnchorXR15,
        EMultiLayer_AnchorYR15,
        EMultiLayer_AnchorZR15,
        EMultiLayer_OpacityR15,
        EMultiLayer_InputR15,
        EMultiLayer_TexPosX015,
        EMultiLayer_TexPosY015,
        EMultiLayer_TexPosX315,
        EMultiLayer_TexPosY315,
        EMultiLayer_BorderToSourceRatioR15,
        EMultiLayer_ColorIntensityR15, 
    
        /**
         * The R16 block starts at 345.
         */
        EMultiLayer_RGBColorR16,
        EMultiLayer_RotationDegreesXR16,
        EMultiLayer_RotationDegreesYR16,
        EMultiLayer_RotationDegreesZR16,
        EMultiLayer_PositionXR16,
        EMultiLayer_PositionYR16,
        EMultiLayer_PositionZR16,
        EMultiLayer_ScaleXR16,
        EMultiLayer_ScaleYR16,
        EMultiLayer_ScaleZR16,
        EMultiLayer_AnchorXR16,
        EMultiLayer_AnchorYR16,
        EMultiLayer_AnchorZR16,
        EMultiLayer_OpacityR16,
        EMultiLayer_InputR16,
        EMultiLayer_TexPosX016,
        EMultiLayer_TexPosY016,
        EMultiLayer_TexPosX316,
        EMultiLayer_TexPosY316,
        EMultiLayer_BorderToSourceRatioR16,
        EMultiLayer_ColorIntensityR16, 

        /**
         * The R17 block starts at 366.
         */
        EMultiLayer_RGBColorR17,
        EMultiLayer_RotationDegreesXR17,
        EMultiLayer_RotationDegreesYR17,
        EMultiLayer_RotationDegreesZR17,
        EMultiLayer_PositionXR17,
        EMultiLayer_PositionYR17,
        EMultiLayer_PositionZR17,
        EMultiLayer_ScaleXR17,
        EMultiLayer_ScaleYR17,
        EMultiLayer_ScaleZR17,
        EMultiLayer_AnchorXR17,
        EMultiLayer_AnchorYR17,
        EMultiLayer_AnchorZR17,
        EMultiLayer_OpacityR17,
        EMultiLayer_InputR17,
        EMultiLayer_TexPosX017,
        EMultiLayer_TexPosY017,
        EMultiLayer_TexPosX317,
        EMultiLayer_TexPosY317,
        EMultiLayer_BorderToSourceRatioR17,
        EMultiLayer_ColorIntensityR17, 
    
        /**
         * The R18 block starts at 387.
         */
        EMultiLayer_RGBColorR18,
        EMultiLayer_RotationDegreesXR18,
        EMultiLayer_RotationDegreesYR18,
        EMultiLayer_RotationDegreesZR18,
        EMultiLayer_PositionXR18,
        EMultiLayer_PositionYR18,
        EMultiLayer_PositionZR18,
        EMultiLayer_ScaleXR18,
        EMultiLayer_ScaleYR18,
        EMultiLayer_ScaleZR18,
        EMultiLayer_AnchorXR18,
        EMultiLayer_AnchorYR18,
        EMultiLayer_AnchorZR18,
        EMultiLayer_OpacityR18,
        EMultiLayer_InputR18,
        EMultiLayer_TexPosX018,
        EMultiLayer_TexPosY018,
        EMultiLayer_TexPosX318,
        EMultiLayer_TexPosY318,
        EMultiLayer_BorderToSourceRatioR18,
        EMultiLayer_ColorIntensityR18,   
    
        /**
         * The R19 block starts at 408.
         */
        EMultiLayer_RGBColorR19,
        EMultiLayer_RotationDegreesXR19,
        EMultiLayer_RotationDegreesYR19,
        EMultiLayer_RotationDegreesZR19,
        EMultiLayer_PositionXR19,
        EMultiLayer_PositionYR19,
        EMultiLayer_PositionZR19,
        EMultiLayer_ScaleXR19,
        EMultiLayer_ScaleYR19,
        EMultiLayer_ScaleZR19,
        EMultiLayer_AnchorXR19,
        EMultiLayer_AnchorYR19,
        EMultiLayer_AnchorZR19,
        EMultiLayer_OpacityR19,
        EMultiLayer_InputR19,
        EMultiLayer_TexPosX019,
        EMultiLayer_TexPosY019,
        EMultiLayer_TexPosX319,
        EMultiLayer_TexPosY319,
        EMultiLayer_BorderToSourceRatioR19,
        EMultiLayer_ColorIntensityR19,   

        /**
         * The R20 block starts at 429.
         */
        EMultiLayer_RGBColorR20,
        EMultiLayer_RotationDegreesXR20,
        EMultiLayer_RotationDegreesYR20,
        EMultiLayer_RotationDegreesZR20,
        EMultiLayer_PositionXR20,
        EMultiLayer_PositionYR20,
        EMultiLayer_PositionZR20,
        EMultiLayer_ScaleXR20,
        EMultiLayer_ScaleYR20,
        EMultiLayer_ScaleZR20,
        EMultiLayer_AnchorXR20,
        EMultiLayer_AnchorYR20,
        EMultiLayer_AnchorZR20,
        EMultiLayer_OpacityR20,
        EMultiLayer_InputR20,
        EMultiLayer_TexPosX020,
        EMultiLayer_TexPosY020,
        EMultiLayer_TexPosX320,
        EMultiLayer_TexPosY320,
        EMultiLayer_BorderToSourceRatioR20,
        EMultiLayer_ColorIntensityR20,

        /**
         * The R21 block starts at 450.
         */
        EMultiLayer_RGBColorR21,
        EMultiLayer_RotationDegreesXR21,
        EMultiLayer_RotationDegreesYR21,
        EMultiLayer_RotationDegreesZR21,
        EMultiLayer_PositionXR21,
        EMultiLayer_PositionYR21,
        EMultiLayer_PositionZR21,
        EMultiLayer_ScaleXR21,
        EMultiLayer_ScaleYR21,
        EMultiLayer_ScaleZR21,
        EMultiLayer_AnchorXR21,
        EMultiLayer_AnchorYR21,
        EMultiLayer_AnchorZR21,
        EMultiLayer_OpacityR21,
        EMultiLayer_InputR21,
        EMultiLayer_TexPosX021,
        EMultiLayer_TexPosY021,
        EMultiLayer_TexPosX321,
        EMultiLayer_TexPosY321,
        EMultiLayer_BorderToSourceRatioR21,
        EMultiLayer_ColorIntensityR21,

        /**
         * The R22 block starts at 471.
         */
        EMultiLayer_RGBColorR22,
        EMultiLayer_RotationDegreesXR22,
        EMultiLayer_RotationDegreesYR22,
        EMultiLayer_RotationDegreesZR22,
        EMultiLayer_PositionXR22,
        EMultiLayer_PositionYR22,
        EMultiLayer_PositionZR22,
        EMultiLayer_ScaleXR22,
        EMultiLayer_ScaleYR22,
        EMultiLayer_ScaleZR22,
        EMultiLayer_AnchorXR22,
        EMultiLayer_AnchorYR22,
        EMultiLayer_AnchorZR22,
        EMultiLayer_OpacityR22,
        EMultiLayer_InputR22,
        EMultiLayer_TexPosX022,
        EMultiLayer_TexPosY022,
        EMultiLayer_TexPosX322,
        EMultiLayer_TexPosY322,
        EMultiLayer_BorderToSourceRatioR22,
        EMultiLayer_ColorIntensityR22,

        /**
         * The R23 block starts at 492.
         */
        EMultiLayer_RGBColorR23,
        EMultiLayer_RotationDegreesXR23,
        EMultiLayer_RotationDegreesYR23,
        EMultiLayer_RotationDegreesZR23,
        EMultiLayer_PositionXR23,
        EMultiLayer_PositionYR23,
        EMultiLayer_PositionZR23,
        EMultiLayer_ScaleXR23,
        EMultiLayer_ScaleYR23,
        EMultiLayer_ScaleZR23,
        EMultiLayer_AnchorXR23,
        EMultiLayer_AnchorYR23,
        EMultiLayer_AnchorZR23,
        EMultiLayer_OpacityR23,
        EMultiLayer_InputR23,
        EMultiLayer_TexPosX023,
        EMultiLayer_TexPosY023,
        EMultiLayer_TexPosX323,
        EMultiLayer_TexPosY323,
        EMultiLayer_BorderToSourceRatioR23,
        EMultiLayer_ColorIntensityR23,

        /**
         * The R24 block starts at 513.
         */
        EMultiLayer_RGBColorR24,
        EMultiLayer_RotationDegreesXR24,
        EMultiLayer_RotationDegreesYR24,
        EMultiLayer_RotationDegreesZR24,
        EMultiLayer_PositionXR24,
        EMultiLayer_PositionYR24,
        EMultiLayer_PositionZR24,
        EMultiLayer_ScaleXR24,
        EMultiLayer_ScaleYR24,
        EMultiLayer_ScaleZR24,
        EMultiLayer_AnchorXR24,
        EMultiLayer_AnchorYR24,
        EMultiLayer_AnchorZR24,
        EMultiLayer_OpacityR24,
        EMultiLayer_InputR24,
        EMultiLayer_TexPosX024,
        EMultiLayer_TexPosY024,
        EMultiLayer_TexPosX324,
        EMultiLayer_TexPosY324,
        EMultiLayer_BorderToSourceRatioR24,
        EMultiLayer_ColorIntensityR24,

        /**
         * The R25 block starts at 534. It is the last layer block and ends at
         * EMultiLayer_ColorIntensityR25, ordinal 554.
         */
        EMultiLayer_RGBColorR25,
        EMultiLayer_RotationDegreesXR25,
        EMultiLayer_RotationDegreesYR25,
        EMultiLayer_RotationDegreesZR25,
        EMultiLayer_PositionXR25,
        EMultiLayer_PositionYR25,
        EMultiLayer_PositionZR25,
        EMultiLayer_ScaleXR25,
        EMultiLayer_ScaleYR25,
        EMultiLayer_ScaleZR25,
        EMultiLayer_AnchorXR25,
        EMultiLayer_AnchorYR25,
        EMultiLayer_AnchorZR25,
        EMultiLayer_OpacityR25,
        EMultiLayer_InputR25,
        EMultiLayer_TexPosX025,
        EMultiLayer_TexPosY025,
        EMultiLayer_TexPosX325,
        EMultiLayer_TexPosY325,
        EMultiLayer_BorderToSourceRatioR25,
        EMultiLayer_ColorIntensityR25, 

        /**
         * The 26 graphic IDs follow the layer blocks, one per layer number. EMultiLayer_GraphicIDk
         * has ordinal 555 + k, so GraphicID25 is 580.
         */
        EMultiLayer_GraphicID0,
        EMultiLayer_GraphicID1,
        EMultiLayer_GraphicID2,
        EMultiLayer_GraphicID3,
        EMultiLayer_GraphicID4,
        EMultiLayer_GraphicID5,
        EMultiLayer_GraphicID6,
        EMultiLayer_GraphicID7,
        EMultiLayer_GraphicID8,
        EMultiLayer_GraphicID9,
        EMultiLayer_GraphicID10,
        EMultiLayer_GraphicID11,
        EMultiLayer_GraphicID12,
        EMultiLayer_GraphicID13,
        EMultiLayer_GraphicID14,
        EMultiLayer_GraphicID15,
        EMultiLayer_GraphicID16,
        EMultiLayer_GraphicID17,
        EMultiLayer_GraphicID18,
        EMultiLayer_GraphicID19,
        EMultiLayer_GraphicID20,
        EMultiLayer_GraphicID21,
        EMultiLayer_GraphicID22,
        EMultiLayer_GraphicID23,
        EMultiLayer_GraphicID24,
        EMultiLayer_GraphicID25,
    
        /**
         * EMultiLayer_PerspectiveZ is ordinal 581.
         */
        EMultiLayer_PerspectiveZ,

        /**
         * EMultiLayer_BgGraphicReplicate and its two ID constants take ordinals 582 to 584.
         */
        EMultiLayer_BgGraphicReplicate,    
        EMultiLayer_BgGraphicReplicateID1,
        EMultiLayer_BgGraphicReplicateID2,
    
        /**
         * EMultiLayer_InputAspectRatio is ordinal 585.
         */
        EMultiLayer_InputAspectRatio,
    
        /**
         * EMultiLayer_ColorFxType is ordinal 586 and EMultiLayer_ColorFxLayer is 587.
         */
        EMultiLayer_ColorFxType,
        EMultiLayer_ColorFxLayer,
    
        /**
         * The four intensity constants take ordinals 588 to 591.
         */
        EMultiLayer_BrightLvlIntensity,
        EMultiLayer_BrightnessIntensity,
        EMultiLayer_ContrastIntensity,
        EMultiLayer_GrayscaleIntensity,

        /**
         * The bounce settings take ordinals 592 to 595.
         */
        EMultiLayer_BounceType,
        EMultiLayer_BounceAmplitude,
        EMultiLayer_BounceFrequency,
        EMultiLayer_BounceDecay,
 
        /**
         * BounceLayer0 with its Start and End takes 596 to 598. BounceLayer1 with its Start and
         * End takes 599 to 601, so each Layer1 constant is its Layer0 twin plus 3.
         */
        EMultiLayer_BounceLayer0,
        EMultiLayer_BounceLayer0Start,
        EMultiLayer_BounceLayer0End,
        EMultiLayer_BounceLayer1,
        EMultiLayer_BounceLayer1Start,
        EMultiLayer_BounceLayer1End,

        /**
         * EMultiLayer_BlurLayer is 602, EMultiLayer_BlurType is 603 and EMultiLayer_EffectType is
         * 604.
         */
        EMultiLayer_BlurLayer,
    
        EMultiLayer_BlurType,
    
        EMultiLayer_EffectType,

        /**
         * EMultiLayer_ColorLayer is 605 and EMultiLayer_DisableTriggerFx is 606.
         */
        EMultiLayer_ColorLayer,

        EMultiLayer_DisableTriggerFx,

        /**
         * EMultiLayer_DisableKenBurns is 607 and EMultiLayer_EnableGlobalTransformBg is 608.
         */
        EMultiLayer_DisableKenBurns,
        EMultiLayer_EnableGlobalTransformBg,

        /**
         * EMultiLayer_CullFace is ordinal 609.
         */
        EMultiLayer_CullFace,
    
        /**
         * The four filler IDs take ordinals 610 to 613. EMultiLayer_IsMagicMoments follows at 614.
         */
        EMultiLayer_GraphicFillerID0,
        EMultiLayer_GraphicFillerID1,
        EMultiLayer_GraphicFillerID2,
        EMultiLayer_GraphicFillerID3,
        EMultiLayer_IsMagicMoments,
    
        /**
         * EMultiLayer_IsSmoothEdges is ordinal 615, the last real parameter.
         */
        EMultiLayer_IsSmoothEdges,
    
        /**
         * Ordinal 616, the number of multi-layer parameters, so values().length is 617.
         */
        EMaxMultiLayerParams
    };

        public enum MVVEEffects_MirrorParams
        {
            /**
             * EMirror_StartPosition has ordinal 0 and EMirror_Type has ordinal 1.
             */
            EMirror_StartPosition,                    // [0-1] Start position                
            EMirror_Type,                            // [0-1] Horizontal mirror if value = 0 else vertical mirror if value = 1
            /**
             * Ordinal 2, the count of the two mirror parameters.
             */
            EMaxMirrorParams
        };

        public enum MVVEMotionEffects_Uniform
        {
            /**
             * EUniform_Speed is the only parameter, at ordinal 0.
             */
            EUniform_Speed,                    // 0.001f <= [0-1] <= 5.f
            /**
             * Ordinal 1, so this enum has two constants in all.
             */
            EMaxUniformParams
        };

        /**
         * This enum has package access, not public, so code outside
         * com.dranoto.dsg.mmap.api.videoeditor cannot name it.
         */
        enum MVVEEffects_ColorFilterParams
        {
            /**
             * As a member type of an interface, this enum is implicitly public and static, just
             * like its siblings that spell out public. Code in any package can therefore name it
             * as ParamIds.MVVEEffects_ColorFilterParams. Its constants take ordinals 0 to 11,
             * starting with EColor_FilterType at 0.
             */
            EColor_FilterType,                    // [0-...]          filter type
            EColor_IsSourceFx,
            EColor_TintColor,                // 0x00-0xff        RGB color value range to tint filter [0-255]
            EColor_ShadowColor,                // 0x00-0xff        RGB color value range to highlight shadow area
            EColor_MidToneColor,            // 0x00-0xff        RGB color value range to highlight midtone area
            EColor_HighlightColor,            // 0x00-0xff        RGB color value range to highlight highlight area
            /**
             * EColor_StepPosition is ordinal 6, and each later constant up to
             * EColor_LookupGraphicID is one higher, ending at 11.
             */
            EColor_StepPosition,            // 0-1              user defined position between the 3 gradient colors
            EColor_Opacity,                    // 0-1.0f             opacity blend factor
            EColor_HueShiftDegrees,            // 0-1.0f range     hue shift degrees
            EColor_BrightnessLevel,            // 0-1.0f range     brightness level
            EColor_ContrastLevel,            // 0-1.0f range     contrast level
            EColor_LookupGraphicID,            // n/a   lookup texture ID of the filter 
            /**
             * Ordinal 12, the count of color filter parameters.
             */
            EMaxColorFilterParams
        };

        public enum MVVEEffects_ColorFilterType
        {
            /**
             * ENoFilter has ordinal 0 and is itself one of the counted entries.
             */
            ENoFilter,
            ETint,
            EMono,
            ESepia,
            ESunset,
            ECool1,
            ECool2,
            EWarm,
            ENature,
            /**
             * EBrightnessLevel is 9, EContrastLevel is 10 and ENegative is 11.
             */
            EBrightnessLevel,
            EContrastLevel,
            ENegative,
            ESketch,
            EBlur,
            ESoftFocus,
            /**
             * The three gradient kinds take ordinals 15 to 17.
             */
            EGradient2Color,
            EGradient3Color,
            EGradient3ColorStep,
            EHueShift,
            ERGBShift,
            /**
             * EVintageLookupFilter is 20 and ERusticLookupFilter is 21.
             */
            EVintageLookupFilter,
            ERusticLookupFilter,
            /**
             * Ordinal 22, which counts every entry before it, ENoFilter included.
             */
            ENumOfFilters
        };

        public enum MVVEEffects_CropParams
        {
            /**
             * The four crop edge constants take ordinals 0 to 3, in the order left, top, right,
             * bottom.
             */
            ECrop_TexPosX0,                    // 0-1.0f range     left
            ECrop_TexPosY0,                    // 0-1.0f range     top
            ECrop_TexPosX3,                    // 0-1.0f range     right
            ECrop_TexPosY3,                    // 0-1.0f range     bottom
            /**
             * The four zoom constants take ordinals 4 to 7.
             */
            ECrop_ZoomLandscapeImage,
            ECrop_ZoomLandscapeVideo,
            ECrop_ZoomPortraitImage,
            ECrop_ZoomPortraitVideo,
            /**
             * ECrop_IsMagicMoments is 8, ECrop_StartPosition is 9, ECrop_IsTriggerZoom is 10 and
             * ECrop_TriggerZoom is 11.
             */
            ECrop_IsMagicMoments,
            ECrop_StartPosition,
            ECrop_IsTriggerZoom,
            ECrop_TriggerZoom,
            /**
             * Ordinal 12, the count of crop parameters.
             */
            EMaxCropParams
        };

        // parameters for gradient wipe on RVEFilterParams.list.xml ...
        public enum MVVEEffects_GradientWipeParams
        {
            /**
             * The six leading settings take ordinals 0 to 5.
             */
            EGradientWipe_EdgeSoftness,        // 0-1.0f                   edge feather amount... 
            EGradientWipe_FlipMap,           //  1|0                 0 = original map|1 = flip map
            /**
             * EGradientWipe_MapID, at ordinal 2, is a separate constant from the numbered MapID1
             * to MapID20 list below.
             */
            EGradientWipe_MapID,             //  n/a            map ID of single or start map ID in sequence of wipe
            EGradientWipe_MapTotal,          //  n/a    total number of wipes in sequence
            EGradientWipe_SequenceSpeed,     //  float          animation speed of wipe sequence
            EGradientWipe_SequenceRepeat,    //  bool          
            /**
             * EGradientWipe_MapIDk has ordinal k + 5. So MapID1 is 6 and MapID20 is 25.
             */
            EGradientWipe_MapID1 ,           //  -    wipe ID in sequence of wipe - start at Map ID1
            EGradientWipe_MapID2 ,
            EGradientWipe_MapID3 ,     
            EGradientWipe_MapID4 ,           
            EGradientWipe_MapID5 ,   
            EGradientWipe_MapID6 ,    
            EGradientWipe_MapID7 ,     
            EGradientWipe_MapID8 ,           
            EGradientWipe_MapID9 ,        
            EGradientWipe_MapID10,
            EGradientWipe_MapID11,
            EGradientWipe_MapID12,
            EGradientWipe_MapID13,
            EGradientWipe_MapID14,
            EGradientWipe_MapID15,
            EGradientWipe_MapID16,
            EGradientWipe_MapID17,
            EGradientWipe_MapID18,
            EGradientWipe_MapID19,
            EGradientWipe_MapID20,
            /**
             * Ordinal 26, the count of gradient wipe parameters.
             */
            EMaxGradientWipeParams
        };

        //parameters for tilt shift, vignette and sketch/watercolor effects
        public enum MVVEEffects_TiltShiftParams
        {
            /**
             * The 0 to 5 list in this comment gives values held in this one slot. They are
             * separate from the ordinals of the constants, and EffectId's own ordinal is 0.
             */
            ETiltShift_EffectId,            //0                    ETiltShift                default tilt shift effect
                                            //1                   EVignette             default vignette effect
                                            //2                   EWatercolor           default watercolor effect
                                            //3                   ESketch               default sketch effect
                                            //4                   ETiltShiftMM          tilt shift effect triggered by magic moments            
                                            //5                   ETiltShiftTrigger     tilt shift effect triggered by Out Fx   
            ETiltShift_EffectLevel,         //0.0-1.0       the overall effect level intensity, 0.0 means no effect, 1.0 means max intensity effect
            /**
             * The four control constants take ordinals 2 to 5, so ETiltShift_ControlN has ordinal
             * N + 1. EffectLevel sits at 1.
             */
            ETiltShift_Control1,              //0.0-1.0
                                              // ETiltShift and ETiltShiftMM    Control    the blur amount, 0 no blur, 1 means highly blur
                                              // ETiltShiftTrigger                 Control   the size of the focus window
                                              // EVignette                               Control     the vignette tint exposure, 0 exposes pure black vignette, 1 no vignette
                                              // ESketch                                      Control      the edge brightness steps of watercolor, a smaller value with easier to have more brightness steps
                                              // EWatercolor                                  Control     the edge brightness steps of watercolor, a smaller value with easier to have more brightness steps

            ETiltShift_Control2,               //0.0-1.0
                                               // ETiltShift                   Control   the focus window region
                                               // ETiltShiftMM             Control   the location of the focus window within the screen space
                                               // ETiltShiftTrigger                  Control   the location of the focus window within the screen space
                                               // EVignette                          Control    the vignette size, 0 no vignette, 1 means very large vignette
                                               // ESketch                               Control   the texture intensity of sketch
                                               // EWatercolor                         Control   the texture intensity of watercolor
            ETiltShift_Control3,               //0.0-1.0
                                               // ETiltShift                Control common parameter
                                               // ETiltShiftMM                Control    common parameter
                                               // ETiltShiftTrigger                Control    common parameter
                                               // Vignette                            Control   the texture of vignette, usually set to 1
                                                // ESketch                           Control   the color gain of sketch
                                                // EWatercolor                      Control   the color gain of watercolor
            ETiltShift_Control4,               //0.0-1.0
                                               // ETiltShift                     Control     the enlarge factor of the focus region
            EMaxTiltShiftParams
        };

        /**
         * EFade_RGBColor has ordinal 0, EFade_BlendFactor has 1, and EMaxFadeParams has 2.
         */
        public enum MVVEEffects_FadeParams
        {
            EFade_RGBColor,                    
            EFade_BlendFactor,                // 0-1.0f range
            EMaxFadeParams
        };
    
        public enum MVVEEffects_TextParams {
            /**
             * The ten transform constants, Coord, Opacity, Zoom and RotationDegree, take ordinals
             * 0 to 9.
             */
            EText_CoordX,
            EText_CoordY,
            EText_CoordZ,
            EText_Opacity,
            EText_ZoomX,
            EText_ZoomY,
            EText_ZoomZ,
            EText_RotationDegreeX,
            EText_RotationDegreeY,
            EText_RotationDegreeZ,
            /**
             * EText_AnimationID is ordinal 10 and EText_TextRendererParam is 11.
             */
            EText_AnimationID,
            EText_TextRendererParam,
    
            /**
             * EText_TextSize, EText_TextFontID and EText_TextAlignment take ordinals 12 to 14.
             */
            EText_TextSize,
            EText_TextFontID,
            EText_TextAlignment,
            
            // caption background control
            EText_BgGraphicID,
            /**
             * EText_BgGraphicID has ordinal 15. Its coordinate, opacity, zoom and rotation
             * constants follow at 16 to 25.
             */
            EText_BgGraphicCoordX,
            EText_BgGraphicCoordY,
            EText_BgGraphicCoordZ,
            EText_BgGraphicOpacity,
            EText_BgGraphicZoomX,
            EText_BgGraphicZoomY,
            EText_BgGraphicZoomZ,
            EText_BgGraphicRotationDegreeX,
            EText_BgGraphicRotationDegreeY,
            EText_BgGraphicRotationDegreeZ,
    
            /**
             * The caption background block repeats the BgGraphic order from ID through
             * RotationDegreeZ. Each of those eleven constants is its BgGraphic twin plus 11, so
             * EText_CaptionBgCoordX is 16 + 11 = 27.
             */
            EText_CaptionBgGraphicID,				// <= texture number for rendering
            EText_CaptionBgCoordX,					// <= 2D x position - corresponds to the top left of the caption
            EText_CaptionBgCoordY,					// <= 2D y position - corresponds to the top left of the caption
            EText_CaptionBgCoordZ,					// <= Z depth position - shift the caption in Z
            EText_CaptionBgOpacity,					// <= Opacity   0.0(alpha off) -> 1.0(alpha full) 
            EText_CaptionBgZoomX,					// <= Scaling of the caption in the x
            EText_CaptionBgZoomY,					// <= Scaling of the caption in the y
            EText_CaptionBgZoomZ,					// <= Scaling of the caption in the z
            EText_CaptionBgRotationDegreeX,			// <= rotation about x centre
            EText_CaptionBgRotationDegreeY,			// <= rotation about y centre
            EText_CaptionBgRotationDegreeZ,			// <= rotation about z centre
            /**
             * EText_CaptionBgAnimationID is ordinal 37 and has no BgGraphic twin.
             */
            EText_CaptionBgAnimationID,				// <= caption effects - Zooms / Fades etc
            /**
             * EText_AnimationStartTime is 38 and EText_AnimationEndTime is 39.
             */
            EText_AnimationStartTime,                // <= anim start time, range 0.f ~ 7.f
            EText_AnimationEndTime,                // <= anim end time, range 0.f ~ 7.f
                                                   
            
            /**
             * Ordinal 40, the count of text parameters.
             */
            EMaxTextParams
        };
    
        /**
         * Unlike the parameter enums, this one has no trailing count constant, so values().length
         * (23) gives the count. EText_AnimationGlow has ordinal 22.
         */
        public enum MVVEEffects_TextAnimationID  {
            EText_NoAnimation,
            EText_AnimationZoom,
            EText_AnimationZoomIn,
            EText_AnimationZoomOut,
            EText_AnimationZoomIntoFace,
            EText_AnimationRotateInX,
            EText_AnimationRotateOutX,
            EText_AnimationRotateInOutX,
            EText_AnimationRotateInY,
            EText_AnimationRotateOutY,
            EText_AnimationRotateInOutY,
            EText_AnimationFadeIn,
            EText_AnimationFadeOut,
            EText_AnimationFadeInOut,
            EText_AnimationScrollVertical,
            EText_AnimationScrollHorizontal,
            EText_AnimationSlideInOutX,
            EText_AnimationSlideInOutY,
            EText_AnimationDriftX,
            EText_AnimationDriftY,
            EText_AnimationMultiColor,
            EText_AnimationPerspectiveShadow,
            EText_AnimationGlow
        };
    
        public enum MVVEEffects_OverlayObjectParams
        {
            /**
             * The six canvas-relative size and position constants take ordinals 0 to 5.
             */
            EOverlayObject_ObjectWidth,        // 0-1.0f range - in percentage of canvas
            EOverlayObject_ObjectHeight,    // 0-1.0f range - in percentage of canvas
            EOverlayObject_CanvasWidth,        // 0-1.0f range - in percentage of canvas
            EOverlayObject_CanvasHeight,    // 0-1.0f range - in percentage of canvas
            EOverlayObject_CoordX,                // 0-1.0f range - in percentage of canvas
            EOverlayObject_CoordY,                // 0-1.0f range - in percentage of canvas
            /**
             * EOverlayObject_Opacity is 6, EOverlayObject_Zoom is 7, and the three rotations are 8
             * to 10.
             */
            EOverlayObject_Opacity,
            EOverlayObject_Zoom,
            EOverlayObject_RotationDegX,
            EOverlayObject_RotationDegY,
            EOverlayObject_RotationDegZ,
            /**
             * EOverlayObject_GraphicID through EOverlayObject_IsBlendEnabled take ordinals 11 to
             * 15.
             */
            EOverlayObject_GraphicID,
            EOverlayObject_IsImageOverlay,
            EOverlayObject_RGBColor,
            EOverlayObject_ColorIntensity,
            EOverlayObject_IsBlendEnabled,
    
            /**
             * The four sequence settings take ordinals 16 to 19.
             */
            EOverlayObject_OverlaySequence,
            EOverlayObject_OverlaysTotal,
            EOverlayObject_SequenceSpeed,
            EOverlayObject_SequenceRepeat,
    
            /**
             * EOverlayObject_OverlayIDk has ordinal k + 19. So OverlayID1 is 20 and OverlayID20 is
             * 39.
             */
            EOverlayObject_OverlayID1,
            EOverlayObject_OverlayID2,
            EOverlayObject_OverlayID3,
            EOverlayObject_OverlayID4,
            EOverlayObject_OverlayID5,
            EOverlayObject_OverlayID6,
            EOverlayObject_OverlayID7,
            EOverlayObject_OverlayID8,
            EOverlayObject_OverlayID9,
            EOverlayObject_OverlayID10,
            EOverlayObject_OverlayID11,
            EOverlayObject_OverlayID12,
            EOverlayObject_OverlayID13,
            EOverlayObject_OverlayID14,
            EOverlayObject_OverlayID15,
            EOverlayObject_OverlayID16,
            EOverlayObject_OverlayID17,
            EOverlayObject_OverlayID18,
            EOverlayObject_OverlayID19,
            EOverlayObject_OverlayID20,
    
            /**
             * EOverlayObject_TranslateZ is ordinal 40, EOverlayObject_AnimStartTime is 41 and
             * EOverlayObject_AnimDuration is 42.
             */
            EOverlayObject_TranslateZ,            // User defined value added to the default translateZ of a given overlay object
            EOverlayObject_AnimStartTime,        // Float value time in seconds that overlay animation starts
            EOverlayObject_AnimDuration,        // Float value time in seconds that overlay animation is complete. Animation duration = AnimEnd  - AnimStart    
        	    
            /**
             * Ordinal 43, the count of overlay object parameters.
             */
            EMaxOverlayObjectParams
        };
}
