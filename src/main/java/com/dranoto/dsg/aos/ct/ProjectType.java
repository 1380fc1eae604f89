/*
 * Enumerates the two project kinds, a movie or a timelapse.
 */
package com.dranoto.dsg.aos.ct;

public enum ProjectType {
    MOVIE,
    TIMELAPSE,
}
