/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

import android.util.Log;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Accounts by phone number, SMS codes (logged instead of sent) and the signed-in user. */
public class ACAccountMgr {
	private static class Account {
		long userId;
		String password;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();
	private Account current;

	/** The signed-in user's id, or 0. */
	long currentUserId() {
		return current == null ? 0 : current.userId;
	}

	public void sendVerifyCode(String phone, int template, VoidCallback callback) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		Log.i("ACAccountMgr", "SMS to " + phone + ": code " + code);
		AC.done(callback, null);
	}

	public void checkVerifyCode(String phone, String code, PayloadCallback<Boolean> callback) {
		AC.answer(callback, code != null && code.equals(codes.get(phone)));
	}

	public void checkExist(String phone, PayloadCallback<Boolean> callback) {
		AC.answer(callback, accounts.containsKey(phone));
	}

	public void register(String email, String phone, String password, String nickname, String code,
			PayloadCallback<ACUserInfo> callback) {
		if (code == null || !code.equals(codes.get(phone))) {
			AC.fail(callback, new ACException(3014, "wrong verify code"));
		} else if (accounts.containsKey(phone)) {
			AC.fail(callback, new ACException(3502, "account already exists"));
		} else {
			Account account = new Account();
			account.userId = accounts.size() + 1;
			account.password = password;
			accounts.put(phone, account);
			AC.answer(callback, new ACUserInfo(account.userId));
		}
	}

	public void login(String phone, String password, PayloadCallback<ACUserInfo> callback) {
		Account account = accounts.get(phone);
		if (account == null || !account.password.equals(password)) {
			AC.fail(callback, new ACException(3504, "wrong phone or password"));
		} else {
			current = account;
			AC.answer(callback, new ACUserInfo(account.userId));
		}
	}

	public void changePassword(String oldPassword, String newPassword, VoidCallback callback) {
		if (current == null || !current.password.equals(oldPassword)) {
			AC.done(callback, new ACException(3504, "wrong password"));
		} else {
			current.password = newPassword;
			AC.done(callback, null);
		}
	}

	public void resetPassword(String phone, String password, String code, PayloadCallback<ACUserInfo> callback) {
		Account account = accounts.get(phone);
		if (code == null || !code.equals(codes.get(phone))) {
			AC.fail(callback, new ACException(3014, "wrong verify code"));
		} else if (account == null) {
			AC.fail(callback, new ACException(3501, "no such account"));
		} else {
			account.password = password;
			AC.answer(callback, new ACUserInfo(account.userId));
		}
	}
}
