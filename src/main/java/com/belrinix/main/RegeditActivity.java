/*
 * Runs a phone-number registration screen: it checks the form locally, then asks the cloud account
 * manager to send an SMS code or to register the user. A progress dialog is shown before each
 * remote call and dismissed in both the success and error callbacks. After a code is sent, a Timer
 * thread counts down from 60 and posts messages to a main-thread Handler, which updates and
 * finally re-enables the code button. onCreate must bind the views and set accountMgr before any
 * listener can fire, and onDestroy cancels the countdown.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.belrinix.application.SystemManager;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;

import java.util.Timer;
import java.util.TimerTask;

public class RegeditActivity extends Activity {
    private ACAccountMgr accountMgr;
    private Button but_code;
    private Button but_regedit;
    private EditText edit_code;
    private EditText edit_mobile;
    private EditText edit_name;
    private EditText edit_password;
    private Timer timer = null;
    /**
     * Seconds left in the SMS countdown. The timer thread writes it, and the handler reads it on
     * the main thread to build the button label.
     */
    private int count = 0;
    private ProgressDialog progressDialog = null;
    /**
     * The checks run in order and stop at the first failure with a toast. The mobile number must
     * be exactly 11 characters, so "1380013800" (10 digits) is rejected. The network check comes
     * last, so only complete input reaches the remote call.
     */
    private View.OnClickListener button_regedit_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String nickname = edit_name.getText().toString();
            String mobile = edit_mobile.getText().toString();
            String code = edit_code.getText().toString();
            String password = edit_password.getText().toString();
            if (nickname.length() < 1) {
                MyToast.popToast(RegeditActivity.this, "名字/昵称不能为空");
            } else if (mobile.length() != 11) {
                MyToast.popToast(RegeditActivity.this, "手机号码不正确");
            } else if (code.length() < 1) {
                MyToast.popToast(RegeditActivity.this, "短信验证码不能为空");
            } else if (password.length() < 1) {
                MyToast.popToast(RegeditActivity.this, "登录密码不能为空");
            } else if (!NetworkChecker.isNetworkConnected(RegeditActivity.this)) {
                MyToast.popToast(RegeditActivity.this, "没有可用网络，请检查！");
            } else {
                register(nickname, mobile, code, password);
            }
        }
    };
    private View.OnClickListener button_code_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the mobile length and the network are checked here, because no other field is
            // needed to request a code.
            String mobile = edit_mobile.getText().toString();
            if (mobile.length() != 11) {
                MyToast.popToast(RegeditActivity.this, "手机号码不正确");
            } else if (!NetworkChecker.isNetworkConnected(RegeditActivity.this)) {
                MyToast.popToast(RegeditActivity.this, "没有可用网络，请检查！");
            } else {
                sendVerifyCode(edit_mobile.getText().toString());
            }
        }
    };
    private Button but_back = null;
    private View.OnClickListener button_back_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    // 1000: countdown finished, 2000: countdown tick
    @SuppressLint({"HandlerLeak"})
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Cancelling stops further ticks, which would otherwise keep decrementing
                    // count below zero and show negative seconds on the re-enabled button.
                    timer.cancel();
                    but_code.setEnabled(true);
                    but_code.setText("获 取");
                    return;
                case 2000:
                    // Message 2000 carries no data, so the label reads the shared count directly;
                    // after the first tick it shows "59 秒".
                    but_code.setText(count + " 秒");
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regedit);
        SystemManager.getInstance().add(this);
        but_back = (Button) findViewById(R.id.but_back);
        but_code = (Button) findViewById(R.id.but_code);
        but_regedit = (Button) findViewById(R.id.but_regedit);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_mobile = (EditText) findViewById(R.id.edit_mobile);
        edit_code = (EditText) findViewById(R.id.edit_code);
        edit_password = (EditText) findViewById(R.id.edit_password);
        but_back.setOnClickListener(button_back_click);
        but_code.setOnClickListener(button_code_click);
        but_regedit.setOnClickListener(button_regedit_click);
        // accountMgr is used by sendVerifyCode, checkVerifyCode and register, so none of them may
        // run before onCreate.
        accountMgr = AC.accountMgr();
    }

    private void showProgressDialog() {
        // The dialog is indeterminate and can be cancelled by the user. The field keeps the latest
        // dialog so callbacks can dismiss it, and each call replaces the previous reference.
        progressDialog = ProgressDialog.show(this, null, "处理中...", true, true);
    }

    private void checkMobileExist(final String mobile) {
        AC.accountMgr().checkExist(mobile, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean isExist) {
                // A code is requested only when the number is not yet registered. An existing
                // number just gets a toast, and errors are ignored.
                if (!isExist) {
                    sendVerifyCode(mobile);
                } else {
                    MyToast.popToast(RegeditActivity.this, "该手机号码已经注册");
                }
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    private void sendVerifyCode(String mobile) {
        showProgressDialog();
        // On success the button is disabled and the countdown starts. It stays disabled until the
        // handler receives 1000; on error the button is left enabled for a retry.
        accountMgr.sendVerifyCode(mobile, 1, new VoidCallback() {
            @Override
            public void success() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MyToast.popToast(RegeditActivity.this, "短信验证码已发送到您的手机");
                but_code.setEnabled(false);
                // count must be set before resetButton because the first tick runs with no delay:
                // 60 becomes 59 at once, and 0 is reached after about 59 more seconds.
                count = 60;
                resetButton();
            }

            @Override
            public void error(ACException e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.e("2222", e.getErrorCode() + "," + e.getMessage());
                MyToast.popToast(RegeditActivity.this, "验证码发送失败，请重试！");
            }
        });
    }

    private void checkVerifyCode(String mobile, String code, final String nickname, final String password) {
        accountMgr.checkVerifyCode(mobile, code, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                result.booleanValue();
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    private void register(String nickname, String mobile, String code, String password) {
        showProgressDialog();
        // Success only dismisses the dialog and shows a toast; the activity stays open, and the
        // user leaves through the back button.
        accountMgr.register("", mobile, password, nickname, code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo userInfo) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MyToast.popToast(RegeditActivity.this, "注册成功!");
            }

            @Override
            public void error(ACException e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.e("rrrrrrr", e.getErrorCode() + "," + e.getMessage());
                MyToast.popToast(RegeditActivity.this, "注册失败，请重试！");
            }
        });
    }

    private void resetButton() {
        // Cancelling the old timer keeps a repeated request from running two tasks that would
        // decrement count twice per second.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task starts immediately and repeats every 1000 ms on the Timer's own thread. For
        // that reason it changes no views and only posts messages to the main-thread handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                count--;
                if (count == 0) {
                    Message msg = new Message();
                    msg.what = 1000;
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = new Message();
                msg.what = 2000;
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the timer thread would keep ticking and posting to the handler after the
        // activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
