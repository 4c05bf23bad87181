/*
 * Fills a two-column grid of books from the server and appends one page after another as the list
 * scrolls. initView wires the three buttons and needs to run before initData, because initData
 * attaches the adapter to mRecyc. mDatas is the single list that the adapter shows, and get_data
 * and onActivityResult change it in place before they notify the adapter. curP and cid hold the
 * paging and category state that each request sends, and choosing a category resets both the list
 * and curP.
 */
package solbeto.com;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import solbeto.com.mode.BaseMainActivity;
import solbeto.com.model.HuibenListModel;
import solbeto.com.search.ChoseTypeActivity;
import solbeto.com.search.SearchListActivity;
import solbeto.com.user.LoginActivity;
import solbeto.com.user.MineActivity;
import solbeto.com.utils.GetVersion;
import solbeto.com.utils.GridSpacingItemDecoration;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the books of the chosen category (all books before a choice), ten a page with
 * more on scrolling, and the ways to the category chooser, the search and the user's own page. It
 * checks for an update when it opens.
 */
public class MainActivity extends BaseMainActivity implements BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView mRecyc;
    private TextView mTypeName;
    private SearchListActivity.HuibenAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so it is only cleared or appended to and
     * never replaced.
     */
    private List<HuibenListModel.DataBeanX.DataBean> mDatas = new ArrayList<>();
    /**
     * This is the last page requested. It is set when a request starts, before any reply, and it
     * is 0 while no page has been asked for.
     */
    private int curP = 0;
    /**
     * Sent as "cid" with every page request, so an empty value asks for books of every category.
     */
    private String cid = "";
    HttpUtils httpUtils = new HttpUtils();

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        mTypeName = findViewById(R.id.type_name);
        mRecyc = findViewById(R.id.rcyView);
        mRecyc.setLayoutManager(new GridLayoutManager(this, 2));
        mRecyc.addItemDecoration(new GridSpacingItemDecoration(2, 20, true));
        findViewById(R.id.go_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ChoseTypeActivity.class), 1);
            }
        });
        findViewById(R.id.go_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SearchListActivity.class);
            }
        });
        findViewById(R.id.go_mine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stored value "logind" under "if_login" opens MineActivity, and any
                // other value opens the login screen.
                if (LoginUser.getKey("if_login", MainActivity.this).equals("logind")) {
                    startActivity(MineActivity.class);
                } else {
                    startActivity(LoginActivity.class);
                }
            }
        });
    }

    @Override
    protected void initData() {
        GetVersion.getVersion(this, this);
        mAdapter = new SearchListActivity.HuibenAdapter(R.layout.item_search, mDatas);
        // The adapter calls onLoadMoreRequested when mRecyc scrolls to the end of the loaded
        // books.
        mAdapter.setOnLoadMoreListener(this, mRecyc);
        mRecyc.setAdapter(mAdapter);
        // curP starts at 0, so page 1 passes the repeat check in get_data.
        get_data(1);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ChoseTypeActivity answers 1 with the chosen category, 0 when nothing was chosen.
        if (requestCode == 1 && resultCode == 1) {
            cid = data.getStringExtra("cid");
            mTypeName.setText(data.getStringExtra("type_name"));
            // The old category's books are removed before the new pages are appended into the same
            // list.
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
            // Without this reset a reload of page 1 would be skipped: if only page 1 had loaded,
            // curP would still be 1 and get_data(1) would return at once.
            curP = 0;
            get_data(1);
        }
    }

    private void get_data(int p) {
        // A second request for the page already asked for is dropped, for example when load-more
        // fires twice before page 3 arrives.
        if (curP == p) {
            return;
        }
        curP = p;
        Map<String, String> params = new HashMap<>();
        params.put("name", "");
        params.put("cid", cid);
        params.put("page", p + "");
        // The page size has to match the 10 used in onLoadMoreRequested to detect the last page.
        params.put("limit", "10");
        httpUtils.post(params, getResources().getString(R.string.getdata), new HttpCallBack<HuibenListModel>() {
            @Override
            public void onSuccess(HuibenListModel model) {
                // Status 1 means success, and the new page is then appended after the books
                // already shown.
                if (model.getStatus() == 1) {
                    mDatas.addAll(model.getData().getData());
                    mAdapter.notifyDataSetChanged();
                    // Lets the adapter fire load-more again on the next scroll to the end.
                    mAdapter.loadMoreComplete();
                } else {
                    Toast.makeText(MainActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                    mAdapter.loadMoreFail();
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        // A page short of 10 books was the last one.
        if (mDatas.size() < curP * 10) {
            // Passing false keeps the end-of-list footer visible instead of hiding it.
            mAdapter.loadMoreEnd(false);
        } else {
            get_data(curP + 1);
        }
    }
}
