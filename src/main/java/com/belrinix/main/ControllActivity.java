/*
 * Android control screen for one device. It sends short text commands of the form "/Sxx/value\n"
 * and redraws its buttons, icons and readouts from the status reports that come back. linkToDevice
 * reads the device from the launching intent. Link states 1 and 2 open a TCP service on a
 * background thread, with retries. State 3 uses RemoteMessageService plus a push-table
 * subscription. Reports arrive either as a TCP_MESSAGE broadcast (registered only between onResume
 * and onPause) or as a push payload, and both paths go through updateDeviceState.
 * updateDeviceState rewrites the shared state and level fields that the click handlers and
 * setSeekBar read, so each tap acts on the last reported device state.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACObject;
import com.accloud.service.ACPushMgr;
import com.accloud.service.ACPushReceive;
import com.accloud.service.ACPushTable;
import com.belrinix.application.Config;
import com.belrinix.base.Devices;
import com.belrinix.base.Result;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.service.TCPMessageService;
import com.belrinix.utils.JsonUtil;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;

import java.util.regex.Pattern;

public class ControllActivity extends Activity {

	/**
	 * Action string passed to both TCPMessageService and RemoteMessageService, and the only action
	 * tcpBroadcastReceiver filters on, so local reports reach updateDeviceState through this name.
	 */
	private String TCP_BROADCAST_ACTION = "TCP_MESSAGE";
	private String UDP_BROADCAST_ACTION = "UDP_MESSAGE";
	/**
	 * Action the network receiver filters on; its intent carries an int extra "net_state", where 0
	 * is the only value this screen reacts to.
	 */
	private String NETCHANGED = "NET-STATE-CHANGED";

	private Button but_back, but_setting, but_hide;
	private LinearLayout layout_button, layout_setting;
	private SeekBar bar_sterilize, bar_wind, bar_dry, bar_voice, bar_lamp;

	private Animation showAction, hiddenAction;
	/**
	 * True while the settings panel is hidden and the button row is shown; the setting button
	 * flips it and the hide button forces it back to true.
	 */
	private boolean isHide = true;
	private Devices device = null;
	/**
	 * Copied from device.getState() in linkToDevice; sendMessageToHost routes only state 3
	 * remotely, so every other value, including 0, goes to the local TCP path.
	 */
	private int linkState = 0;// 连接状态 1,直接连接 2,局域网连接 ，3，远程连接 ， 0，连接失败
	private String wifiSSID = null;
	private String host = null;
	private int port = 0;
	/**
	 * Created only for link states 1 and 2; handler message 1000 dismisses it after both the
	 * successful connect and the tenth failed attempt.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Counts failed connect attempts across the chain of retry threads; startMessageService stops
	 * retrying when it reaches 10.
	 */
	private int link = 0;// 连接次数控制

	// 远程服务
	private RemoteMessageService remoteService = null;

	// 信息
	private ImageView img_aut_wind, img_aut_dry, img_lamp, img_sterilize, img_wind, img_dry, img_voice,img_up,img_down;
	private TextView txt_temp, txt_temp1, txt_temp2, txt_humidit;
	private TextView txt_humidit1, txt_humidit2, txt_lamp, txt_sterilize;
	private TextView txt_wind, txt_dry, txt_dry1, txt_dry2;
	// 设置值
	private int lampState = 0;// 照明灯
	private int sterilizeState = 0;// 杀菌灯
	private int windState = 0;// 风幕
	/**
	 * 0 means neither direction is active, 1 up, 2 down, parsed from D11; the up and down handlers
	 * use it to decide between starting and stopping.
	 */
	private int upDownState = 0;
	private int dryState = 0;// 烘手机
	private int presetLevel = 60;
	private int sterilizeLevel = 0;
	private int windLevel = 0;
	private int lampLevel = 0;
	private int dryLevel = 0;
	private int voiceLevel = 0;
	private int autoWindState = 0;// 自动风机
	private int autoDryState = 0;// 自动风干

	// 广播接收
	private BroadcastReceiver tcpBroadcastReceiver = null;
	private BroadcastReceiver netStateBroadcastReceiver = null;

	// 自动风机/风干 加设置 点击按钮控制
	private boolean autoWind = false;
	/**
	 * Set together with autoWindState and autoDryState in updateDeviceState; while either is true,
	 * the sterilize, wind and dry buttons are drawn with their off image even when the function
	 * reports on.
	 */
	private boolean autoDry = false;

	private OnClickListener button_back_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener button_setting_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flipping first means the branch below describes the new state; opening the panel
			// calls setSeekBar afterwards so the bars show the most recently reported levels, not
			// stale drags.
			isHide = !isHide;
			if (isHide) {
				layout_button.setVisibility(View.VISIBLE);
				layout_setting.startAnimation(hiddenAction);
				layout_setting.setVisibility(View.GONE);
				but_setting.setBackgroundResource(R.drawable.button_settingon);
			} else {
				layout_setting.startAnimation(showAction);
				layout_setting.setVisibility(View.VISIBLE);
				layout_button.setVisibility(View.GONE);
				but_setting.setBackgroundResource(R.drawable.button_settingoff);
				setSeekBar();
			}

		}
	};

	private OnClickListener button_hide_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			isHide = true;
			layout_button.setVisibility(View.VISIBLE);
			layout_setting.startAnimation(hiddenAction);
			layout_setting.setVisibility(View.GONE);
			but_setting.setBackgroundResource(R.drawable.button_settingon);
		}
	};

	/**
	 * Sends 0 when the device already reports moving up (state 1), otherwise 1; for example, with
	 * upDownState 2, a tap here sends "/S04/1\n" to switch direction.
	 */
	private OnClickListener button_up_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "";
			if (upDownState == 1) {
				str = "/S04/" + "0\n";
			} else {
				str = "/S04/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};
	
	/**
	 * Mirror of the up handler using value 2: with upDownState 2 a tap sends "/S04/0\n", otherwise
	 * "/S04/2\n".
	 */
	private OnClickListener button_down_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "";
			if (upDownState == 2) {
				str = "/S04/" + "0\n";
			} else {
				str = "/S04/" + "2\n";
			}
			sendMessageToHost(str);
		}
	};

	/**
	 * Toggle pattern used by the handlers that follow: send 1 when the reported state is 0,
	 * otherwise 0. This handler uses S12, auto dry uses S13, wind S03, dry S05, sterilize S02 and
	 * lamp S01, each terminated by a newline like the "/S00\n" status request.
	 */
	private OnClickListener button_autwind_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S12/" + "0\n";
			if (autoWindState == 0) {
				str = "/S12/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private OnClickListener button_autdry_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S13/" + "0\n";
			if (autoDryState == 0) {
				str = "/S13/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private OnClickListener button_wind_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S03/" + "0\n";
			if (windState == 0) {
				str = "/S03/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private OnClickListener button_dry_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S05/" + "0\n";
			if (dryState == 0) {
				str = "/S05/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private OnClickListener button_sterilize_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S02/" + "0\n";
			if (sterilizeState == 0) {
				str = "/S02/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private OnClickListener button_lamp_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String str = "/S01/" + "0\n";
			if (lampState == 0) {
				str = "/S01/" + "1\n";
			}
			sendMessageToHost(str);
		}
	};

	private Button but_wind, but_dry, but_sterilize, but_lamp;
	private Button but_up,but_down,but_aut_wind, but_aut_dry;
	private Button but_save1, but_save2, but_save3, but_save4, but_save5;
	/**
	 * Converts the snapped bar positions 0/10/20 into levels 1–3 and sends them with S07. Any
	 * other progress leaves sterilizeLevel unchanged, so the previously stored level is sent
	 * again.
	 */
	private OnClickListener button_save1_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (bar_sterilize.getProgress()) {
			case 0:
				sterilizeLevel = 1;
				break;
			case 10:
				sterilizeLevel = 2;
				break;
			case 20:
				sterilizeLevel = 3;
				break;

			default:
				break;
			}
			String str = "/S07/" + sterilizeLevel + "\n";
			sendMessageToHost(str);
		}
	};

	/**
	 * Snapped wind positions 0, 30, 60, 90 and 120 map to levels 1–5 for S08; for example, 90
	 * sends "/S08/4\n". An unsnapped position resends the stored windLevel.
	 */
	private OnClickListener button_save2_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (bar_wind.getProgress()) {
			case 0:
				windLevel = 1;
				break;
			case 30:
				windLevel = 2;
				break;
			case 60:
				windLevel = 3;
				break;
			case 90:
				windLevel = 4;
				break;
			case 120:
				windLevel = 5;
				break;

			default:
				break;
			}
			String str = "/S08/" + windLevel + "\n";
			sendMessageToHost(str);
		}
	};

	/**
	 * Same 30-step mapping as wind, giving levels 1–5, sent with S10; any other progress resends
	 * the stored dryLevel.
	 */
	private OnClickListener button_save3_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (bar_dry.getProgress()) {
			case 0:
				dryLevel = 1;
				break;
			case 30:
				dryLevel = 2;
				break;
			case 60:
				dryLevel = 3;
				break;
			case 90:
				dryLevel = 4;
				break;
			case 120:
				dryLevel = 5;
				break;
			default:
				break;
			}
			String str = "/S10/" + dryLevel + "\n";

			sendMessageToHost(str);
			Log.e("eee", "bar_lamp:" + bar_dry.getProgress());
		}
	};

	/**
	 * Volume is zero-based, unlike the other levels: positions 0/10/20/30 map to 0–3 and are sent
	 * with S11.
	 */
	private OnClickListener button_save4_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (bar_voice.getProgress()) {
			case 0:
				voiceLevel = 0;
				break;
			case 10:
				voiceLevel = 1;
				break;
			case 20:
				voiceLevel = 2;
				break;
			case 30:
				voiceLevel = 3;
				break;
			default:
				break;
			}
			String str = "/S11/" + voiceLevel + "\n";
			sendMessageToHost(str);
		}
	};

	/**
	 * Lamp has six positions, 0 to 150 in steps of 30, mapping to levels 0–5 for S09; for example,
	 * 120 sends "/S09/4\n".
	 */
	private OnClickListener button_save5_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (bar_lamp.getProgress()) {
			case 0:
				lampLevel = 0;
				break;
			case 30:
				lampLevel = 1;
				break;
			case 60:
				lampLevel = 2;
				break;
			case 90:
				lampLevel = 3;
				break;
			case 120:
				lampLevel = 4;
				break;
			case 150:
				lampLevel = 5;
				break;
			default:
				break;
			}
			String str = "/S09/" + lampLevel + "\n";
			sendMessageToHost(str);
			Log.e("eee", "bar_lamp:" + bar_lamp.getProgress());
		}
	};

	/**
	 * On release the bar snaps to the nearest stop of 0/10/20, with midpoints at 5 and 15; for
	 * example, 14 becomes 10 and 15 becomes 20. This guarantees the save handler sees one of its
	 * switch cases.
	 */
	private OnSeekBarChangeListener seek_sterilize_change = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int p = seekBar.getProgress();
			if (p < 5) {
				bar_sterilize.setProgress(0);
			} else if (p >= 5 && p < 15) {
				bar_sterilize.setProgress(10);
			} else {
				bar_sterilize.setProgress(20);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Snaps to the nearest multiple of 30 up to 120, with boundaries at 15, 45, 75 and 105; for
	 * example, 100 becomes 90 and 105 becomes 120.
	 */
	private OnSeekBarChangeListener seek_wind_change = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int p = seekBar.getProgress();
			if (p < 15) {
				bar_wind.setProgress(0);
			} else if (p >= 15 && p < 45) {
				bar_wind.setProgress(30);
			} else if (p >= 45 && p < 75) {
				bar_wind.setProgress(60);
			} else if (p >= 75 && p < 105) {
				bar_wind.setProgress(90);
			} else {
				bar_wind.setProgress(120);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Same five stops and boundaries as the wind bar, so save3 always receives 0, 30, 60, 90 or
	 * 120 after a drag.
	 */
	private OnSeekBarChangeListener seek_dry_change = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int p = seekBar.getProgress();
			if (p < 15) {
				bar_dry.setProgress(0);
			} else if (p >= 15 && p < 45) {
				bar_dry.setProgress(30);
			} else if (p >= 45 && p < 75) {
				bar_dry.setProgress(60);
			} else if (p >= 75 && p < 105) {
				bar_dry.setProgress(90);
			} else {
				bar_dry.setProgress(120);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Four stops, 0/10/20/30; anything from 25 up snaps to 30.
	 */
	private OnSeekBarChangeListener seek_voice_change = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int p = seekBar.getProgress();
			if (p < 5) {
				bar_voice.setProgress(0);
			} else if (p >= 5 && p < 15) {
				bar_voice.setProgress(10);
			} else if (p >= 15 && p < 25) {
				bar_voice.setProgress(20);
			} else {
				bar_voice.setProgress(30);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Six stops up to 150; the extra boundary at 135 separates 120 from 150.
	 */
	private OnSeekBarChangeListener seek_lamp_change = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int p = seekBar.getProgress();
			if (p < 15) {
				bar_lamp.setProgress(0);
			} else if (p >= 15 && p < 45) {
				bar_lamp.setProgress(30);
			} else if (p >= 45 && p < 75) {
				bar_lamp.setProgress(60);
			} else if (p >= 75 && p < 105) {
				bar_lamp.setProgress(90);
			} else if (p >= 105 && p < 135) {
				bar_lamp.setProgress(120);
			} else {
				bar_lamp.setProgress(150);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controll);

		but_back = (Button) findViewById(R.id.but_back);
		but_setting = (Button) findViewById(R.id.but_setting);
		but_hide = (Button) findViewById(R.id.but_hide);
		layout_button = (LinearLayout) findViewById(R.id.layout_button);
		layout_setting = (LinearLayout) findViewById(R.id.layout_setting);
		bar_sterilize = (SeekBar) findViewById(R.id.bar_sterilize);
		bar_wind = (SeekBar) findViewById(R.id.bar_wind);
		bar_dry = (SeekBar) findViewById(R.id.bar_dry);
		bar_voice = (SeekBar) findViewById(R.id.bar_voice);
		bar_lamp = (SeekBar) findViewById(R.id.bar_lamp);

		but_back.setOnClickListener(button_back_click);
		but_setting.setOnClickListener(button_setting_click);
		but_hide.setOnClickListener(button_hide_click);

		bar_sterilize.setOnSeekBarChangeListener(seek_sterilize_change);
		bar_wind.setOnSeekBarChangeListener(seek_wind_change);
		bar_dry.setOnSeekBarChangeListener(seek_dry_change);
		bar_voice.setOnSeekBarChangeListener(seek_voice_change);
		bar_lamp.setOnSeekBarChangeListener(seek_lamp_change);

		// 信息
		img_voice = (ImageView) findViewById(R.id.img_voice);
		img_up = (ImageView) findViewById(R.id.img_up);
		img_down = (ImageView) findViewById(R.id.img_down);
		img_sterilize = (ImageView) findViewById(R.id.img_sterilize);
		img_lamp = (ImageView) findViewById(R.id.img_lamp);
		img_wind = (ImageView) findViewById(R.id.img_wind);
		img_dry = (ImageView) findViewById(R.id.img_dry);
		img_aut_wind = (ImageView) findViewById(R.id.img_aut_wind);
		img_aut_dry = (ImageView) findViewById(R.id.img_aut_dry);

		txt_temp = (TextView) findViewById(R.id.txt_temp);
		txt_temp1 = (TextView) findViewById(R.id.txt_temp1);
		txt_temp2 = (TextView) findViewById(R.id.txt_temp2);
		txt_humidit = (TextView) findViewById(R.id.txt_humidit);
		txt_humidit1 = (TextView) findViewById(R.id.txt_humidit1);
		txt_humidit2 = (TextView) findViewById(R.id.txt_humidit2);
		txt_lamp = (TextView) findViewById(R.id.txt_lamp);
		txt_sterilize = (TextView) findViewById(R.id.txt_sterilize);
		txt_wind = (TextView) findViewById(R.id.txt_wind);
		txt_dry = (TextView) findViewById(R.id.txt_dry);
		txt_dry1 = (TextView) findViewById(R.id.txt_dry1);
		txt_dry2 = (TextView) findViewById(R.id.txt_dry2);

		// 开关
		but_up = (Button) findViewById(R.id.but_up);
		but_down = (Button) findViewById(R.id.but_down);
		but_aut_wind = (Button) findViewById(R.id.but_aut_wind);
		but_aut_dry = (Button) findViewById(R.id.but_aut_dry);
		but_wind = (Button) findViewById(R.id.but_wind);
		but_dry = (Button) findViewById(R.id.but_dry);
		but_sterilize = (Button) findViewById(R.id.but_sterilize);
		but_lamp = (Button) findViewById(R.id.but_lamp);

		// 保存
		but_save1 = (Button) findViewById(R.id.but_save1);
		but_save2 = (Button) findViewById(R.id.but_save2);
		but_save3 = (Button) findViewById(R.id.but_save3);
		but_save4 = (Button) findViewById(R.id.but_save4);
		but_save5 = (Button) findViewById(R.id.but_save5);

		but_up.setOnClickListener(button_up_click);
		but_down.setOnClickListener(button_down_click);
		but_aut_wind.setOnClickListener(button_autwind_click);
		but_aut_dry.setOnClickListener(button_autdry_click);
		but_wind.setOnClickListener(button_wind_click);
		but_dry.setOnClickListener(button_dry_click);
		but_sterilize.setOnClickListener(button_sterilize_click);
		but_lamp.setOnClickListener(button_lamp_click);

		but_save1.setOnClickListener(button_save1_click);
		but_save2.setOnClickListener(button_save2_click);
		but_save3.setOnClickListener(button_save3_click);
		but_save4.setOnClickListener(button_save4_click);
		but_save5.setOnClickListener(button_save5_click);

		// Slides the panel down from one own-height above into place over 200 ms; hiddenAction
		// below does the reverse over 500 ms.
		showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, // x1
				Animation.RELATIVE_TO_SELF, 0, // x2
				Animation.RELATIVE_TO_SELF, -1, // y1
				Animation.RELATIVE_TO_SELF, 0); // y2
		showAction.setDuration(200);

		hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, // x1
				Animation.RELATIVE_TO_SELF, 0, // x2
				Animation.RELATIVE_TO_SELF, 0, // y1
				Animation.RELATIVE_TO_SELF, -1); // y2
		hiddenAction.setDuration(500);

		// linkToDevice must run first because it loads device from the intent, and setDeviceModel
		// reads device.getDeviceModel().
		linkToDevice();
		setDeviceModel();
	}

	/**
	 * Enables or disables every command and save button together, plus the setting button; back
	 * and hide are left alone so the screen can still be closed.
	 */
	private void setButtonState(boolean b) {
		but_lamp.setEnabled(b);
		but_sterilize.setEnabled(b);
		but_wind.setEnabled(b);
		but_up.setEnabled(b);
		but_down.setEnabled(b);
		
		but_aut_dry.setEnabled(b);
		but_aut_wind.setEnabled(b);
		but_dry.setEnabled(b);

		but_save1.setEnabled(b);
		but_save2.setEnabled(b);
		but_save3.setEnabled(b);
		but_save4.setEnabled(b);
		but_save5.setEnabled(b);
		but_setting.setEnabled(b);
	}

	/**
	 * Inverse of the save handlers, turning stored levels back into bar positions; for example,
	 * windLevel 3 gives (3-1)*30 = 60. The initial level 0 gives -30, which ProgressBar clamps to
	 * its minimum. Lamp uses a switch, so a level outside 0–5 leaves that bar where it was.
	 */
	private void setSeekBar() {

		switch (lampLevel) {
		case 0:
			bar_lamp.setProgress(0);
			break;
		case 1:
			bar_lamp.setProgress(30);
			break;
		case 2:
			bar_lamp.setProgress(60);
			break;
		case 3:
			bar_lamp.setProgress(90);
			break;
		case 4:
			bar_lamp.setProgress(120);
			break;
		case 5:
			bar_lamp.setProgress(150);
			break;
		default:
			break;
		}

		bar_voice.setProgress(voiceLevel * 10);
		bar_dry.setProgress((dryLevel - 1) * 30);
		bar_wind.setProgress((windLevel - 1) * 30);
		bar_sterilize.setProgress((sterilizeLevel - 1) * 10);

		// While a function reports running (state 1), its bar and save button are locked and show
		// the off image; levels can only be saved while that function is off. The volume bar is
		// never locked here.
		if (sterilizeState == 1) {
			bar_sterilize.setEnabled(false);
			but_save1.setEnabled(false);
			but_save1.setBackgroundResource(R.drawable.button_saveoff);
		} else {
			bar_sterilize.setEnabled(true);
			but_save1.setEnabled(true);
			but_save1.setBackgroundResource(R.drawable.button_saveon);
		}

		if (windState == 1) {
			bar_wind.setEnabled(false);
			but_save2.setEnabled(false);
			but_save2.setBackgroundResource(R.drawable.button_saveoff);
		} else {
			bar_wind.setEnabled(true);
			but_save2.setEnabled(true);
			but_save2.setBackgroundResource(R.drawable.button_saveon);
		}

		// Models 1 and 4 always lock the dry setting whatever dryState says, matching
		// setDeviceModel, which disables the dry buttons for those same models.
		if (device.getDeviceModel() == 1 || device.getDeviceModel() == 4) {
			bar_dry.setEnabled(false);
			but_save3.setEnabled(false);
			but_save3.setBackgroundResource(R.drawable.button_saveoff);
		} else {
			if (dryState == 1) {
				bar_dry.setEnabled(false);
				but_save3.setEnabled(false);
				but_save3.setBackgroundResource(R.drawable.button_saveoff);
			} else {
				bar_dry.setEnabled(true);
				but_save3.setEnabled(true);
				but_save3.setBackgroundResource(R.drawable.button_saveon);
			}
		}

		if (lampState == 1) {
			bar_lamp.setEnabled(false);
			but_save5.setEnabled(false);
			but_save5.setBackgroundResource(R.drawable.button_saveoff);
		} else {
			bar_lamp.setEnabled(true);
			but_save5.setEnabled(true);
			but_save5.setBackgroundResource(R.drawable.button_saveon);
		}
	}

	private void showProgressDialog() {
		// The two true arguments make the dialog indeterminate and cancelable, so the user can
		// dismiss it before connecting finishes.
		progressDialog = ProgressDialog.show(this, null, "连接设备...", true, true);
	}

	/**
	 * Reads the "device" and "current_wifi" extras. State 3 sets host to "" and port to 0, so the
	 * local-link check below fails for it and only the remote branch can run.
	 */
	private void linkToDevice() {
		Intent intent = getIntent();
		device = (Devices) intent.getSerializableExtra("device");
		wifiSSID = intent.getStringExtra("current_wifi");
		if (device != null) {
			linkState = device.getState();
			Log.e("wwww","linkState:"+linkState+","+device.getIpAddress());
			if (linkState == 1) {
				// A direct link always uses the rack's access point address. A LAN link uses the
				// device's reported IP. Both use port 9616.
				host = Config.apAddress;
				port = Config.apPort;
			} else if (linkState == 2) {
				host = device.getIpAddress();
				port = Config.apPort;
			} else if (linkState == 3) {
				host = "";
				port = 0;
			}
		}

		// With no device, or with state 0, neither branch runs and no connection is opened.
		if ((linkState == 1 || linkState == 2) && host != null && port > 0) {// 直接、局域网连接
			showProgressDialog();
			startMessageService();
		} else if (linkState == 3) {
			// The receive callback is registered immediately, regardless of whether connecting and
			// watching succeed; "/S00\n" requests a full report, just as the local path does after
			// connecting.
			remoteService = new RemoteMessageService(this, TCP_BROADCAST_ACTION);
			pushMgr = AC.pushMgr();
			pushMessageProcess();
			receivePushMessage();

			// 向服务端要设备信息
			sendMessageToHost("/S00\n");
		}
	}

	/**
	 * Replaces readouts and buttons for sensors a model lacks with "--" in one fixed colour. Model
	 * 1 greys temperature, humidity and dry, model 2 greys temperature and humidity, and model 4
	 * greys dry; models 1 and 4 also disable both dry buttons. Other models are left as they are.
	 * Because updateDeviceState calls this at its end, it overwrites any values just written for
	 * those readouts.
	 */
	private void setDeviceModel() {
		// 根据不同的型号界面展示不同的按钮
		if (device.getDeviceModel() == 1) {
			txt_temp.setText("--");
			txt_humidit.setText("--");
			txt_dry.setText("--");

			txt_temp.setTextColor(Color.rgb(136, 177, 240));
			txt_temp1.setTextColor(Color.rgb(136, 177, 240));
			txt_temp2.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit1.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit2.setTextColor(Color.rgb(136, 177, 240));
			txt_dry.setTextColor(Color.rgb(136, 177, 240));
			txt_dry1.setTextColor(Color.rgb(136, 177, 240));
			txt_dry2.setTextColor(Color.rgb(136, 177, 240));

			but_aut_dry.setBackgroundResource(R.drawable.but_adry_off00);
			but_aut_dry.setEnabled(false);
			but_dry.setBackgroundResource(R.drawable.but_dry_off00);
			but_dry.setEnabled(false);
		} else if (device.getDeviceModel() == 2) {
			txt_temp.setText("--");
			txt_humidit.setText("--");
			txt_temp.setTextColor(Color.rgb(136, 177, 240));
			txt_temp1.setTextColor(Color.rgb(136, 177, 240));
			txt_temp2.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit1.setTextColor(Color.rgb(136, 177, 240));
			txt_humidit2.setTextColor(Color.rgb(136, 177, 240));
		} else if (device.getDeviceModel() == 4) {
			txt_dry.setText("--");

			txt_dry.setTextColor(Color.rgb(136, 177, 240));
			txt_dry1.setTextColor(Color.rgb(136, 177, 240));
			txt_dry2.setTextColor(Color.rgb(136, 177, 240));

			but_aut_dry.setBackgroundResource(R.drawable.but_adry_off00);
			but_aut_dry.setEnabled(false);
			but_dry.setBackgroundResource(R.drawable.but_dry_off00);
			but_dry.setEnabled(false);
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. Worker
	 * threads post 1000 when a connection attempt chain ends (obj holds the toast text) and 3000
	 * when a send fails.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case 1000:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				String str = (String) message.obj;
				MyToast.popToast(ControllActivity.this, str);

				// 向单片机要设备信息
				sendMessageToHost("/S00\n");
				break;

			case 3000:
				MyToast.popToast(ControllActivity.this, "设备已离线，不能再操作！");
				break;

			default:
				break;
			}
		}
	};

	private void startMessageService() {
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1000;
				Log.e("@@@@@@@@@", "link to server------" + link);
				// Each failure increments link, sleeps one second on this thread and starts a
				// fresh thread to retry, until the screen is gone. The tenth failure reports through
				// the same 1000 message as success, so the dialog closes either way. link is never
				// reset, so later calls do not get another ten attempts.
				try {
					// Any exception from creating or starting the service counts as one failed
					// attempt; messageService is written on this worker thread and read by the
					// send threads and onDestroy.
					messageService = new TCPMessageService(host, port,
							TCP_BROADCAST_ACTION);
					messageService.start();
					message.obj = "连接成功！";
					handler.sendMessage(message);
				} catch (Exception e) {
					Log.e("@@@@@@@@@", "start messege service false!!!!!!!!"
							+ e.getMessage());
					link++;
					if (link == 10) {
						message.obj = "连接失败，请重试！";
						handler.sendMessage(message);
					} else {
						try {
							sleep(1000);
							// Stops the retry chain once the activity has been destroyed, so no
							// new threads keep trying for a closed screen.
							if (!isDestroyed()) {
								startMessageService();
							}
						} catch (Exception e1) {
						}
					}
				}
			}
		}.start();
	}

	// 向设备发送消息
	private void sendMessageToHost(String message) {

		// Checks the network before routing, so an offline tap only shows a toast and nothing is
		// queued or retried.
		if (!NetworkChecker.isNetworkConnected(this)) {
			MyToast.popToast(this, "网络不可用，请检查！");
		} else {
			if (linkState == 3 && remoteService != null) {
				Log.e("@@@@@@@@@@@", "getRemoteDeviceId-------------"
						+ device.getRemoteDeviceId());
				remoteService.sendMessageRemote(device.getRemoteDeviceId(),
						message);
			} else {
				sendMessageToLocal(message);
			}
		}
	}

	// 局域网控制
	private void sendMessageToLocal(final String message) {
		// Runs each command on a new thread because Android forbids network I/O on the main
		// thread. Any exception here, including one raised when messageService has been cleared by
		// the network receiver, posts 3000 and shows the offline toast.
		new Thread() {
			@Override
			public void run() {
				try {
					Log.e("@@@@@@@@@@@", "sendMessage------------------------------------" + message);
					messageService.sendMessage(message);
				} catch (Exception e) {
					Log.e("@@@@@@@@@", "send messege service false!!!!!!!!"
							+ e.getMessage());
					// This Message hides the String parameter of the same name only inside this
					// catch block.
					Message message = new Message();
					message.what = 3000;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	// 通过设备上传的设备信息，更新设备状态
	private void updateDeviceState(String message) {
		Log.e("22", "message:" + message);
		// A null result, meaning the message could not be parsed, skips the whole update,
		// including setDeviceModel.
		Result result = JsonUtil.getResultObject(message);
		if (result != null) {
			// One try covers every field, so an exception part-way (for example, parseInt on a
			// non-numeric D19) keeps the fields already applied, skips the rest, and still reaches
			// setDeviceModel.
			try {
				// 自动风机
				if (result.getD08() != null && result.getD08().equals("1")) {
					autoWindState = 1;
					autoWind = true;

					but_aut_wind.setBackgroundResource(R.drawable.button_awindon);
					img_aut_wind.setBackgroundResource(R.drawable.img_awind_on);
				} else {
					autoWindState = 0;
					autoWind = false;

					but_aut_wind.setBackgroundResource(R.drawable.button_awindoff);
					img_aut_wind.setBackgroundResource(R.drawable.img_awind_off);
				}
				// 自动风干
				if (result.getD09() != null && result.getD09().equals("1")) {
					autoDryState = 1;
					autoDry = true;

					but_aut_dry.setBackgroundResource(R.drawable.button_adryon);
					img_aut_dry.setBackgroundResource(R.drawable.img_adry_on);
				} else {
					autoDryState = 0;
					autoDry = false;

					but_aut_dry.setBackgroundResource(R.drawable.button_adryoff);
					img_aut_dry.setBackgroundResource(R.drawable.img_adry_off);
				}

				// 照明灯
				if (result.getD04() != null && result.getD04().equals("1")) {
					lampState = 1;
					but_lamp.setBackgroundResource(R.drawable.button_lampon);
					img_lamp.setBackgroundResource(R.drawable.img_lamp_on);
				} else {
					lampState = 0;
					txt_lamp.setText("--");
					but_lamp.setBackgroundResource(R.drawable.button_lampoff);
					img_lamp.setBackgroundResource(R.drawable.img_lamp_off);
				}

				// 杀菌灯
				if (result.getD05() != null && result.getD05().equals("1")) {
					sterilizeState = 1;
					if (autoWind || autoDry) {
						but_sterilize.setBackgroundResource(R.drawable.button_sterilizeoff);
					} else {
						but_sterilize.setBackgroundResource(R.drawable.button_sterilizeon);
					}

					img_sterilize.setBackgroundResource(R.drawable.img_sterilize_on);
				} else {
					sterilizeState = 0;
					txt_sterilize.setText("--");
					but_sterilize.setBackgroundResource(R.drawable.button_sterilizeoff);
					img_sterilize.setBackgroundResource(R.drawable.img_sterilize_off);
				}

				// 风幕
				if (result.getD06() != null && result.getD06().equals("1")) {
					windState = 1;
					if (autoWind || autoDry) {
						but_wind.setBackgroundResource(R.drawable.button_windoff);
					} else {
						but_wind.setBackgroundResource(R.drawable.button_windon);
					}
					img_wind.setBackgroundResource(R.drawable.img_wind_on);
				} else {
					windState = 0;
					but_wind.setBackgroundResource(R.drawable.button_windoff);
					img_wind.setBackgroundResource(R.drawable.img_wind_off);
				}

				// 烘手机
				if (result.getD07() != null && result.getD07().equals("1")) {
					dryState = 1;
					if (autoWind || autoDry) {
						but_dry.setBackgroundResource(R.drawable.button_dryoff);
					} else {
						but_dry.setBackgroundResource(R.drawable.button_dryon);
					}

					img_dry.setBackgroundResource(R.drawable.img_dry_on);
				} else {
					dryState = 0;
					but_dry.setBackgroundResource(R.drawable.button_dryoff);
					img_dry.setBackgroundResource(R.drawable.img_dry_off);
				}

				// 音量等级
				if (result.getD10() != null && isNumeric(result.getD10())) {
					// trim is applied after isNumeric has checked the untrimmed value, so padding
					// makes the check fail and the previous voiceLevel stays.
					voiceLevel = Integer.parseInt(result.getD10().trim());
					if (voiceLevel == 3) {
						img_voice.setBackgroundResource(R.drawable.img_voice3);
					} else if (voiceLevel == 2) {
						img_voice.setBackgroundResource(R.drawable.img_voice2);
					} else if (voiceLevel == 1) {
						img_voice.setBackgroundResource(R.drawable.img_voice1);
					} else {
						img_voice.setBackgroundResource(R.drawable.img_voice0);
					}

				}
				
				// 上下状态
				if (result.getD11() != null && isNumeric(result.getD11())) {
					upDownState = Integer.parseInt(result.getD11().trim());
					if (upDownState == 1) {
						but_up.setBackgroundResource(R.drawable.button_upon);
						but_down.setBackgroundResource(R.drawable.button_downoff);
						img_up.setBackgroundResource(R.drawable.img_up_on);
						img_down.setBackgroundResource(R.drawable.img_down_off);
					} else  if (upDownState == 2) {
						but_up.setBackgroundResource(R.drawable.button_upoff);
						but_down.setBackgroundResource(R.drawable.button_downon);
						img_up.setBackgroundResource(R.drawable.img_up_off);
						img_down.setBackgroundResource(R.drawable.img_down_on);
					} else {
						but_up.setBackgroundResource(R.drawable.button_upoff);
						but_down.setBackgroundResource(R.drawable.button_downoff);
						img_up.setBackgroundResource(R.drawable.img_up_off);
						img_down.setBackgroundResource(R.drawable.img_down_off);
					}

				}

				// 照明灯等级
				if (result.getD12() != null
						&& isNumeric(result.getD12().trim())) {
					Log.e("PP", "D12:" + result.getD12());
					// Stored here before D17 is read below, so the lamp readout uses the level
					// from the same report.
					lampLevel = Integer.parseInt(result.getD12().trim());
				}

				// 杀菌灯等级
				if (result.getD13() != null
						&& isNumeric(result.getD13().trim())) {
					sterilizeLevel = Integer.parseInt(result.getD13().trim());

				}
				// 风幕等级
				if (result.getD14() != null && isNumeric(result.getD14())) {
					windLevel = Integer.parseInt(result.getD14().trim());
				}
				// 烘手机等级
				if (result.getD15() != null && isNumeric(result.getD15().trim())) {
					dryLevel = Integer.parseInt(result.getD15().trim());
				}

				// 杀菌灯显示值
				if (result.getD16() != null) {
					Log.e("WWWW", "aaaaaaaaa:" + result.getD16() + ","
							+ result.getD17());
					if (isNumeric(result.getD16())
							&& Integer.parseInt(result.getD16()) > 0) {
						txt_sterilize.setText(String.valueOf(Integer
								.parseInt(result.getD16())));
					} else {
						txt_sterilize.setText("--");
					}
				}

				// 照明灯显示值
				if (result.getD17() != null) {
					// The lamp reading is shown only when both the level parsed from D12 and the
					// reading are above zero; for example, D12 "0" with D17 "35" still shows "--".
					if (isNumeric(result.getD17().trim()) && lampLevel > 0 
							&& Integer.parseInt(result.getD17().trim()) > 0) {
						txt_lamp.setText(String.valueOf(Integer.parseInt(result
								.getD17().trim())));
					} else {
						txt_lamp.setText("--");
					}
				}

				// 风幕/烘手机显示值 d18
				if (result.getD18() != null) {

					// D18 is a single reading shared by wind and dry. It goes to the wind readout
					// when windState is 1, otherwise to dry when dryState is 1, otherwise both
					// show "--". Both states come from D06 and D07 earlier in this same report.
					String temp = "--";
					if (isNumeric(result.getD18().trim())
							&& Integer.parseInt(result.getD18().trim()) > 0) {
						temp = String.valueOf(Integer.parseInt(result.getD18().trim()));
					}

					txt_dry.setText("--");
					txt_wind.setText("--");
					if (windState == 1) {
						txt_dry.setText("--");
						txt_wind.setText(temp);
					} else if (dryState == 1) {
						txt_dry.setText(temp);
						txt_wind.setText("--");
					}
				}

				// 设备温度
				txt_temp.setText("--");
				if (result.getD19() != null) {
					txt_temp.setText(String.valueOf(Integer.parseInt(result
							.getD19().trim())));
				}

				// 设备湿度
				if (result.getD20() != null) {
					if (isNumeric(result.getD20().trim())) {
						txt_humidit.setText(String.valueOf(Integer
								.parseInt(result.getD20().trim())));
					} else {
						txt_humidit.setText("--");
					}

				}

			} catch (Exception e) {
				Log.e("EEEEE", "ERROR:" + e.getMessage());
			}

			setDeviceModel();
		}
	}

	/**
	 * Accepts only ASCII digits, at least one, so an empty value, a sign or decimal point fails the
	 * check and the field is treated as absent or "--".
	 */
	private boolean isNumeric(String str) {
		// Callers check for null before calling, since Pattern.matcher throws on a null input.
		Pattern pattern = Pattern.compile("[0-9]+"); // 正则表达式
		return pattern.matcher(str).matches();
	}

	/**
	 * Assigned only in the remote branch of linkToDevice and null for local links;
	 * cancelPushReceive then fails inside its own try block.
	 */
	private ACPushMgr pushMgr;

	// 消息推送
	private void pushMessageProcess() {
		// Connects to the push service first; the table watch is only requested from the success
		// callback, because watching needs an established connection.
		pushMgr.connect(new VoidCallback() {

			@Override
			public void success() {
				Log.e("222222", "connect---------");
				pushTableProcess();
			}

			@Override
			public void error(ACException e) {
				Log.e("222222", "connect-error--------" + e.getErrorCode()
						+ "," + e.getMessage());
			}
		});
	}

	/**
	 * Watches rows of "device_report" keyed by physicalDeviceId, built as the device id with
	 * "0000" appended. cancelPushReceive builds the same key, and the two must stay identical for
	 * unwatch to match.
	 */
	private void pushTableProcess() {
		ACPushTable pushTable = new ACPushTable();
		pushTable.setClassName("device_report"); // 设置table name

		// 设置监听row（也就是object）,primaryKey键
		ACObject primaryKey = new ACObject();
		Log.e("2222@", "pppppp:" + device.getDeviceId() + "0000");
		primaryKey.put("physicalDeviceId", device.getDeviceId() + "0000");
		pushTable.setPrimaryKey(primaryKey);

		// 设置监听类型
		pushTable.setOpType(1);

		// 发起监听请求
		pushMgr.watch(pushTable, new VoidCallback() {

			@Override
			public void success() {
				Log.e("222222", "watch---------");
			}

			@Override
			public void error(ACException e) {
				Log.e("222222", "watch-error--------" + e.getErrorCode()
						+ "," + e.getMessage());
			}
		});
	}

	// 监听远程服务端推送消息
	private void receivePushMessage() {

		// Takes the "data" entry of each push payload as a status string and feeds it through the
		// same updateDeviceState path as local TCP reports.
		pushMgr.onReceive(new PayloadCallback<ACPushReceive>() {

			@Override
			public void success(ACPushReceive returnData) {
				String message = (String) returnData.getPayload().get("data");
				Log.e("eeeeeee", "-------->" + message);
				updateDeviceState(message);
			}

			@Override
			public void error(ACException e) {
				Log.e("222222", "onReceive-error--------" + e.getErrorCode()
						+ "," + e.getMessage());
			}
		});
	}

	/****************** 取消接收通知 ********************/
	private void cancelPushReceive() {

		try {
			// 声明要取消监听的table
			ACPushTable pushTable = new ACPushTable();
			pushTable.setClassName("device_report"); // 设置table name

			// 设置监听row（也就是object）,primaryKey键
			ACObject primaryKey = new ACObject();
			primaryKey.put("physicalDeviceId", device.getDeviceId() + "0000");
			pushTable.setPrimaryKey(primaryKey);

			// 取消监听
			pushMgr.unwatch(pushTable, new VoidCallback() {

				@Override
				public void success() {
				}

				@Override
				public void error(ACException e) {
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Called from every onResume, creating a fresh receiver each time; reports broadcast while the
	 * screen is paused are not received, and the next report after resuming redraws everything.
	 */
	private void registerBroadcastReceiver() {
		tcpBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getStringExtra("message") != null) {
					String message = intent.getStringExtra("message");
					if (message != null) {
						updateDeviceState(message);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TCP_BROADCAST_ACTION);
		registerAppReceiver(tcpBroadcastReceiver, intentFilter);
	}

	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU); with it, broadcasts sent by other
	 * apps are not delivered, while older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * A net_state of 0 disables the command buttons and closes and clears messageService; any
	 * other value is only logged, and nothing here reconnects.
	 */
	private void registerNetStateBroadcastReceiver() {
		netStateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				int netState = intent.getIntExtra("net_state", 0);

				if (netState == 0) {
					setButtonState(false);
					MyToast.popToast(ControllActivity.this, "网络已断开，没有可用的网络");
					if (messageService != null) {
						messageService.closeClient();
						messageService = null;
					}
				}

				Log.e("read---2:", "net state----------------------------------------"
						+ netState);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NETCHANGED);
		registerAppReceiver(netStateBroadcastReceiver, intentFilter);
	}

	/**
	 * Written by the connect thread, read by send threads and onDestroy, and set to null by the
	 * network receiver when the network is lost.
	 */
	private TCPMessageService messageService;

	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcastReceiver();
		registerNetStateBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (tcpBroadcastReceiver != null) {
			unregisterReceiver(tcpBroadcastReceiver);
			tcpBroadcastReceiver = null;
		}
		if (netStateBroadcastReceiver != null) {
			unregisterReceiver(netStateBroadcastReceiver);
			netStateBroadcastReceiver = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageService != null) {
			messageService.closeClient();
		}
		cancelPushReceive();
	}
}
