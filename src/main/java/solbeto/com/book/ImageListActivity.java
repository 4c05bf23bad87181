/*
 * Shows a set of images passed as JSON in the "img_list" extra, with one heading and one
 * three-column grid for each group. The parallel name, src and group lists are joined by index
 * into NewImgsBean entries, and flat lists of URLs and titles are kept for the full-screen viewer.
 * Consecutive entries with the same group form one section, so a group that appears again after
 * another one starts a new section. Tapping a cell opens PhotoViewActivity at that image's index
 * within the whole list.
 */
package solbeto.com.book;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;
import solbeto.com.model.HuibenDetil2Model;
import solbeto.com.utils.PhotoViewActivity;

import java.util.ArrayList;
import java.util.List;

public class ImageListActivity extends BaseActivity {
    /**
     * Parsed from the intent's JSON in initView; holds parallel name, src and group lists.
     */
    private HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.ImgsBean mImgdata=new HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.ImgsBean();
    /**
     * Image URLs and titles in their original order; both are passed whole to the viewer so it can
     * page across all groups.
     */
    private ArrayList<String> images=new ArrayList<>();
    private ArrayList<String> images_title=new ArrayList<>();
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_image_list);
    }

    @Override
    protected void initView() {
        String imgdata=getIntent().getStringExtra("img_list");
        Gson gson = new Gson();
        mImgdata = gson.fromJson(imgdata, new TypeToken<HuibenDetil2Model.DataBean.ConfigBean.QuestionsBean.ImgsBean>() {}.getType());
        //分组
        List<NewImgsBean> allimage=new ArrayList<>();
        // The name list sets the count. src and group are read at the same index, so they need at
        // least as many entries.
        for (int i=0;i<mImgdata.getName().size();i++){
            NewImgsBean chid=new NewImgsBean();
            chid.setImgname(mImgdata.getName().get(i));
            chid.setImgscr(mImgdata.getSrc().get(i));
            chid.setGroup(mImgdata.getGroup().get(i));
            // The index into images and images_title, which PhotoViewActivity uses as its start
            // point.
            chid.setPostion(i);
            allimage.add(chid);
            images.add(mImgdata.getSrc().get(i));
            images_title.add(mImgdata.getName().get(i));
        }
        ImageView  btn_out=findViewById(R.id.out_btn);
        btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout  parent_line=findViewById(R.id.parent_line);
        //获取第一个组的名字

        String lastgroup=allimage.get(0).getGroup();
        List<NewImgsBean> child=new ArrayList<>();
        // A section is written out when the group changes, before the current item is added.
        // Example for groups A,A,B,A: at i=2 section A gets two items, at i=3 section B gets one,
        // and at the last index a second A section gets one.
        for (int i=0;i<allimage.size();i++){
            if(!allimage.get(i).getGroup().equals(lastgroup)){
                TextView group_text=new TextView(this);
                group_text.setTextSize(20);
                group_text.setTextColor(getResources().getColor(R.color.text_blue));
                group_text.setGravity(Gravity.CENTER);
                group_text.setText(lastgroup);
                parent_line.addView(group_text);
                RelativeLayout  childone=new RelativeLayout(this);
                //增加recyclerview
                RecyclerView recyclerView =new RecyclerView(this);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                ImgListAdapter adapter = new ImgListAdapter(R.layout.item_video, child);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setAdapter(adapter);
                childone.addView(recyclerView);
                parent_line.addView(childone);
                lastgroup=allimage.get(i).getGroup();
                // A new list is started instead of clearing this one, because the adapter just
                // built was handed this list and must keep its items.
                child=new ArrayList<>();
            }
            child.add(allimage.get(i));
            // The last section is written out after its final item is added. When the last item
            // starts a new group, both the previous section and this one-item section are added in
            // the same pass.
            if(i==allimage.size()-1){
                TextView group_text=new TextView(this);
                group_text.setTextSize(20);
                group_text.setTextColor(getResources().getColor(R.color.text_blue));
                group_text.setGravity(Gravity.CENTER);
                lastgroup=allimage.get(i).getGroup();
                group_text.setText(lastgroup);
                parent_line.addView(group_text);
                RelativeLayout  childone=new RelativeLayout(this);
                //增加recyclerview
                RecyclerView recyclerView =new RecyclerView(this);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                ImgListAdapter adapter = new ImgListAdapter(R.layout.item_video, child);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setAdapter(adapter);
                childone.addView(recyclerView);
                parent_line.addView(childone);
                child=new ArrayList<>();

            }
        }
    }
    /*
        图片名字和图片地址及组
     */
    public static class NewImgsBean{
        private String imgscr;
        private String imgname;
        private String group;
        private int postion;
        public String getImgscr() {
            return imgscr;
        }

        public void setImgscr(String imgscr) {
            this.imgscr = imgscr;
        }

        public String getImgname() {
            return imgname;
        }

        public void setImgname(String imgname) {
            this.imgname = imgname;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getPostion() {
            return postion;
        }

        public void setPostion(int postion) {
            this.postion = postion;
        }

    }

    /**
     * An inner class rather than a static one, so its click handlers can reach the activity's full
     * images and images_title lists.
     */
    public class ImgListAdapter extends BaseQuickAdapter<NewImgsBean, BaseViewHolder> {

        public ImgListAdapter(int layoutResId, List<NewImgsBean> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder helper, final NewImgsBean item) {
            final ImageView  imageone=helper.getView(R.id.huiben_image);
            TextView   titletext=helper.getView(R.id.video_name);
            titletext.setText(item.getImgname());
            Glide.with(ImageListActivity.this).load(item.getImgscr()).into(imageone);
            imageone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ImageListActivity.this, PhotoViewActivity.class);
                    // The position is in the full list, not within this group's grid.
                    intent.putExtra("CURRENT_POINT_KEY", item.getPostion());
                    intent.putStringArrayListExtra("image_title",images_title);
                    intent.putStringArrayListExtra(
                            "IMAGE_URL_LIST_KEY",
                            images
                    );
                    startActivity(intent);
                }
            });
        }

    }
    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }
}
