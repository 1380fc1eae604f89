/*
 * Default import-video state, with no members beyond ImportVideoActivityState.
 */
package com.dranoto.samc.importvideo.activity.state;

public class ImportVideoDefaultActivityState extends ImportVideoActivityState {

}
