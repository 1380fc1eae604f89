/*
 * Default state of the highlight import screen, with no behaviour of its own.
 */
package com.dranoto.samc.importhighlight.activity.state;

public class ImportHighlightDefaultActivityState extends ImportHighlightActivityState {
}
