/*
 * This is the starting state of the music screen, and it adds no behaviour of its own to
 * MusicActivityState.
 */
package com.dranoto.samc.music.activity.state;

public class MusicActivityEmptyState extends MusicActivityState {

}
