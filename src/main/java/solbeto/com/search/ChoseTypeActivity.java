/*
 * Shows the category tree as a paged view. initData posts a request for the tree, and on a success
 * status it stores the categories in the static mDatas, creates one TypepageFragment per category
 * holding only its index, and hands them to a pager adapter. The fragments read their data from
 * mDatas by that index and finish this activity with a result, while the back button finishes it
 * with result 0. Because mDatas and fragmentList are static, onDestroy clears them.
 */
package solbeto.com.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import solbeto.com.R;
import solbeto.com.book.AppFragmentPageAdapter;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.CatTreeModel;
import solbeto.com.utils.MyViewPager;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoseTypeActivity extends BaseActivity {
    /**
     * Static so TypepageFragment can read its category by index; entries stay valid only until
     * onDestroy clears the list.
     */
    public static List<CatTreeModel.DataBean> mDatas = new ArrayList<>();
    private MyViewPager mcContainer;
    /**
     * Also static and cleared in onDestroy; holds one fragment per entry of mDatas, in the same
     * order.
     */
    public static List<Fragment> fragmentList =new ArrayList<>();
    private AppFragmentPageAdapter mAdapter;
    HttpUtils httpUtils=new HttpUtils();
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_chose_type);
    }

    @Override
    protected void initView() {
        mcContainer=findViewById(R.id.vp_container);
        ImageView go_search=findViewById(R.id.go_search);
        go_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the text search screen without finishing this one, so back returns here.
                Intent intent=new Intent(ChoseTypeActivity.this,SearchListActivity.class);
                startActivity(intent);
            }
        });
        ImageView out_btn=findViewById(R.id.out_btn);
        out_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 0 tells the caller no category was picked; a pick in TypepageFragment
                // finishes with result 1 and extras.
                ChoseTypeActivity.this.setResult(0);
                finish();
            }
        });

    }

    @Override
    protected void initData() {
        get_data();
    }

    @Override
    protected void initTitle() {

    }

    private void get_data(){
        Map<String, String> params = new HashMap<>();
        // Every request sends the same fixed group id.
        params.put("group_id","5");
        httpUtils.post(params, getResources().getString(R.string.getdata_cat_tree),
                new HttpCallBack<CatTreeModel>() {
            @Override
            public void onSuccess(CatTreeModel catTreeModel) {
                // A response that arrives after onDestroy must not refill the static lists that the
                // next instance fills.
                if (isDestroyed()) {
                    return;
                }
                if (catTreeModel.getStatus()==1){
                    // Appends without clearing first, so the list starts empty only because
                    // onDestroy of the previous instance cleared it and its late response is dropped.
                    mDatas.addAll(catTreeModel.getData());

                    // One fragment per category, each given only its index: with three categories
                    // the fragments get postion 0, 1 and 2 and look up mDatas.get(0) to
                    // mDatas.get(2).
                    for (int x=0;x<mDatas.size();x++){
                        TypepageFragment mpageFragment= new TypepageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("postion",x);
                        mpageFragment.setArguments(bundle);
                        fragmentList.add(mpageFragment);
                    }
                    // The adapter is built only after the list is filled, so the pager never gets
                    // a partial list.
                    mAdapter=new AppFragmentPageAdapter(getSupportFragmentManager(), fragmentList);


                    mcContainer.setAdapter(mAdapter);

                }else {
                    // On a non-success status only the server's info message is shown, and no
                    // adapter is set.
                    Toast.makeText(ChoseTypeActivity.this, catTreeModel.getInfo(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // When the request fails, only a toast is shown and nothing retries it.
                Toast.makeText(ChoseTypeActivity.this, "分类获取失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so the next ChoseTypeActivity builds its categories and
        // fragments from scratch.
        fragmentList.clear();
        mDatas.clear();
    }
}
