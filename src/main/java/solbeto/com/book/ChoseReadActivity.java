/*
 * Lets the user pick how to read a book whose id, type, cover and title arrive as Intent extras.
 * The first option is shown only when huiben_type is "fangan", and it opens FirstBookActivity only
 * if the saved if_login value is "logind"; otherwise a warning dialog appears. The third option
 * opens HuibenActivity for "fangan" and HuibenTuijanActivity for any other type. Both navigations
 * go through HhqFrontUi.clickView with the id attached, and the out button just finishes.
 */
package solbeto.com.book;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.utils.HhqFrontUi;

import me.leefeng.promptlibrary.PromptDialog;

public class ChoseReadActivity extends BaseActivity {
    private ImageView mChoseType1;
    private ImageView mChoseType3;
    private SharedPreferences sp;
    private HhqFrontUi hhq;
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_chose_read);
    }

    @Override
    protected void initView() {
        hhq = new HhqFrontUi();
        String id = getIntent().getStringExtra("id");
        mChoseType1 = findViewById(R.id.chose_type1);
        mChoseType3 = findViewById(R.id.chose_type3);
        // The login flag is read once here, so a login made while this screen stays open is not
        // seen by the click handler.
        sp = getSharedPreferences("info", Context.MODE_PRIVATE);
        String loginrole = sp.getString("if_login", "");
        String huiben_type = getIntent().getStringExtra("huiben_type");
        Log.e("tttt", "initView: "+id );
        // A GONE view takes no clicks, so for other types the first handler is not reached from
        // the screen.
        if(!huiben_type.equals("fangan")){
            mChoseType1.setVisibility(View.GONE);
        }
        mChoseType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginrole.equals("logind") && huiben_type.equals("fangan")){
                    Intent intent = new Intent(ChoseReadActivity.this,FirstBookActivity.class);
                    intent.putExtra("id",id);
                    hhq.clickView(ChoseReadActivity.this,mChoseType1,intent);
                }else {
                    PromptDialog dialog = new PromptDialog(ChoseReadActivity.this);
                    // The warning depends only on the type: for "fangan" it asks the user to log
                    // in, otherwise it says the book has no follow-along reading.
                    if(huiben_type.equals("fangan")) {
                    dialog.showWarn("请登录");
                    }else{
                        dialog.showWarn("该绘本无跟我读");
                    }
                }
            }
        });
        mChoseType3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if(huiben_type.equals("fangan")) {
                    intent = new Intent(ChoseReadActivity.this, HuibenActivity.class);
                }else{
                    intent = new Intent(ChoseReadActivity.this, HuibenTuijanActivity.class);
                    // Only this branch forwards the cover and title extras; HuibenActivity
                    // receives just the id.
                    intent.putExtra("fengmian", getIntent().getStringExtra("fengmian"));
                    intent.putExtra("book_title", getIntent().getStringExtra("book_title"));
                }
                intent.putExtra("id",id);
                hhq.clickView(ChoseReadActivity.this, mChoseType3,intent);
            }
        });
        ImageView outView = findViewById(R.id.out_btn);
        outView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initData() {

    }
}
