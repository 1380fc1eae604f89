/*
 * Parameter holder that adds output settings to the base Params.
 */
package com.dranoto.dsg.aos.ct;

public class CTParams extends Params {
	public OutputParams outputParams;
}
