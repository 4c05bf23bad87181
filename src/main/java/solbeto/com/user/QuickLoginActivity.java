/*
 * Logs a user in by phone number and SMS code. create_code asks the new_send endpoint to text a
 * code, signing the request with an MD5 of a fixed salt plus the current Unix second, and on
 * success starts the button's 60-second countdown. The login button checks both fields, verifies
 * the code with sms_check, and only if that passes posts the number to quick_login. A successful
 * login writes the returned profile into the "info" shared preferences with if_login set, then
 * closes the tracked activities through ActiviyController. Each clear button shows while its field
 * has focus and text, and hides when focus leaves.
 */
package solbeto.com.user;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import solbeto.com.R;
import solbeto.com.mode.ActiviyController;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.SimpleModel;
import solbeto.com.model.UserslogininfoModel;
import solbeto.com.utils.VerificationCodeButton;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import me.leefeng.promptlibrary.PromptDialog;

public class QuickLoginActivity extends BaseActivity {
    private ImageView mClearuser;
    private EditText mUserPhone, mCode;
    private VerificationCodeButton mSeedcode;
    private ImageView mRegbtn;
    private PromptDialog promptDialog;
    HttpUtils httpUtils = new HttpUtils();
    private String type;
    /**
     * Created with the activity, on the main thread, and used by dealCodeResult to update the code
     * button.
     */
    Handler mHandler = new Handler();
    private ImageView mClearcode;
    private SharedPreferences sp;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_quick_login);
    }

    @Override
    protected void initView() {
        promptDialog = new PromptDialog(this);
        mUserPhone = findViewById(R.id.user_phone_et);
        mCode = findViewById(R.id.user_code);
        mSeedcode = findViewById(R.id.seed_code);
        mRegbtn = findViewById(R.id.reg_btn);
        mUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing shows the clear
                // button; deleting text does not hide it.
                if (count > 0) {
                    mClearuser.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The watcher above reads mClearuser only when text changes, which happens after this
        // assignment.
        mClearuser = findViewById(R.id.clear_user);
        mClearuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserPhone.setText("");
                mClearuser.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.out_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuickLoginActivity.this.finish();
            }
        });
        mSeedcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create_code();
            }
        });

        mRegbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userReg();
            }
        });

        mClearcode = findViewById(R.id.clear_code);
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    mClearcode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The clear button follows focus: shown when focus arrives on a non-empty field, hidden
        // when focus leaves.
        mUserPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (mUserPhone.getText().toString().length() > 0) {
                        mClearuser.setVisibility(View.VISIBLE);
                    }
                } else {
                    mClearuser.setVisibility(View.GONE);
                }
            }
        });

        mCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (mCode.getText().toString().length() > 0) {
                        mClearcode.setVisibility(View.VISIBLE);
                    }
                } else {
                    mClearcode.setVisibility(View.GONE);
                }
            }
        });

        mClearcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCode.setText("");
                mClearcode.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests an SMS code for the entered number; nothing is sent when the field is blank.
     */
    public void create_code() {
        final String mobile = mUserPhone.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(QuickLoginActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
            return;
        }
        // token is the lowercase hex MD5 of the salt followed by the seconds timestamp, and
        // token_time sends that same timestamp so the server can hash the same string.
        final String token_time = getTime();
        String orig = "YOUR_TOKEN_SALT" + token_time;
        String token = md5Decode32(orig);
        HttpUtils httpCode = new HttpUtils();
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("token_time", token_time);
        param.put("mobile", mobile);
        httpCode.post(param, getResources().getString(R.string.new_send), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel model) {
                if (model.getStatus() == 1) {
                    // The countdown starts only after the server accepts the send, so a rejected
                    // number leaves the button usable.
                    mSeedcode.startLoad();
                    dealCodeResult(1);
                } else {
                    Toast.makeText(QuickLoginActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                Toast.makeText(QuickLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both fields must be non-empty before any request; the phone is checked first, so only one
     * toast shows.
     */
    private void userReg() {
        final String mobiles = mUserPhone.getText().toString().trim();
        final String code = mCode.getText().toString().trim();
        if (TextUtils.isEmpty(mobiles)) {
            Toast.makeText(QuickLoginActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(QuickLoginActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();
            return;
        }
        checkmsg(mobiles, code);
    }

    private void checkmsg(final String mobiles, String code) {
        // The non-cancelable loading dialog stays up across both requests: each failure branch
        // here and in userLogin dismisses it, and so does success in userLogin.
        promptDialog.showLoading("登录中", false);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobiles);
        params.put("code", code);
        httpUtils.post(params, getResources().getString(R.string.sms_check), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel model) {
                if (model.getStatus() == 1) {
                    // Only a verified code leads to quick_login, and that call sends just the
                    // number.
                    userLogin(mobiles);
                } else {
                    promptDialog.dismissImmediately();
                    Toast.makeText(QuickLoginActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                promptDialog.dismissImmediately();
                Toast.makeText(QuickLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void userLogin(String mobile) {
        // A new local HttpUtils is used here instead of the activity's field.
        HttpUtils httpUtils = new HttpUtils();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        httpUtils.post(params, getResources().getString(R.string.quick_login), new HttpCallBack<UserslogininfoModel>() {
            @Override
            public void onSuccess(UserslogininfoModel model) {
                if (model.getStatus() == 1) {
                    Toast.makeText(QuickLoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                    // Each profile value is written and committed in its own edit, and if_login is
                    // written last with the value "logind".
                    sp = getSharedPreferences("info", MODE_PRIVATE);
                    sp.edit().putString("uid", model.getData().getUid()).commit();
                    sp.edit().putString("username", model.getData().getUsername()).commit();
                    sp.edit().putString("sex", model.getData().getSex()).commit();
                    sp.edit().putString("realname", model.getData().getRealname()).commit();
                    sp.edit().putString("avater", model.getData().getAvater()).commit();
                    sp.edit().putString("mobile", model.getData().getMobile()).commit();
                    sp.edit().putString("role", model.getData().getRole()).commit();
                    sp.edit().putString("if_login", "logind").commit();
                    promptDialog.dismissImmediately();
                    // Closes the activities tracked by ActiviyController rather than finishing
                    // only this screen.
                    ActiviyController.finishAll();
                } else {
                    promptDialog.dismissImmediately();
                    Toast.makeText(QuickLoginActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                promptDialog.dismissImmediately();
                Toast.makeText(QuickLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * md5 32位 加密 （小写）
     */
    public String md5Decode32(String plainText) {
        //定义一个字节数组
        byte[] secretBytes = null;
        // MD5 and UTF-8 must be present on every Java platform, so these catches only wrap the
        // checked exceptions as unchecked ones.
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            //对字符串进行加密
            md.update(plainText.getBytes("UTF-8"));
            //获得加密后的数据
            secretBytes = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        //将加密后的数据转换为16进制数字
        StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
        //字节数组遍历
        for (byte secretByte : secretBytes) {
            //将字节类型的数据转化为int类型的数字
            int tmp = secretByte & 0xff;
            // toHexString drops leading zeros, so bytes below 0x10 get a "0" pad to keep two
            // digits each: a byte of 0x0a becomes "0a", and the 16 digest bytes give 32
            // characters.
            if (tmp < 0x10) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(tmp));
        }
        return md5code.toString();
    }

    public String getTime() {
        // Whole seconds since the epoch; for example 1700000000123 ms becomes "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);//转为时间戳
    }

    /*
    处理验证码结果
     */
    private void dealCodeResult(final Integer codeResult) {
        // Posting to the main-thread handler keeps the button changes on the UI thread, whatever
        // thread the caller is on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Result 1 starts a 60-second wait and greys the button; any other value resets it
                // through setNoraml.
                if (codeResult == 1) {
                    mSeedcode.aginAfterTime(60);
                    mSeedcode.setBackgroundResource(R.drawable.shape_gray);
                } else {
                    mSeedcode.setNoraml();
                }
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }
}
