/*
 * Shows the questions attached after one page of the book, read from FirstBookActivity's shared
 * mData at index nowP. Each question of any level other than "0" becomes a ViewpageFragment page
 * in the pager, and level "0" questions act as headings: the latest one seen is passed to each
 * following fragment as leveltitle. A row of dots, one per level "1" question, marks the selected
 * page.
 */
package solbeto.com.book;

import static solbeto.com.book.FirstBookActivity.mData;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.utils.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class HouzhiActivity extends BaseActivity {

    /**
     * Assigned in initData. setTouchIntercept reads it, so it must not be called before that.
     */
    private MyViewPager mcContainer;
    private AppFragmentPageAdapter mAdapter;
    /**
     * Index into FirstBookActivity.mData taken from the intent, 0 by default. Its item's config
     * data is read directly, so that item must carry one.
     */
    private int nowP = 0;


    @Override
    protected void setRootView() {

        setContentView(R.layout.activity_houzhi);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initView() {

        nowP = getIntent().getIntExtra("nowP", 0);

        ImageView cover = findViewById(R.id.book_page_fengmian);
        // The appended query asks the image host for a cover bounded by 1980 by 1080.
        Glide.with(this).load(getIntent().getStringExtra("img_url") + "?imageView2/2/w/1980/h/1080").into(cover);

        ImageView out = findViewById(R.id.out_btn);
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    protected void initData() {
        mcContainer = findViewById(R.id.vp_container);
        LinearLayout poing_line = findViewById(R.id.poing_line);
        final List<ImageView> imgViewList = new ArrayList<>();

        List<Fragment> mFragmentList = new ArrayList<>();
        // Adds one dot for each level "1" question.
        for (int j = 0; j < mData.get(nowP).getConfigdata().getQuestions().size(); j++) {
            if (mData.get(nowP).getConfigdata().getQuestions().get(j).getLevel().equals("1")) {
                ImageView dot = new ImageView(this);
                dot.setImageResource(R.drawable.point_no);
                dot.setPadding(8, 0, 8, 0);
                poing_line.addView(dot);
                imgViewList.add(dot);
            }
        }
        String leveltitle = "";
        // For example, questions [L0 "A", L1, L1, L0 "B", L1] give three fragments with titles A,
        // A and B and positions 1, 2 and 4.
        for (int j = 0; j < mData.get(nowP).getConfigdata().getQuestions().size(); j++) {
            if (mData.get(nowP).getConfigdata().getQuestions().get(j).getLevel().equals("0")) {
                leveltitle = mData.get(nowP).getConfigdata().getQuestions().get(j).getQuestion();
            } else {
                Fragment fragment = new ViewpageFragment();
                Bundle bundle = new Bundle();
                bundle.putString("leveltitle", leveltitle);
                bundle.putInt("nowP", nowP);
                // j is the index in the full question list, not the pager position. The fragment
                // reads these keys by exactly these strings.
                bundle.putInt("postion", j);
                bundle.putString("partent", "after");
                fragment.setArguments(bundle);
                mFragmentList.add(fragment);
            }
        }


        // With no level "1" questions there are no dots, and none is lit.
        if (imgViewList.size() > 0) {
            imgViewList.get(0).setImageResource(R.drawable.point_yes);
        }
        mAdapter = new AppFragmentPageAdapter(getSupportFragmentManager(), mFragmentList);
        mcContainer.setAdapter(mAdapter);


        mcContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                for (ImageView imageView : imgViewList) {
                    imageView.setImageResource(R.drawable.point_no);
                }
                // The selected page lights its dot. Pages and dots only line up while every
                // question is level "0" or "1".
                imgViewList.get(position).setImageResource(R.drawable.point_yes);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


    /**
     * Passes the flag on to MyViewPager's own setTouchIntercept.
     */
    public void setTouchIntercept(boolean intercept) {
        mcContainer.setTouchIntercept(intercept);
    }


}
