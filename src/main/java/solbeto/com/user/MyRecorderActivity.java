/*
 * Shows the signed-in user's recordings in a two-column grid, fetched ten per page from the
 * record_list endpoint and appended to mDatas, which the adapter renders directly. Pull-to-refresh
 * clears the list and reloads page 1; reaching the end of the grid asks for the next page only
 * when the pages so far came back full. A delete mode, toggled by isdel, swaps each card's open
 * button for a checkbox. Checked ids collect in bookidarr, which the delete button joins and
 * posts, refreshing the list on success. curP records the last requested page so get_data skips a
 * repeat request for the same page.
 */
package solbeto.com.user;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import solbeto.com.R;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.RecoderListModel;
import solbeto.com.model.SimpleModel;
import solbeto.com.utils.LoginUser;
import solbeto.com.utils.RoundCheckBox;
import solbeto.com.utils.engine.util.HttpCallBack;
import solbeto.com.utils.engine.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRecorderActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mRecyc;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    HttpUtils httpUtils = new HttpUtils();
    private HuibenAdapter mAdapter;
    private List<RecoderListModel.DataBeanX.DataBean> mDatas = new ArrayList<>();
    /**
     * Last page requested; 0 means none yet. It is rolled back to p - 1 when a request fails, so
     * the same page can be asked for again.
     */
    private int curP = 0;
    /**
     * When true, convert shows each card's delete checkbox instead of its open button; it is read
     * again on every rebind.
     */
    private boolean isdel = false;
    private boolean allcheck = false;
    private LinearLayout mNodata;
    /**
     * Ids of the recordings ticked for deletion; the adapter reads it to restore each checkbox's
     * state when views are recycled.
     */
    private List<String> bookidarr = new ArrayList<>();

    @Override
    protected void initTitle() {

    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_my_recorder);
    }

    @Override
    protected void initView() {
        mNodata = findViewById(R.id.nodata);
        mRecyc = findViewById(R.id.rcyView);
        mSwipeRefreshLayout = findViewById(R.id.srLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyc.setLayoutManager(new GridLayoutManager(MyRecorderActivity.this, 2));
        findViewById(R.id.out_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final LinearLayout mGoDel = findViewById(R.id.go_del);
        final LinearLayout mGoDel2 = findViewById(R.id.go_del2);
        TextView allCheck = findViewById(R.id.all_check);
        TextView TextCancelDel = findViewById(R.id.cancel_del);
        final Button go_btn_del = findViewById(R.id.go_btn_del);
        allCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills bookidarr with every id in mDatas; the redraw then ticks each checkbox,
                // because convert checks membership in bookidarr. Items not yet loaded by paging
                // are not included.
                allcheck = true;
                bookidarr.clear();
                for (RecoderListModel.DataBeanX.DataBean item : mDatas) {
                    bookidarr.add(item.getId());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mGoDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters delete mode: the rebind makes convert hide the open buttons and show
                // checkboxes, and the header swaps to the cancel/select-all bar and the delete
                // button.
                isdel = true;
                mAdapter.notifyDataSetChanged();
                mGoDel.setVisibility(View.GONE);
                mGoDel2.setVisibility(View.VISIBLE);
                go_btn_del.setVisibility(View.VISIBLE);
            }
        });
        TextCancelDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving delete mode does not clear bookidarr, so earlier ticks reappear if
                // delete mode is entered again.
                isdel = false;
                mAdapter.notifyDataSetChanged();
                mGoDel.setVisibility(View.VISIBLE);
                mGoDel2.setVisibility(View.GONE);
                go_btn_del.setVisibility(View.GONE);
            }
        });

        go_btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected only a warning is shown and no request is made.
                if(bookidarr.size() == 0){
                    Toast.makeText(MyRecorderActivity.this,"请选择书本",Toast.LENGTH_SHORT).show();
                }else{
                    // Joins the ids with commas: ["5","9"] builds "5,9," and the substring drops
                    // the trailing comma to give "5,9". The empty case is handled above, so the
                    // substring end is never negative.
                    String temp = "";
                    for(int i = 0; i < bookidarr.size(); i++){
                        temp = temp +bookidarr.get(i)+",";
                    }
                    String bookids = temp.substring(0, temp.length() - 1);
                    Map<String, String> pams = new HashMap<>();
                    pams.put("uid", LoginUser.getKey("uid", MyRecorderActivity.this));
                    pams.put("bookid", bookids);
                    httpUtils.post(pams, getResources().getString(R.string.record_del), new HttpCallBack<SimpleModel>() {
                        @Override
                        public void onSuccess(SimpleModel model) {
                            // On status 1 the selection is emptied and onRefresh reloads from page
                            // 1, so deleted items drop out of the grid; the server's info message
                            // is shown in either case.
                            if (model.getStatus() == 1) {
                                bookidarr.clear();
                                onRefresh();
                                mAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(MyRecorderActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(MyRecorderActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The adapter must exist before the first request, because get_data's failure paths call
        // mAdapter.loadMoreFail.
        initApater();
        get_data(1, 1);
    }

    private void initApater() {
        mAdapter = new HuibenAdapter(R.layout.item_recorder_list, mDatas);
        mAdapter.setOnLoadMoreListener(MyRecorderActivity.this, mRecyc);
        mRecyc.setAdapter(mAdapter);
    }

    /**
     * Fetches page p (ten items) and appends it to mDatas. Type 1 is a first load or refresh and
     * rebuilds the adapter; type 2 is a load-more and completes the load-more footer. It returns
     * at once if p equals curP, so the same page is not requested twice in a row.
     */
    private void get_data(final int p, final int type) {
        if (curP == p) {
            return;
        } else {
            curP = p;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", LoginUser.getKey("uid", this));
        params.put("page", p + "");
        params.put("limit", "10");
        httpUtils.post(params, getResources().getString(R.string.record_list), new HttpCallBack<RecoderListModel>() {
            @Override
            public void onSuccess(RecoderListModel model) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (model.getStatus() == 1) {
                    // Items are appended, never replaced; a refresh relies on onRefresh having
                    // cleared mDatas first.
                    mDatas.addAll(model.getData().getData());
                    if (type == 1) {
                        // initApater builds and sets a new adapter over the same mDatas list and
                        // registers the load-more listener on it again.
                        initApater();
                    } else {
                        mAdapter.loadMoreComplete();
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                    // The empty-state view shows only when no item has been loaded at all.
                    if (mDatas.size() == 0) {
                        mNodata.setVisibility(View.VISIBLE);
                    } else {
                        mNodata.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(MyRecorderActivity.this, model.getInfo(), Toast.LENGTH_SHORT).show();
                    // Rolling curP back keeps the curP == p guard from skipping the next attempt
                    // at page p.
                    curP = p - 1;
                    mAdapter.loadMoreFail();
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onError() {
                mSwipeRefreshLayout.setRefreshing(false);
                curP = p - 1;
                mAdapter.loadMoreFail();
                mSwipeRefreshLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Load-more is switched off while the list is cleared, so reaching the bottom cannot start
        // a next-page request during the reload.
        mAdapter.setEnableLoadMore(false);
        mDatas.clear();
        mAdapter.notifyDataSetChanged();
        // Resetting curP to 0 is needed; otherwise a refresh while on page 1 would be skipped by
        // the curP == p guard in get_data.
        curP = 0;
        get_data(1, 1);
    }

    @Override
    public void onLoadMoreRequested() {
        // If every page so far came back full, mDatas holds curP * 10 items, and fewer means the
        // last page was short. For example curP 2 gives total 20: with 17 loaded paging ends, with
        // 20 loaded page 3 is requested.
        int total = curP * 10;
        if (mDatas.size() < total) {
            mAdapter.loadMoreEnd(false);
        } else {
            // The page request runs after 300 ms, and pull-to-refresh is disabled until it
            // completes or fails, so a pull cannot clear the list mid-load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setEnabled(false);
                    get_data(curP + 1, 2);
                }
            }, 300);
        }
    }

    /**
     * Binds one recording per grid cell from the shared mDatas list, reading the activity's isdel
     * and bookidarr on each bind.
     */
    public class HuibenAdapter extends BaseQuickAdapter<RecoderListModel.DataBeanX.DataBean, BaseViewHolder> {

        public HuibenAdapter(int layoutResId, List<RecoderListModel.DataBeanX.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final RecoderListModel.DataBeanX.DataBean item) {
            ImageView huiben_img = helper.getView(R.id.huiben_image);
            helper.setText(R.id.huiben_name, item.getOdata().getTitle())
                    .setText(R.id.updata_time, item.getOdata().getUpdate_time());
            // Appends an image-processing query with width and height 180 to the recording's image
            // URL before loading it into the card.
            Glide.with(MyRecorderActivity.this)
                    .load(item.getOdata().getUrl() + "?imageView2/2/w/180/h/180")
                    .into(huiben_img);
            final RoundCheckBox checkdele = helper.getView(R.id.check_del);
            ImageView go_btns = helper.getView(R.id.go_recoder);
            if (isdel) {
                go_btns.setVisibility(View.GONE);
                checkdele.setVisibility(View.VISIBLE);
            } else {
                go_btns.setVisibility(View.VISIBLE);
                checkdele.setVisibility(View.GONE);
            }
            // The checked state comes from bookidarr rather than the view, since a recycled view
            // would otherwise keep the tick of another item.
            checkdele.setChecked(bookidarr.contains(item.getId()));

            checkdele.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox has already toggled when onClick runs, so its new state decides
                    // whether the id is added to or removed from bookidarr.
                    if(checkdele.isChecked()){
                        bookidarr.add(item.getId());
                    } else {
                        bookidarr.remove(item.getId());
                    }
                }
            });

            go_btns.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyRecorderActivity.this, FirstBookActivity.class);
                    // Passes this item's id as the "id" extra to FirstBookActivity.
                    intent.putExtra("id", item.getId());
                    startActivity(intent);
                }
            });
            /*
            全选之后把选项都清洗
             */
            if (helper.getPosition() == mDatas.size() - 1) {
                // allcheck is reset once the last item in mDatas has been bound.
                allcheck = false;
            }
        }
    }
}
