package com.dranoto.samc.projectlist.activity.state;

/**
 * The project list's only state; it adds nothing to its parent.
 */
public class ProjectListActivityDefaltState extends ProjectListActivityState {

}
