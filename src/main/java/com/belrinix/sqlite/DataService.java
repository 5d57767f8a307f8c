/*
 * Wraps one writable SQLite connection from MySQLiteOpenHelper, opened in the constructor and held
 * until close(). The devices table holds bound devices with their remote id, and the temporary
 * table holds devices waiting to be bound. The insert methods return 1 or -1. Queries return lists
 * that are empty rather than null on error. Updates and deletes swallow their exceptions.
 */
package com.belrinix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belrinix.base.Devices;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理SQLite数据
 * 
 */
public class DataService {

	private MySQLiteOpenHelper sqliteHelper;
	private SQLiteDatabase conn;

	/**
	 * Opening the writable database runs MySQLiteOpenHelper.onCreate on first use, so the tables
	 * exist before any query.
	 */
	public DataService(Context context) {
		sqliteHelper = new MySQLiteOpenHelper(context);
		conn = sqliteHelper.getWritableDatabase();
	}

	/**
	 * 保存设备数据
	 */
	public int insertDevice(Devices devices) {
		// A duplicate deviceId violates the primary key and returns -1. Because
		// setTransactionSuccessful was never reached, endTransaction rolls the insert back.
		String sql = "insert into devices(deviceId,groupType,deviceType,deviceModel,deviceName,ssid,mac,remoteId) values(?,?,?,?,?,?,?,?)";
		conn.beginTransaction();
		try {
			conn.execSQL(sql, new Object[] { devices.getDeviceId(), devices.getGroupType(), devices.getDeviceType(), devices.getDeviceModel(), devices.getDeviceName(), devices.getSsid(), devices.getMac(), devices.getRemoteDeviceId() });
			conn.setTransactionSuccessful();
			// The finally block still runs after this return and commits, because the transaction
			// was marked successful.
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			conn.endTransaction();
		}
	}

	/**
	 * 保存设备数据（临时状态）
	 */
	public int insertTemporary(Devices devices) {
		String sql = "insert into temporary(deviceId,groupType,deviceType,deviceModel,deviceName,ssid,mac) values(?,?,?,?,?,?,?)";
		conn.beginTransaction();
		try {
			conn.execSQL(sql, new Object[] { devices.getDeviceId(), devices.getGroupType(), devices.getDeviceType(), devices.getDeviceModel(), devices.getDeviceName(), devices.getSsid(), devices.getMac() });
			conn.setTransactionSuccessful();
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			conn.endTransaction();
		}
	}

	/*
	   * 获取设备列表
	   */
	public List<Devices> getDeviceList() {
		List<Devices> deviceList = new ArrayList<Devices>();
		String sql = "select * from devices";
		Cursor cursor = conn.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				Devices devices = new Devices();
				// The column indexes rely on "select *" following the CREATE TABLE order, with
				// remoteId at index 7. The stored state column (index 8) is not read; state is
				// always set to 0.
				devices.setDeviceId(cursor.getString(0));
				devices.setGroupType(cursor.getInt(1));
				devices.setDeviceType(cursor.getInt(2));
				devices.setDeviceModel(cursor.getInt(3));
				devices.setDeviceName(cursor.getString(4));
				devices.setSsid(cursor.getString(5));
				devices.setMac(cursor.getString(6));
				devices.setRemoteDeviceId(cursor.getLong(7));
				devices.setState(0);
				deviceList.add(devices);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return deviceList;
	}

	/**
	 * 判断设备是否存在
	 */
	public boolean isDeviceExist(String deviceId) {
		String sql = "select * from devices where deviceId=?";
		boolean result = false;
		Cursor cursor = conn.rawQuery(sql, new String[] { String.valueOf(deviceId) });
		try {
			if (cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * 查询临时设备
	 */
	public List<Devices> getTemporaryList() {
		List<Devices> deviceList = new ArrayList<Devices>();
		String sql = "select * from temporary";
		Cursor cursor = conn.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				Devices devices = new Devices();
				// The temporary table has only seven columns and no remoteId, so the remote id
				// stays at the Devices default.
				devices.setDeviceId(cursor.getString(0));
				devices.setGroupType(cursor.getInt(1));
				devices.setDeviceType(cursor.getInt(2));
				devices.setDeviceModel(cursor.getInt(3));
				devices.setDeviceName(cursor.getString(4));
				devices.setSsid(cursor.getString(5));
				devices.setMac(cursor.getString(6));
				deviceList.add(devices);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return deviceList;
	}

	/**
	 * 更新设备
	 */
	public void updateDevice(String deviceId, String deviceName, String deviceModel) {
		// deviceModel arrives as a String. The column has integer affinity, so numeric text such
		// as "2" is stored as a number.
		String sql = "update devices set deviceName=?,deviceModel=? where deviceId=?";
		try {
			conn.execSQL(sql, new Object[] { deviceName, deviceModel, deviceId });
		} catch (Exception e) {
			Log.e("5555555", "mmmmmmmmmmmmmmm:" + e.getMessage());
		}
	}

	/**
	 * 更新临时设备
	 */
	public void updateTemporaryDevice(String deviceId, String deviceName) {
		String sql = "update temporary set deviceName=? where deviceId=?";
		try {
			conn.execSQL(sql, new Object[] { deviceName, deviceId });
		} catch (Exception e) {
			Log.e("5555555", "mmmmmmmmmmmmmmm:" + e.getMessage());
		}
	}

	/**
	 * 更新设备的远程ID
	 */
	public void updateRemoteId(String deviceId, long remoteId) {
		// remoteId is a long, so the inlined text holds only digits and a possible minus sign.
		// Only the devices table is updated; the temporary row is removed separately by
		// deleteTemporaryDevice.
		String sql = "update devices set remoteId=" + remoteId + " where deviceId=?";
		try {
			conn.execSQL(sql, new Object[] { deviceId });
		} catch (Exception e) {
			Log.e("5555555", "mmmmmmmmmmmmmmm:" + e.getMessage());
		}
	}

	/*
	 * 删除设备
	 */
	public void deleteDevice(String deviceId) {
		String sql = "delete from devices where deviceId=?";
		try {
			conn.execSQL(sql, new Object[] { deviceId });
		} catch (Exception e) {
		}
	}

	/**
	 * 按远程ID删除设备
	 */
	public void deleteDeviceRemote(String remoteId) {
		// The remoteId column is declared "long", which gives it NUMERIC affinity, so a text
		// argument like "101" is converted before comparing and matches the stored 101.
		String sql = "delete from devices where remoteId=?";
		try {
			conn.execSQL(sql, new Object[] { remoteId });
		} catch (Exception e) {
		}
	}

	/**
	 * 删除所有设备
	 */
	public void deleteDeviceAll() {
		// Clears only the devices table and leaves temporary untouched.
		String sql = "delete from devices";
		try {
			conn.execSQL(sql);
		} catch (Exception e) {
		}
	}

	// 删除临时设备
	public void deleteTemporaryDevice(String deviceId) {
		String sql = "delete from temporary where deviceId=?";
		try {
			conn.execSQL(sql, new Object[] { deviceId });
		} catch (Exception e) {
		}
	}

	// 关闭数据库
	public void close() {
		// After this call, any further query on this instance fails, because conn is closed but
		// not replaced.
		if (conn != null) {
			conn.close();
		}
	}

}
