/*
 * Lets a user register, reset a forgotten password or change a password. The mode comes from the
 * launching intent's "type" extra: "reg", "forget" or "change". Sending a code posts a time-based
 * token with the phone number, and on success the send button counts down before it can be used
 * again. Submitting checks the three fields, asks the server to verify the SMS code, and only
 * after that passes posts the phone and password. The type value, read once in initView, picks the
 * title, the target URL, whether a uid is sent and the wording of the toasts.
 */
package solbeto.com.user;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.SimpleModel;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.VerificationCodeButton;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ChangePassActivity extends BaseActivity {
    private EditText mUserPhone;
    private EditText mCode;
    private EditText mPassword;
    private VerificationCodeButton mSeedcode;
    private ImageView mRegbtn;
    private ImageView mClearuser;
    private ImageView mClearcode;
    private ImageView mShowpass;
    /**
     * Shared client used by checkmsg; create_code and reguser each build their own HttpUtils.
     */
    HttpUtils httpUtils = new HttpUtils();
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, which dealCodeResult relies on to touch the send button.
     */
    Handler mHandler = new Handler();
    private SharedPreferences sp;
    /**
     * Mode read from the intent in initView and checked again inside the network callbacks;
     * initView calls equals on it directly, so the launching intent is expected to supply it.
     */
    private String type;
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_change_pass);
    }

    @Override
    protected void initView() {
        mUserPhone = findViewById(R.id.user_phone_et);
        mCode = findViewById(R.id.user_code);
        mPassword = findViewById(R.id.user_password_et);
        mSeedcode = findViewById(R.id.seed_code);
        mRegbtn = findViewById(R.id.reg_btn);
        type = getIntent().getStringExtra("type");
        // Only "forget" and "reg" change the title; "change" keeps the title set in the layout.
        if(type.equals("forget")){
            TextView tv = findViewById(R.id.change_title);
            tv.setText("忘记密码");
        }else if(type.equals("reg")){
            TextView tv = findViewById(R.id.change_title);
            tv.setText("注册");
        }
        mClearuser = findViewById(R.id.clear_user);
        mUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing shows the clear icon
                // while deletions leave it alone; it is hidden again only on losing focus or
                // tapping clear.
                if(count > 0){
                    mClearuser.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // On gaining focus the icon reappears only if the field already has text; on losing focus
        // it is always hidden.
        mUserPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v,boolean hasFocus){
                if(hasFocus){
                    if(mUserPhone.getText().toString().length()>0){
                        mClearuser.setVisibility(View.VISIBLE);
                    }
                }else{
                    mClearuser.setVisibility(View.GONE);
                }
            }
        });
        mClearuser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mUserPhone.setText("");
                mClearuser.setVisibility(View.GONE);
            }
        });
        mClearcode = findViewById(R.id.clear_code);
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same show-on-insert rule as the phone field, applied to the code field and its
                // own clear icon.
                if(count > 0){
                    mClearcode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v,boolean hasFocus){
                if(hasFocus){
                    if(mCode.getText().toString().length()>0){
                        mClearcode.setVisibility(View.VISIBLE);
                    }
                }else{
                    mClearcode.setVisibility(View.GONE);
                }
            }
        });
        mClearcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mCode.setText("");
                mClearcode.setVisibility(View.GONE);
            }
        });
        mShowpass = findViewById(R.id.show_pass);
        mShowpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's tag holds the current state, and any tag other than "hide" is treated
                // as visible; getTag() must not be null here, so the layout has to set an initial
                // tag.
                if(mShowpass.getTag().equals("hide")){
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowpass.setImageResource(R.drawable.open_eyes);
                    mShowpass.setTag("show");
                }else{
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowpass.setImageResource(R.drawable.chose_eyes);
                    mShowpass.setTag("hide");
                }
                // Changing the transformation method re-sets the displayed text, so the cursor is
                // put back at the end of the password.
                Editable etable = mPassword.getText();
                Selection.setSelection(etable, etable.length());
            }
        });
        ImageView imgBtn = findViewById(R.id.out_btn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSeedcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_code();
            }
        });
        mRegbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userReg();
            }
        });
    }
    public void create_code(){
        String mobile = mUserPhone.getText().toString().trim();
        // Only a blank phone number stops the request here; the number's format is not checked
        // before sending.
        if(TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
            return;
        }
        // The same seconds string is hashed into the token and sent as token_time, so the server
        // receives both halves; for example, time "1700000123" makes the hashed text end in
        // "tt1700000123".
        String time = getTime();
        // token = md5(secret key + "tt" + unix seconds)
        String ents = "tt" + time;
        String entString = "YOUR_SECRET_KEY" + ents;
        String token = md5Decode32(entString);
        HttpUtils httpUtils = new HttpUtils();
        final Map<String, String> params = new HashMap<>();
        params.put("token",token);
        params.put("token_time",time);
        params.put("mobile",mobile);
        httpUtils.post(params, getResources().getString(R.string.new_send), new HttpCallBack<SimpleModel>(){
            @Override
            public void onSuccess(SimpleModel results) {
                // Status 1 means the code was sent: the button enters its loading state and
                // dealCodeResult starts a 60-second wait. Any other status shows the server's info
                // text and leaves the button usable.
                if (results.getStatus()==1) {
                    mSeedcode.startLoad();
                    dealCodeResult(1);
                } else {
                    Toast.makeText(ChangePassActivity.this, results.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError() {
                Toast.makeText(ChangePassActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void initTitle() {
    }

    @Override
    protected void initData() {
    }

    /**
     * Checks phone, then password, then code, stopping at the first blank one with a prompt; all
     * three are trimmed, so whitespace-only input counts as blank.
     */
    private void userReg(){
        String userphone = mUserPhone.getText().toString().trim();
        String passw = mPassword.getText().toString().trim();
        String code = mCode.getText().toString().trim();
        if(TextUtils.isEmpty(userphone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
            return;}
        if(TextUtils.isEmpty(passw)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
            return;}
        if(TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
            return;}
        checkmsg(userphone,passw,code);
    }
    /**
     * First of two requests: the SMS code is verified on its own, and reguser runs only when this
     * check returns status 1, so in this class the password is posted only after the code has
     * passed.
     */
    private void checkmsg(final String mobiles, final String password, String code){
        Map<String,String> params = new HashMap<>();
        params.put("mobile", mobiles);
        params.put("code",code);
        httpUtils.post(params, getResources().getString(R.string.sms_check), new HttpCallBack<SimpleModel>() {
            @Override
            public void onSuccess(SimpleModel model) {
                if (model.getStatus()==1) {
                    reguser(mobiles,password);
                } else {
                    Toast.makeText(ChangePassActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // Failure wording follows type: the registration message for "reg", the password
                // message for every other mode.
                Toast.makeText(ChangePassActivity.this, type.equals("reg") ? "注册失败" : "密码修改失败", Toast.LENGTH_SHORT).show();
            }

        });
    }
    private void reguser(String mobile,String password){
        HttpUtils httpUtils = new HttpUtils();
        final Map<String, String> params = new HashMap<>();
        params.put("mobile",mobile);
        params.put("password",password);
        // Only "change" sends the logged-in uid read through LoginUser; "forget" identifies the
        // account by mobile alone.
        if(type.equals("change")){
            params.put("uid", LoginUser.getKey("uid",this));
        }
        // Only "reg" goes to the registration URL; "forget" and "change" both go to the
        // password-edit URL.
        String url = getResources().getString(type.equals("reg") ? R.string.reg_user : R.string.edit_passw);
        httpUtils.post(params,url,new HttpCallBack<SimpleModel>(){
            @Override
            public void onSuccess(SimpleModel results) {
                // Status 1 toasts success and closes this screen; any other status keeps it open
                // with the server's message, so the user can retry.
                if (results.getStatus()==1) {
                    Toast.makeText(ChangePassActivity.this, type.equals("reg") ? "注册成功" : "密码修改成功", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePassActivity.this, results.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError() {
                Toast.makeText(ChangePassActivity.this, type.equals("reg") ? "注册失败" : "密码修改失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters; both checked
     * exceptions are rethrown unchecked, as Java requires MD5 and UTF-8 to be available.
     */
    public String md5Decode32(String content) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops leading zeros, so bytes below 0x10 get a padding 0: byte
            // 0x0A gives "0a", and the mask turns byte -1 into 255, giving "ff".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Unix time in whole seconds as a decimal string; for example, 1700000123456 ms becomes
     * "1700000123".
     */
    public String getTime(){
        return String.valueOf(System.currentTimeMillis()/1000);
    }
    /**
     * Posts to mHandler so the button is updated on the main thread from the network callback; 1
     * starts a 60-second wait and greys the button, any other value puts it back in its normal
     * state.
     */
    private void dealCodeResult(final Integer codeResult) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (codeResult==1) {
                    mSeedcode.aginAfterTime(60);
                    mSeedcode.setBackgroundResource(R.drawable.shape_gray);
                } else {
                    mSeedcode.setNoraml();
                }

            }
        });
    }
}
