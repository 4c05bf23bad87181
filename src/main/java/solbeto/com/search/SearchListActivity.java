/*
 * Searches items by name and shows them in a two-column grid with paged loading. A search from the
 * button or the keyboard clears the list, resets the page counter and asks for page 1; scrolling
 * to the end asks for the next page of 10 after a short delay. Both paths go through get_data,
 * which skips a page equal to the last one requested, appends the results to the one shared list
 * and, on failure, steps the counter back so the same page can be asked for again. Tapping an item
 * opens ChoseReadActivity.
 */
package solbeto.com.search;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import solbeto.com.R;
import solbeto.com.book.ChoseReadActivity;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenListModel;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leefeng.promptlibrary.PromptDialog;

public class SearchListActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView mRecyc;
    private EditText mSearchtext;
    private LinearLayout mNodata;
    private PromptDialog promptDialog;                       //Loading框
    HttpUtils httpUtils = new HttpUtils();
    private HuibenAdapter mAdapter;
    /**
     * The one list shared with every adapter instance; initApater hands this same list to each new
     * adapter, so clearing it empties the grid.
     */
    private List<HuibenListModel.DataBeanX.DataBean> mDatas = new ArrayList<>();
    /**
     * Last page requested, put back by one when that request fails; 0 means none yet, so a fresh
     * search asking for page 1 is not treated as a repeat.
     */
    private int curP = 0;
    /**
     * Search text of the latest accepted search; later page requests reuse it even if the field
     * has been edited since.
     */
    private String name = "";

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_search_list);
    }

    @Override
    protected void initView() {
        promptDialog = new PromptDialog(this);
        mNodata = findViewById(R.id.nodata);
        mSearchtext = findViewById(R.id.search_text);
        mRecyc = findViewById(R.id.rcyView);

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);

        mRecyc.setLayoutManager(mLayoutManager);


        ImageView imageView = findViewById(R.id.go_search);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is refused with a toast and no request is sent.
                name = mSearchtext.getText().toString();
                if (name.equals("")) {
                    Toast.makeText(SearchListActivity.this, "\u8bf7\u8f93\u5165\u641c\u7d22\u5185\u5bb9", Toast.LENGTH_SHORT).show();
                } else {
                    promptDialog.showLoading("\u641c\u7d22\u4e2d", false);
                    // Old results are cleared and shown as gone before the request, and curP is
                    // reset to 0 so the repeat check in get_data lets page 1 through even when
                    // page 1 was the last one requested.
                    mDatas.clear();
                    mAdapter.notifyDataSetChanged();
                    curP = 0;
                    get_data(1, 1);
                }

            }
        });
        // The keyboard action does the same as the search button and returns true for every
        // action, so the event is consumed.
        mSearchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                name = mSearchtext.getText().toString();
                if (name.equals("")) {
                    Toast.makeText(SearchListActivity.this, "\u8bf7\u8f93\u5165\u641c\u7d22\u5185\u5bb9", Toast.LENGTH_SHORT).show();
                } else {
                    promptDialog.showLoading("\u641c\u7d22\u4e2d", false);
                    mDatas.clear();
                    mAdapter.notifyDataSetChanged();
                    curP = 0;
                    get_data(1, 1);
                }
                return true;
            }
        });
        TextView btn = findViewById(R.id.out_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    protected void initData() {
        initApater();
    }

    @Override
    protected void initTitle() {

    }

    private void initApater() {
        mAdapter = new HuibenAdapter(R.layout.item_search, mDatas);
        // Load-more is registered on each new adapter, so rebuilding the adapter for a fresh
        // search keeps paging working.
        mAdapter.setOnLoadMoreListener(this, mRecyc);
        mRecyc.setAdapter(mAdapter);

    }

    /**
     * The parameter curP is the page to fetch and shadows the field; type 1 marks a fresh search
     * and type 2 a load-more request.
     */
    private void get_data(final int curP, final int type) {
        // A call for the page already requested returns at once, so a second load-more trigger
        // before the counter moves does not fetch the same page twice; the field is updated before
        // the request is sent.
        if (this.curP == curP) {
            return;
        } else {
            this.curP = curP;
        }
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        // limit must stay 10 to match the page size that onLoadMoreRequested multiplies by.
        params.put("page", curP + "");
        params.put("limit", "10");
        httpUtils.post(params, getResources().getString(R.string.getdata),
                new HttpCallBack<HuibenListModel>() {
                    @Override
                    public void onSuccess(HuibenListModel huibenListModel) {
                        if (huibenListModel.getStatus() == 1) {

                            // Results are appended; for a fresh search the list was emptied
                            // beforehand, so it holds only page 1.
                            mDatas.addAll(huibenListModel.getData().getData());
                            // A fresh search gets a new adapter over the same list, which resets
                            // its load-more state; a later page only ends the loading footer.
                            if (type == 1) {
                                initApater();
                            } else {
                                mAdapter.loadMoreComplete();

                            }
                            // The no-data view is shown whenever the list is still empty after the
                            // append.
                            if (mDatas.size() == 0) {
                                mNodata.setVisibility(View.VISIBLE);
                            } else {
                                mNodata.setVisibility(View.GONE);
                            }

                        } else {
                            Toast.makeText(SearchListActivity.this, huibenListModel.getInfo(), Toast.LENGTH_SHORT).show();
                            // Puts back the page counter so the retry asks for the same page.
                            SearchListActivity.this.curP = curP - 1;
                            mAdapter.loadMoreFail();
                        }
                        // Dismissed on a success response, on a failure status and in onError.
                        promptDialog.dismissImmediately();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(SearchListActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                        // Same step back as for a failure status: if page 3 fails, curP becomes 2,
                        // so a retry for page 3 passes the repeat check.
                        SearchListActivity.this.curP = curP - 1;
                        mAdapter.loadMoreFail();
                        promptDialog.dismissImmediately();
                    }
                });

    }

    @Override
    public void onLoadMoreRequested() {
        // Fewer items than pages fetched times 10 means the last page came back short, so paging
        // ends: after 2 pages, 17 items gives 17 < 20 and loadMoreEnd, while 20 items asks for
        // page 3.
        int zongshu = curP * 10;
        if (mDatas.size() < zongshu) {
            mAdapter.loadMoreEnd(false);
        } else {
            // The next page is requested after 300 ms, and curP is read when the runnable runs,
            // not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    get_data(curP + 1, 2);
                }
            }, 300);
        }


    }

    /**
     * Static adapter that binds each item's title and cover image and opens ChoseReadActivity when
     * the image is tapped.
     */
    public static class HuibenAdapter extends BaseQuickAdapter<HuibenListModel.DataBeanX.DataBean, BaseViewHolder> {


        public HuibenAdapter(int layoutResId, List<HuibenListModel.DataBeanX.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, final HuibenListModel.DataBeanX.DataBean dataBean) {
            baseViewHolder.setText(R.id.huiben_name, dataBean.getOdata().getTitle());
            ImageView mImg = baseViewHolder.getView(R.id.huiben_image);
            // Glide loads the cover asynchronously into this recycled view, replacing any earlier
            // request for the same view.
            Glide.with(mImg).load(dataBean.getOdata().getUrl()).into(mImg);

            mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ChoseReadActivity.class);
                    intent.putExtra("huiben_type", dataBean.getType());
                    // Items of type "fangan" pass their own id, while every other type passes the
                    // id of its odata; in both cases the id is sent as a String.
                    if (dataBean.getType().equals("fangan")) {

                        intent.putExtra("id", dataBean.getId() + "");
                    } else {

                        intent.putExtra("id", dataBean.getOdata().getId() + "");

                    }
                    v.getContext().startActivity(intent);
                }

            });

        }
    }


}
