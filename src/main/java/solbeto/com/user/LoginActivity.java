/*
 * Signs a user in with a username and password, and links to the registration, forgotten-password
 * and quick-login screens. The login button checks both fields, then posts them while a loading
 * dialog is shown. On status 1 the returned profile fields and a logged-in marker are written to
 * the private "info" preferences, and ActiviyController.finishAll() is called. Otherwise the
 * server's message is shown. The clear icons appear while typing and empty their field when
 * tapped.
 */
package solbeto.com.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import solbeto.com.R;
import solbeto.com.mode.ActiviyController;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.UserslogininfoModel;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import me.leefeng.promptlibrary.PromptDialog;

public class LoginActivity extends BaseActivity {

    private SharedPreferences sp;
    /**
     * Loading dialog shown for the length of the login request; each callback branch dismisses it.
     */
    private PromptDialog promptDialog;
    private ImageView mClearuser;
    private ImageView mClearpass;
    private EditText mUserName;
    private EditText mPassword;
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initView() {
        promptDialog = new PromptDialog(this);
        mClearuser = findViewById(R.id.clear_user);
        mClearpass = findViewById(R.id.clear_pass);
        mUserName = findViewById(R.id.user_phone_et);
        mPassword = findViewById(R.id.user_password_et);
        ImageView button = findViewById(R.id.login_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkpost();
            }
        });
        ImageView btn = findViewById(R.id.out_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count counts inserted characters, so only typing shows the icon; deleting text
                // leaves it as it is.
                if(count > 0){
                    mClearuser.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The username clear icon is tied to focus: it is hidden on blur and shown on focus only
        // if the field has text.
        mUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v,boolean hasFocus){
                if(hasFocus){
                   if(mUserName.getText().toString().length()>0){
                       mClearuser.setVisibility(View.VISIBLE);
                   }
                }else{
                    mClearuser.setVisibility(View.GONE);
                }
            }
        });
        // The password clear icon has no focus listener, so once shown it stays until it is
        // tapped.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count > 0){
                    mClearpass.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mClearuser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mUserName.setText("");
                mClearuser.setVisibility(View.GONE);
            }
        });
        mClearpass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mPassword.setText("");
                mClearpass.setVisibility(View.GONE);
            }
        });
        TextView mgoregbtn = findViewById(R.id.go_reg);
        mgoregbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both links open the same screen, and the "type" extra alone decides whether
                    // it registers ("reg") or resets a forgotten password ("forget").
                    Intent intent = new Intent(LoginActivity.this, ChangePassActivity.class);
                    intent.putExtra("type","reg");
                    startActivity(intent);
                }
            });
        TextView mchanpass = findViewById(R.id.go_change_password);
        mchanpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ChangePassActivity.class);
                intent.putExtra("type","forget");
                startActivity(intent);
            }
        });
        TextView go_quick_login = findViewById(R.id.go_quick_login);
        go_quick_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick login is started without extras.
                Intent intent = new Intent(LoginActivity.this, QuickLoginActivity.class);
                startActivity(intent);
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
     * Trims both fields and stops at the first blank one with a prompt, so only non-empty values
     * reach userLogin.
     */
    private void checkpost(){
        String username = mUserName.getText().toString().trim();
        String passw = mPassword.getText().toString().trim();
        if(TextUtils.isEmpty(username)) {Toast.makeText(this, "请输入账号", Toast.LENGTH_LONG).show();return;}
        if(TextUtils.isEmpty(passw)) {Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();return;}
        userLogin(username, passw);
    }
    /**
     * Builds a fresh HttpUtils for each attempt and posts username and password to the login_user
     * URL, parsing the reply as UserslogininfoModel.
     */
    private void userLogin(String username, String password){
        // Shown before the request is sent; the success, failure-status and error paths all
        // dismiss it.
        promptDialog.showLoading("登录中", false);
        HttpUtils httpUtils = new HttpUtils();
        final Map<String, String> params = new HashMap<>();
        params.put("username",username);
        params.put("password",password);
        httpUtils.post(params, getResources().getString(R.string.login_user), new HttpCallBack<UserslogininfoModel>() {

            @Override
            public void onSuccess(UserslogininfoModel results) {
                if (results.getStatus()==1) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                    // Each key is committed separately, so the writes land one after another on
                    // this thread; "if_login" is written last with the value "logind".
                    sp = getSharedPreferences("info", Context.MODE_PRIVATE);
                    sp.edit().putString("uid", results.getData().getUid()).commit();
                    sp.edit().putString("username", results.getData().getUsername()).commit();
                    sp.edit().putString("sex", results.getData().getSex()).commit();
                    sp.edit().putString("realname", results.getData().getRealname()).commit();
                    sp.edit().putString("avater", results.getData().getAvater()).commit();
                    sp.edit().putString("mobile", results.getData().getMobile()).commit();
                    sp.edit().putString("role", results.getData().getRole()).commit();
                    sp.edit().putString("if_login", "logind").commit();
                    promptDialog.dismissImmediately();
                    // Runs only after every profile field and the dialog dismissal are done, so
                    // the stored login state is complete before the call.
                    ActiviyController.finishAll();
                } else {
                        promptDialog.dismissImmediately();
                        Toast.makeText(LoginActivity.this, results.getInfo(), Toast.LENGTH_SHORT).show();

                }
            }
            @Override
            public void onError() {
                promptDialog.dismissImmediately();
                // Network or parsing failure shows a fixed message, unlike a non-1 status, which
                // shows the server's own info text.
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }

        });
    }

}
