/*
 * Binds, unbinds and renames devices on the remote cloud service through the AC SDK, and sends raw
 * messages to bound devices. Every outcome is reported by broadcasting an Intent whose action is
 * the one passed to the constructor. Binding reads pending rows from the DataService temporary
 * table, sends a "bindDevice" request, stores the returned remote id in the devices table and
 * deletes the temporary row. Unbinding and renaming read pending lists from ShareMessage and write
 * back the entries that were not confirmed. The counters addedCount, unbindCount and renameCount
 * and the error flag are instance fields shared with the callbacks, so each batch method resets
 * them before it sends.
 */
package com.belrinix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.accloud.service.ACMsg;
import com.accloud.utils.PreferencesUtils;
import com.belrinix.application.Config;
import com.belrinix.application.MainApplication;
import com.belrinix.base.Devices;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.ShareMessage;

import java.util.List;

/**
 * 处理远程消息服务（数据有保存到远程服务器）
 */
public class RemoteMessageService {

	/**
	 * Read once from preferences, falling back to Config.SUBDOMAIN; the delete and rename methods
	 * read it again into a local variable.
	 */
	private String subDomain;
	private Context context;
	/**
	 * Used as the action of every broadcast, so receivers filter on it.
	 */
	private String action;

	public RemoteMessageService(Context context, String action) {
		this.context = context;
		this.action = action;
		this.subDomain = PreferencesUtils.getString(context, "subDomain", Config.SUBDOMAIN);
	}

	/**
	 * 添加远程设备（返回1是成功；0是没有临时状态的设备；-1是没有网络或远程服务器失败）
	 */
	private int addedCount = 0;

	/**
	 * The "success" extra is -1 with no network and 0 with no temporary rows. Otherwise it is 1 if
	 * no bind failed, or -1 once any bind failed. "finish" is always 1. The broadcast goes out
	 * when addedCount reaches size. Example: with 3 devices where the second fails, the third
	 * callback broadcasts success -1.
	 */
	public void addRemoteDeviceAll() {
		final DataService dataService = new DataService(context);
		final List<Devices> tempList = dataService.getTemporaryList();
		final Intent intent = new Intent(action);
		intent.putExtra("finish", 1);
		// The network is checked before the list size, so having no network and no rows gives -1,
		// not 0.
		if (!NetworkChecker.isNetworkConnected(context)) {
			intent.putExtra("success", -1);
			MainApplication.getInstance().sendBroadcast(intent);
			return;
		}
		if (tempList == null || tempList.size() < 1) {
			intent.putExtra("success", 0);
			MainApplication.getInstance().sendBroadcast(intent);
			return;
		}
		// Reset before sending so a previous batch's failure or count does not carry into this
		// one.
		error = 1;
		addedCount = 0;
		final int size = tempList.size();
		ACMsg req = new ACMsg();
		req.setName("bindDevice");
		for (int i = 0; i < tempList.size(); i++) {
			final String deviceId = tempList.get(i).getDeviceId();
			// Five comma-separated fields: name, ssid, groupType, deviceType, deviceModel, for
			// example "Lamp,HomeNet,1,2,1".
			String deviceName = tempList.get(i).getDeviceName() + "," + tempList.get(i).getSsid() + "," + tempList.get(i).getGroupType() + "," + tempList.get(i).getDeviceType() + "," + tempList.get(i).getDeviceModel();
			// The local id with "0000" appended, for example "A1B2" becomes "A1B20000".
			req.put("physicalDeviceId", deviceId + "0000");
			req.put("deviceName", deviceName);
			AC.sendToService(subDomain, Config.serviceName, 2, req, new PayloadCallback<ACMsg>() {
				@Override
				public void success(ACMsg output) {
					// The reply's "deviceId" becomes devices.remoteId. Removing the temporary row
					// keeps the next batch from sending this device again.
					long remoteId = (Long) output.get("deviceId");
					dataService.updateRemoteId(deviceId, remoteId);
					dataService.deleteTemporaryDevice(deviceId);
					intent.putExtra("success", error);
					// Only the callback that brings addedCount up to size broadcasts; the earlier
					// ones just update the extra.
					if (++addedCount == size) {
						MainApplication.getInstance().sendBroadcast(intent);
					}
				}

				@Override
				public void error(ACException exception) {
					// The error flag stays -1 for the rest of the batch, so later success
					// callbacks also report -1.
					error = -1;
					intent.putExtra("success", error);
					if (++addedCount == size) {
						MainApplication.getInstance().sendBroadcast(intent);
					}
					Log.e("FFFFFFF", "addRemoteDeviceAll--false: " + exception.getErrorCode() + "," + exception.getMessage() + "," + addedCount + "," + size);
				}
			});
		}
	}

	private int first = 0;
	/**
	 * Holds 1 while the current addRemoteDeviceAll batch has no failures, and -1 after any
	 * failure.
	 */
	private int error = 0;

	/**
	 * The broadcast carries the Devices object under "device". "success" is 0 for a null device or
	 * no network, 1 after the remote id is stored, and -1 on a service error. This broadcast has
	 * no "finish" extra.
	 */
	public void addRemoteDevice(final Devices device) {
		final Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putSerializable("device", device);
		intent.putExtras(bundle);
		if (device == null || !NetworkChecker.isNetworkConnected(context)) {
			intent.putExtra("success", 0);
			MainApplication.getInstance().sendBroadcast(intent);
			return;
		}
		Log.e("AAAAAAAA", "addRemoteDevice------------------------");
		ACMsg req = new ACMsg();
		req.setName("bindDevice");
		final String deviceId = device.getDeviceId();
		String deviceName = device.getDeviceName() + "," + device.getSsid() + "," + device.getGroupType() + "," + device.getDeviceType() + "," + device.getDeviceModel();
		req.put("physicalDeviceId", deviceId + "0000");
		req.put("deviceName", deviceName);
		Log.e("AAAAAAAA", "addRemoteDevice- nnnnnnn-----------------------" + deviceName);
		AC.sendToService(subDomain, Config.serviceName, 2, req, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg output) {
				long remoteId = (Long) output.get("deviceId");
				Log.e("AAAAAAAA", "addRemoteDevice----------------------success--" + output.get("deviceId"));
				DataService dataService = new DataService(context);
				dataService.updateRemoteId(device.getDeviceId(), remoteId);
				dataService.deleteTemporaryDevice(deviceId);
				intent.putExtra("success", 1);
				MainApplication.getInstance().sendBroadcast(intent);
			}

			@Override
			public void error(ACException exception) {
				intent.putExtra("success", -1);
				MainApplication.getInstance().sendBroadcast(intent);
				Log.e("FFFFFFF", "addRemoteDevice--false---" + exception.getErrorCode() + "," + exception.getMessage());
			}
		});
	}

	/**
	 * 删除远程设备
	 */
	private int unbindCount = 0;

	/**
	 * Pending remote ids are stored comma-separated, for example "101,102". Each id is unbound,
	 * and the ids that were not confirmed are saved back so they stay pending. With empty content,
	 * this broadcasts "finish" at once without calling the service.
	 */
	public void deleteRemoteDevice() {
		String content = ShareMessage.readLocalDelete(context);
		final Intent intent = new Intent(action);
		intent.putExtra("finish", 1);
		if (content == null || content.length() < 1) {
			MainApplication.getInstance().sendBroadcast(intent);
			return;
		}
		final String[] deviceArr = content.split(",");
		String subDomain = PreferencesUtils.getString(context, "subDomain", Config.SUBDOMAIN);
		unbindCount = 0;
		for (int i = 0; i < deviceArr.length; i++) {
			unbindCount++;
			final int index = i;
			Log.e("llll", "000000000000:" + deviceArr[i] + "," + content);
			// Long.parseLong throws NumberFormatException for a non-numeric entry, and nothing
			// here catches it.
			AC.bindMgr().unbindDevice(subDomain, Long.parseLong(deviceArr[i]), new VoidCallback() {
				@Override
				public void success() {
					// Blanking the entry marks it done, and the rebuild loop below skips blank
					// entries.
					deviceArr[index] = "";
					if (unbindCount == deviceArr.length) {
						String str = "";
						// Example: ["", "102"] builds ",102", which is trimmed to "102". If every
						// entry is blank, "" is saved, which clears the pending list.
						for (int j = 0; j < deviceArr.length; j++) {
							if (deviceArr[j].length() > 0) {
								str += "," + deviceArr[j];
							}
						}
						Log.e("DDDDDDD", "delete ======================ALL:" + str);
						if (str.length() > 1) {
							str = str.substring(1);
						}
						ShareMessage.saveLocalDelete(context, str);
						MainApplication.getInstance().sendBroadcast(intent);
					}
				}

				@Override
				public void error(ACException exception) {
					// A failed entry keeps its value in deviceArr, so it survives when a success
					// callback rewrites the list.
					if (unbindCount == deviceArr.length) {
						MainApplication.getInstance().sendBroadcast(intent);
					}
				}
			});
		}
	}

	/**
	 * 更改远程名称
	 */
	private int renameCount = 0;

	/**
	 * Entries are separated by ":" and each is "remoteId,newName", for example
	 * "101,Kitchen:102,Hall". A name must contain neither ":" nor ",", and an entry without a
	 * comma throws ArrayIndexOutOfBoundsException at tempArr[1].
	 */
	public void renameRemoteDevice() {
		String content = ShareMessage.readLocalRename(context);
		final Intent intent = new Intent(action);
		intent.putExtra("finish", 1);
		if (content == null || content.length() < 1) {
			MainApplication.getInstance().sendBroadcast(intent);
			return;
		}
		final String[] deviceArr = content.split(":");
		String subDomain = PreferencesUtils.getString(context, "subDomain", Config.SUBDOMAIN);
		renameCount = 0;
		for (int i = 0; i < deviceArr.length; i++) {
			renameCount++;
			final int index = i;
			final String[] tempArr = deviceArr[i].split(",");
			AC.bindMgr().changeName(subDomain, Long.parseLong(tempArr[0]), tempArr[1], new VoidCallback() {
				@Override
				public void success() {
					deviceArr[index] = "";
					if (renameCount == deviceArr.length) {
						String str = "";
						for (int j = 0; j < deviceArr.length; j++) {
							if (deviceArr[j].length() > 0) {
								// 条目之间用":"分隔，与读取时的拆分一致
								str += ":" + deviceArr[j];
							}
						}
						Log.e("DDDDDDD", "rename ALL:" + str);
						// Drops the leading ":" added by the join loop.
						if (str.length() > 1) {
							str = str.substring(1);
						}
						ShareMessage.saveLocalRename(context, str);
						MainApplication.getInstance().sendBroadcast(intent);
					}
				}

				@Override
				public void error(ACException exception) {
					if (renameCount == deviceArr.length) {
						MainApplication.getInstance().sendBroadcast(intent);
					}
				}
			});
		}
	}

	/**
	 * 发送并接收远程数据
	 */
	public void sendMessageRemote(final long deviceId, String message) {
		Log.e("sendMessageRemote", "--------------" + deviceId + "," + message);
		// An id below 1 means the device has no remote id (devices.remoteId defaults to 0), so
		// nothing is sent and nothing is broadcast.
		if (deviceId < 1) {
			return;
		}
		// A reply is broadcast under "message" only when its text is longer than 10 characters.
		// Errors are only logged.
		AC.bindMgr().sendToDeviceWithOption(subDomain, deviceId, getDeviceMsg(message), 4, new PayloadCallback<ACDeviceMsg>() {
			@Override
			public void success(ACDeviceMsg msg) {
				String message = parseDeviceMsg(msg);
				if (message != null && message.length() > 10) {
					Intent intent = new Intent(action);
					intent.putExtra("message", message);
					MainApplication.getInstance().sendBroadcast(intent);
				}
			}

			@Override
			public void error(ACException exception) {
				Log.e("FFFFFFF", exception.getErrorCode() + "," + exception.getMessage());
			}
		});
	}

	/**
	 * Encodes the text with the platform default charset under the message code
	 * Config.LIGHT_MSGCODE.
	 */
	private ACDeviceMsg getDeviceMsg(String message) {
		return new ACDeviceMsg(Config.LIGHT_MSGCODE, message.getBytes());
	}

	/**
	 * Returns null when msg or its content is null, or when decoding throws; otherwise decodes the
	 * bytes with the default charset.
	 */
	private String parseDeviceMsg(ACDeviceMsg msg) {
		String message = null;
		byte[] b = null;
		try {
			if (msg != null) {
				b = msg.getContent();
			}
			if (b != null) {
				message = new String(b);
			}
		} catch (Exception ex) {
		}
		return message;
	}
}
