/*
 * Shows one category page inside ChoseTypeActivity's pager: the category's image and name at the
 * top and a three-column grid of its children below. The fragment holds only its index, passed as
 * the "postion" argument, and reads the category from the static ChoseTypeActivity.mDatas each
 * time onStart runs. Tapping the category or one of its children sets result 1 on the hosting
 * activity with a "cid" and "type_name" and finishes it.
 */
package solbeto.com.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import solbeto.com.R;
import solbeto.com.model.CatTreeModel;

import java.util.List;

public class TypepageFragment extends Fragment {

    private View mRootView;
    private Context mContext;
    private Activity mActivity;
    public TypepageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        mRootView = inflater.inflate(R.layout.item_type, null);
        // Both fields hold the hosting activity; onStart and the click handlers use them later.
        mContext=getActivity();
        mActivity=getActivity();

        return mRootView;
    }

    @Override
    public void onStart() {
        // Views are bound here rather than in onCreateView, so they are bound again each time the
        // fragment starts, and ChoseTypeActivity.mDatas must still hold an entry at this index.
        super.onStart();
        // The key is spelled "postion", as ChoseTypeActivity writes it; both sides must match.
        int postion=getArguments().getInt("postion");
        ImageView type_image=mRootView.findViewById(R.id.type_image);
        TextView type_name=mRootView.findViewById(R.id.type_name);
        Glide.with(mContext).load(ChoseTypeActivity.mDatas.get(postion).getImg()).into(type_image);
        type_name.setText(ChoseTypeActivity.mDatas.get(postion).getName());
        type_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // A top-level pick sends the category id followed by a dot with nothing after it:
                // id 12 gives "12.".
                intent.putExtra("cid", ChoseTypeActivity.mDatas.get(postion).getId()+".");
                intent.putExtra("type_name", ChoseTypeActivity.mDatas.get(postion).getName());
                mActivity.setResult(1,intent);
                mActivity.finish();
            }
        });
        // Tapping the name has the same effect as tapping the image.
        type_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("cid", ChoseTypeActivity.mDatas.get(postion).getId()+".");
                intent.putExtra("type_name", ChoseTypeActivity.mDatas.get(postion).getName());
                mActivity.setResult(1,intent);
                mActivity.finish();
            }
        });

        RecyclerView itemRecycler=mRootView.findViewById(R.id.rcyView_item);
        // Children are laid out three per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(mContext,3);
        itemRecycler.setLayoutManager(mLayoutManager);
        Huiben2Adapter huiben2Adapter=new Huiben2Adapter(R.layout.item_type2,ChoseTypeActivity.mDatas.get(postion).getChildren());
        itemRecycler.setAdapter(huiben2Adapter);

    }

    /**
     * An inner class rather than a static one, so its click handler can reach the fragment's
     * mActivity.
     */
    public class Huiben2Adapter extends BaseQuickAdapter<CatTreeModel.DataBean.ChildrenBean,BaseViewHolder> {

        public Huiben2Adapter(int layoutResId, List<CatTreeModel.DataBean.ChildrenBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final BaseViewHolder baseViewHolder, final CatTreeModel.DataBean.ChildrenBean childrenBean) {
            baseViewHolder.setText(R.id.type_name2,childrenBean.getName());
            baseViewHolder.getView(R.id.type_name2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    // A child pick sends the parent id, a dot and the child id: parent 12 and
                    // child 34 give "12.34".
                    intent.putExtra("cid", childrenBean.getParentid()+"."+childrenBean.getId());
                    intent.putExtra("type_name", childrenBean.getName());
                    mActivity.setResult(1,intent);
                    mActivity.finish();
                }
            });
        }
    }
}
