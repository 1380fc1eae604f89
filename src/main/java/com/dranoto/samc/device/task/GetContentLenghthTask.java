/*
 * Reads a DeviceItem's size from the Content-Length header of its URL on the DeviceStore HTTP
 * thread, stores it on the item and shows it in megabytes in a TextView. The TextView's tag holds
 * the item it currently shows. The tag is checked before the request, after it and in the UI
 * runnable, so a view rebound to another item drops the result.
 */
package com.dranoto.samc.device.task;

import android.content.Context;
import android.widget.TextView;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.DeviceItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetContentLenghthTask {
	
	private static final String TAG = GetContentLenghthTask.class.getName();
	
	public static void getContentLengthAndSet(Context context, final DeviceItem deviceVideoItem, final TextView textViewSize) {
		textViewSize.setTag(deviceVideoItem);
		LooperThread.post(DeviceStore.HTTP_SERVER_THREAD, new Runnable() {
			
			@Override
			public void run() {
				if (!deviceVideoItem.equals(textViewSize.getTag())) {
					return;
				}
				
				try {
					URL url = new URL(deviceVideoItem.getUrl());
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					String contentLength = urlConnection.getHeaderField("Content-Length");
					// A missing header is treated as zero bytes, which shows as "0MB".
					if (contentLength == null) {
						contentLength = "0";
					}
					
					long size = Long.valueOf(contentLength);
					deviceVideoItem.setSize(size);
					
					if (!deviceVideoItem.equals(textViewSize.getTag())) {
						urlConnection.disconnect();
						return;
					}
					
					textViewSize.post(new Runnable() {
						
						@Override
						public void run() {
							if (!deviceVideoItem.equals(textViewSize.getTag())) {
								return;
							}
							
							// Decimal megabytes with integer division: 2,500,000 bytes gives
							// 2500000 / 1000000 = 2, shown as "2MB".
							textViewSize.setText(String.format("%dMB", deviceVideoItem.getSize() / (1000 * 1000)));
						}
						
					});
					
					urlConnection.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
