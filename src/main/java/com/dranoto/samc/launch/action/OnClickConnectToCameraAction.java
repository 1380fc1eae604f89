/*
 * On a list-item click, calls resetStore on the application's shared device connection, runs the
 * Wi-Fi handler's check, then passes that same connection to DeviceConnect.searchDevices with 0 as
 * the last argument.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.device.DeviceConnect;
import com.dranoto.samc.util.ContextUtil;

public class OnClickConnectToCameraAction extends AdapterViewItemAction implements SamcConstants{

	@Override
	public void execute(Context context) {
		SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
		samcApplication.getDeviceConnect().resetStore();
		samcApplication.getWifiHandler().check();
		DeviceConnect.searchDevices(context, samcApplication.getDeviceConnect(), 0);
	}
}
