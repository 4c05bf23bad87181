/*
 * Lets page swiping be switched off: when willIntercept is false the pager never takes touches
 * from its children. It is on by default.
 */
package solbeto.com.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    private boolean willIntercept = true;
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (willIntercept) {    // 如果需要viewpager拦截点击事件，则willIntercept为true
            return super.onInterceptTouchEvent(event);
        }
        return false;   // 不从此view对象获取事件
    }

    /**
     * Pass false to leave all touches to the child views.
     */
    public void setTouchIntercept(boolean yesOrNo) {
        willIntercept = yesOrNo;
    }
}
