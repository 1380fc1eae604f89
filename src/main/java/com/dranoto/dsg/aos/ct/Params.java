/*
 * Base class for parameter holders; its main method does nothing.
 */
package com.dranoto.dsg.aos.ct;

public class Params {

	public static void main(String[] args) {
	}
}
