/*
 * Wraps a ListView with a pull-down header that triggers a refresh and a pull-up footer that
 * triggers load-more. The header and footer are added at indices 0 and 1 during construction, so
 * the ListView must be the first child from the layout XML. Moves in dispatchTouchEvent change
 * pullDownY (kept at 0 or above) or pullUpY (kept at 0 or below), onLayout shifts all three views
 * by their sum, and moveChangeState updates the arrows and text at thresholds. On release, upState
 * springs back or enters REFRESHING or LOADING and calls the listener, which must later call
 * refreshFinish or loadFinish to return to INIT.
 */
package com.elletix.funsoso.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elletix.funsoso.R;
import com.elletix.funsoso.utils.ScreenUtil;

public class PullToRefreshView extends RelativeLayout implements CanPull {
    private View headView;
    private View footView;
    private int headViewBackgroundColor = Color.BLUE;
    private int footViewBackgroundColor = Color.GRAY;
    private int listFootBackgroundColor = Color.GRAY;
    private int listFootTextColor = Color.WHITE;
    private RotateAnimation animation;
    private RotateAnimation reverseAnimation;
    private RotateAnimation loadingAnimation;//导入loading动画
    private ImageView pull_icon;
    private TextView state_tv;
    private ImageView refreshing_icon;
    private TextView loadstate_tv;
    private ImageView pullup_icon;
    private ImageView loading_icon;
    /**
     * Also takes REFRESH_FINISHED and LOAD_FINISHED, which keep the opposite pull blocked until
     * the finish animation resets the state to INIT.
     */
    private int state = INIT; //0正常状态，1下拉刷新，2正在刷新，3上拉加载，4正在加载
    private ListView lv;
    private float lastY;
    /**
     * Header offset in pixels, at 0 or above. pullUpY is the footer offset, at 0 or below, and
     * layout uses their sum.
     */
    private float pullDownY = 0;
    private float pullUpY;
    private ImageView state_iv;
    private ImageView loadstate_iv;
    private int refreshHeight; //头部刷新,正在刷新需要显示的高度
    private int loadHeight; //加载更多，正在加载需要显示的高度
    /**
     * Guards the one-time setup in the first onLayout, which needs the children already measured.
     */
    private boolean isLayout = false;
    /**
     * Drag resistance: each finger movement is divided by this value, which is recomputed on every
     * move.
     */
    private float ratio = 2;
    private boolean canPullDown = true;
    private boolean canPullUp = true;
    private OnLoadOrRefreshListener loadOrRefreshListener;
    /**
     * Runs the delayed reset after refreshFinish and loadFinish on the thread that built the view.
     */
    private Handler mHandler = new Handler();
    private TextView lv_foot;
    /**
     * Height of the no-more footer. A top padding of minus this value hides it, and canPullUp
     * checks for exactly that value.
     */
    private int measuredHeightFoot;

    public boolean isCanPullDown() {
        return canPullDown;
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public boolean isCanPullUp() {
        return canPullUp;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    public void setOnLoadOrRefreshListener(OnLoadOrRefreshListener loadOrRefreshListener) {
        this.loadOrRefreshListener = loadOrRefreshListener;
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshView);
        headViewBackgroundColor = typedArray.getColor(R.styleable.PullToRefreshView_ptrHeaderBackground, headViewBackgroundColor);
        footViewBackgroundColor = typedArray.getColor(R.styleable.PullToRefreshView_ptrLoaderBackground, footViewBackgroundColor);
        listFootBackgroundColor = typedArray.getColor(R.styleable.PullToRefreshView_ptrNoMoreBackground, listFootBackgroundColor);
        listFootTextColor = typedArray.getColor(R.styleable.PullToRefreshView_ptrNoMoreTextColor, listFootTextColor);
        typedArray.recycle();
        init();

    }

    private void init() {
        initHead();
        initFoot();
        initListFoot();
        initAnimation();
    }

    /**
     * Builds the no-more footer for the list. The first onLayout attaches and hides it, and
     * setLoadAll shows it.
     */
    private void initListFoot() {
        lv_foot = new TextView(getContext());
        lv_foot.setText(getResources().getString(R.string.no_more));
        lv_foot.setGravity(Gravity.CENTER);
        lv_foot.setPadding(0, (int) ScreenUtil.getInstance().dp2px(10, getContext()), 0, (int) ScreenUtil.getInstance().dp2px(10, getContext()));
        lv_foot.setBackgroundColor(listFootBackgroundColor);
        lv_foot.setTextColor(listFootTextColor);
        lv_foot.setTextSize(14);
    }

    private void initFoot() {
        footView = inflate(getContext(), R.layout.load_foot, null);
        pullup_icon = (ImageView) footView.findViewById(R.id.pullup_icon);
        loading_icon = (ImageView) footView.findViewById(R.id.loading_icon);
        loadstate_iv = (ImageView) footView.findViewById(R.id.loadstate_iv);
        loadstate_tv = (TextView) footView.findViewById(R.id.loadstate_tv);
        // Index 1 puts the footer after the header. Children from the XML are added after
        // construction, which places the ListView at index 2.
        addView(footView, 1);
        RelativeLayout.LayoutParams prParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        footView.setLayoutParams(prParams);
        footView.setBackgroundColor(footViewBackgroundColor);
    }

    private void initHead() {
        headView = inflate(getContext(), R.layout.refresh_head, null);
        pull_icon = (ImageView) headView.findViewById(R.id.pull_icon);
        refreshing_icon = (ImageView) headView.findViewById(R.id.refreshing_icon);
        state_tv = (TextView) headView.findViewById(R.id.state_tv);
        state_iv = (ImageView) headView.findViewById(R.id.state_iv);
        addView(headView, 0);
        headView.setBackgroundColor(headViewBackgroundColor);
    }

    /**
     * animation turns an arrow from 0 to 180 degrees when a threshold is passed, and
     * reverseAnimation turns it from 180 to 360, back to its start. Fill-after keeps the end
     * angle, and loadingAnimation spins forever at one turn per second.
     */
    private void initAnimation() {
        animation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setDuration(150);
        reverseAnimation.setFillAfter(true);

        LinearInterpolator lir = new LinearInterpolator();//设置动画匀速运行
        loadingAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);//循环
        loadingAnimation.setFillAfter(true);
        loadingAnimation.setInterpolator(lir);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isLayout) {
            //因为第一次要让头部完全隐藏，所以这里需要重新测量高度然后layout一下
            refreshHeight = ((ViewGroup) headView).getChildAt(0).getMeasuredHeight();
            loadHeight = ((ViewGroup) footView).getChildAt(0).getMeasuredHeight();
            // The header is child 0 and the footer child 1, so the list from the XML is child 2.
            // Any other view type there throws ClassCastException.
            lv = (ListView) getChildAt(2);
            lv.addFooterView(lv_foot);
            // measure(0, 0) passes UNSPECIFIED specs, which gives the text view's natural height.
            // A negative top padding of that height hides it, though it still counts toward the
            // list's getCount.
            lv_foot.measure(0, 0);
            measuredHeightFoot = lv_foot.getMeasuredHeight();
            lv_foot.setPadding(0, -measuredHeightFoot, 0, 0);
            isLayout = true;
        }
        // All three views move together by pullDownY + pullUpY. The header's bottom edge sits at
        // that offset, the list starts there, and the footer follows the list. At offset 0 the
        // header lies just above the visible area and the footer just below it.
        headView.layout(0, (int) (pullDownY + pullUpY) - headView.getMeasuredHeight(), headView.getMeasuredWidth(), (int) (pullDownY + pullUpY));
        lv.layout(0, (int) (pullDownY + pullUpY), lv.getMeasuredWidth(), lv.getMeasuredHeight() + (int) (pullDownY + pullUpY));
        footView.layout(0, lv.getMeasuredHeight() + (int) (pullDownY + pullUpY), footView.getMeasuredWidth(), lv.getMeasuredHeight() + footView.getMeasuredHeight() + (int) (pullUpY + pullDownY));
    }

    private int mEvent;

    /**
     * Sees every event before the ListView does, so the offsets track the finger even while the
     * list scrolls. The event always goes on to super, sometimes rewritten to ACTION_CANCEL.
     */
    @Override
    public synchronized boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                mEvent = 0;
                break;
            case MotionEvent.ACTION_UP:
                upState();
                break;
            case MotionEvent.ACTION_MOVE:
                //判断此时的加载状态
                if (mEvent == 0) {
                    // Pull-down is checked first, and only one offset changes per move. Pulling
                    // down is blocked while loading or showing the load result, and pulling up
                    // while refreshing or showing the refresh result. Dividing by ratio makes the
                    // view trail the finger.
                    if (canPullDown() && canPullDown && state != LOADING && state != LOAD_FINISHED) {
                        pullDownY = pullDownY + (ev.getY() - lastY) / ratio;
                        // Clamped to the range from 0 to the view height.
                        if (pullDownY < 0) {
                            pullDownY = 0;
                        }
                        if (pullDownY > getMeasuredHeight()) {
                            pullDownY = getMeasuredHeight();
                        }
                    } else if (canPullUp() && state != REFRESHING && state != REFRESH_FINISHED && canPullUp) {
                        pullUpY = pullUpY + (ev.getY() - lastY) / ratio;
                        if (pullUpY > 0) {
                            pullUpY = 0;
                        }
                        if (pullUpY > getMeasuredHeight()) {
                            pullUpY = getMeasuredHeight();
                        }
                    }
                } else {
                    // mEvent is -1 after a second pointer went down or up. This move is skipped
                    // and only lastY is resynced, so the offset does not jump to the other
                    // finger's position.
                    mEvent = 0;
                }
                lastY = ev.getY();
                // Resistance grows with the total offset d over the height H as 2 + 2 * tan(pi/2 *
                // d / H). It is 2 at rest, 4 at half the height (tan 45 degrees is 1), and
                // unbounded near the full height. With H = 1000 and d = 500, a 40 px finger move
                // adds only 10 px.
                ratio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY + Math.abs(pullUpY))));
                requestLayout();
                // Crossing refreshHeight flips the state between INIT and RELEASE_TO_REFRESH;
                // upState acts on it at release.
                if (state == INIT && pullDownY > refreshHeight) {
                    moveChangeState(RELEASE_TO_REFRESH);
                }
                if (state == RELEASE_TO_REFRESH && pullDownY <= refreshHeight) {
                    moveChangeState(INIT);
                }
                //拉出一段距离后把事件转换成ACTION_CANCEL分发下去，让子View停止滑动
                if (pullDownY + Math.abs(pullUpY) > 8) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                // The same rule for the footer, with pullUpY compared against -loadHeight.
                if (state == INIT && pullUpY < -loadHeight) {
                    moveChangeState(RELEASE_TO_LOAD);
                }
                if (state == RELEASE_TO_LOAD && pullUpY >= -loadHeight) {
                    moveChangeState(INIT);
                }
                // While the view is pulled, the parent is asked not to intercept, so an enclosing
                // scroll container keeps sending this view the gesture.
                if (pullDownY > 0 || pullUpY < 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                mEvent = -1;//禁用双指操作
                break;
        }
        return super.dispatchTouchEvent(ev);

    }

    /**
     * true shows the no-more footer and turns off pull-up; canPullUp also returns false while the
     * footer padding is not the hidden value. false hides the footer and allows pull-up again.
     */
    public void setLoadAll(boolean isLoadAll) {
        if (isLoadAll) {
            //没有更多了
            lv_foot.setPadding(0, 0, 0, 0);
            canPullUp = false;
        } else {
            lv_foot.setPadding(0, -measuredHeightFoot, 0, 0);
            canPullUp = true;
        }
    }

    /**
     * Animates pullDownY through the given values and relayouts on each frame. Callers start it
     * themselves, and pullUpAnimator does the same for pullUpY.
     */
    private ValueAnimator pullDownAnimator(long duration, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                pullDownY = animatedValue;
                requestLayout();
            }
        });
        animator.setDuration(duration);
        return animator;
    }

    private ValueAnimator pullUpAnimator(long duration, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                pullUpY = animatedValue;
                requestLayout();
            }
        });
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Called on ACTION_UP to settle the offsets according to the current state.
     */
    private void upState() {
        switch (state) {
            case INIT:
                //1、直接取消动画
                pull_icon.clearAnimation();//处理双击事件
                // Released before any threshold: whichever side is open springs back to 0.
                if (pullDownY > 0) {
                    pullDownAnimator(200, pullDownY, 0).start();
                }
                if (pullUpY < 0) {
                    pullUpAnimator(200, pullUpY, 0).start();
                }
                break;
            case RELEASE_TO_REFRESH:
                //2、进入刷新状态，把头部完全拉出来，并把图标设置成loading的图标
                state = REFRESHING;
                pull_icon.clearAnimation();
                pull_icon.setVisibility(INVISIBLE);
                refreshing_icon.setVisibility(VISIBLE);
                refreshing_icon.startAnimation(loadingAnimation);
                state_tv.setText(getResources().getString(R.string.refreshing));
                // The listener is told before the header settles at refreshHeight. Without a
                // listener, the view stays REFRESHING until refreshFinish is called.
                if (loadOrRefreshListener != null) {
                    loadOrRefreshListener.onRefresh(this);
                }
                //向下拉出头部
                pullDownAnimator(300, pullDownY, refreshHeight).start();
                break;
            case REFRESHING:
            case REFRESH_FINISHED:
                // Also handles a new drag during a refresh: short pulls return to 0 and overshoots
                // settle back at refreshHeight. There is no break, so the footer offset is settled
                // as well.
                if (pullDownY < refreshHeight) {
                    //头部没有拉出来，收回去
                    pullDownAnimator(200, pullDownY, 0).start();
                } else if (pullDownY > refreshHeight) {
                    //头部拉出来了，且超过刷新的高度
                    pullDownAnimator(300, pullDownY, refreshHeight).start();
                }
                //继续处理上拉部分
            case LOADING:
            case LOAD_FINISHED:
                if (pullUpY > -loadHeight) {
                    //如果pullUpY大于负的loadHeight，说明还没完全完成进入加载状态，此时需要回弹，让pullUpY等于0
                    pullUpAnimator(200, pullUpY, 0).start();
                } else if (pullUpY < -loadHeight) {
                    //说明头部已经完全拉出来且看到头部了
                    pullUpAnimator(300, pullUpY, -loadHeight).start();
                }
                break;
            case RELEASE_TO_LOAD:
                //4.手指离开,且符合加载到条件
                state = LOADING;
                pullup_icon.clearAnimation();
                pullup_icon.setVisibility(INVISIBLE);
                loading_icon.setVisibility(VISIBLE);
                loading_icon.startAnimation(loadingAnimation);
                loadstate_tv.setText(getResources().getString(R.string.loading));
                if (loadOrRefreshListener != null) {
                    loadOrRefreshListener.onLoadMore(this);
                }
                // Keeps the footer open at its full height while loading.
                pullUpAnimator(300, pullUpY, -loadHeight).start();
                break;
        }
    }

    /**
     * Shows success or failure in the header and sets REFRESH_FINISHED, which keeps pull-up
     * blocked. 800 ms later the header animates to 0, and only when that animation ends does the
     * state return to INIT and the arrow reappear.
     */
    public void refreshFinish(boolean isSuccess) {
        if (isSuccess) {
            state_tv.setText(getResources().getString(R.string.refresh_succeed));
            state_iv.setImageResource(R.drawable.refresh_succeed);
        } else {
            state_tv.setText(getResources().getString(R.string.refresh_fail));
            state_iv.setImageResource(R.drawable.refresh_failed);
        }
        state_iv.setVisibility(VISIBLE);
        refreshing_icon.clearAnimation();
        refreshing_icon.setVisibility(INVISIBLE);
        state = REFRESH_FINISHED;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts from the current pullDownY, so a drag made during the delay is taken back
                // too.
                ValueAnimator animator = pullDownAnimator(200, pullDownY, 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        state = INIT;
                        state_tv.setText(getResources().getString(R.string.pull_to_refresh));
                        state_iv.setVisibility(INVISIBLE);
                        pull_icon.setVisibility(VISIBLE);
                    }
                });
                animator.start();
            }
        }, 800);


    }

    /**
     * Mirrors refreshFinish for the footer, with LOAD_FINISHED blocking pull-down until the reset
     * animation ends.
     */
    public void loadFinish(boolean isSuccess) {
        if (isSuccess) {
            loadstate_tv.setText(getResources().getString(R.string.load_succeed));
            loadstate_iv.setImageResource(R.drawable.load_succeed);
        } else {
            loadstate_tv.setText(getResources().getString(R.string.load_fail));
            loadstate_iv.setImageResource(R.drawable.load_failed);
        }
        loadstate_iv.setVisibility(VISIBLE);
        loading_icon.clearAnimation();
        loading_icon.setVisibility(INVISIBLE);
        state = LOAD_FINISHED;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = pullUpAnimator(200, pullUpY, 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        state = INIT;
                        loadstate_tv.setText(getResources().getString(R.string.pullup_to_load));
                        loadstate_iv.setVisibility(INVISIBLE);
                        pullup_icon.setVisibility(VISIBLE);
                    }
                });
                animator.start();
            }
        }, 800);

    }

    /**
     * Sets the state and updates arrows and text. It is called only from the move handler when a
     * threshold is crossed, so each arrow turns once per crossing.
     */
    private void moveChangeState(int toState) {
        switch (toState) {
            case INIT:
                state = INIT;
                // The two checks are independent, so a side that is at rest also passes and its
                // arrow gets the reverse turn.
                if (pullDownY <= refreshHeight) {
                    pull_icon.startAnimation(reverseAnimation);
                    state_tv.setText(getResources().getString(R.string.pull_to_refresh));
                }
                if (pullUpY >= -loadHeight) {
                    pullup_icon.startAnimation(reverseAnimation);
                    loadstate_tv.setText(getResources().getString(R.string.pullup_to_load));
                }
                break;
            case RELEASE_TO_REFRESH:
                state = RELEASE_TO_REFRESH;
                pull_icon.startAnimation(animation);
                state_tv.setText(getResources().getString(R.string.release_to_refresh));
                break;
            case RELEASE_TO_LOAD:
                state = RELEASE_TO_LOAD;
                pullup_icon.startAnimation(animation);
                loadstate_tv.setText(getResources().getString(R.string.release_to_load));
                break;
        }
    }

    @Override
    public boolean canPullDown() {
        boolean canPullDown = true;
        if (lv.getCount() != 0) {
            View firstView = lv.getChildAt(0);
            if (lv.getFirstVisiblePosition() != 0 || firstView == null || firstView.getTop() < 0) {
                canPullDown = false;
            }
        }
        return canPullDown;
    }

    @Override
    public boolean canPullUp() {
        boolean canPullUp = false;
        // Requires the no-more footer to be hidden, and the last visible position to be either the
        // footer (count - 1) or the last data item (count - 2), since the footer counts toward
        // getCount.
        if (lv_foot.getPaddingTop() == -measuredHeightFoot && (lv.getLastVisiblePosition() == lv.getCount() - 1 || lv.getLastVisiblePosition() == lv.getCount() - 2)) {
            View lastView = lv.getChildAt(lv.getLastVisiblePosition() - lv.getFirstVisiblePosition());
            // The last visible child must end within the list's height, so the list is scrolled
            // fully to the bottom.
            if (lastView != null && lv.getMeasuredHeight() >= lastView.getBottom()) {
                canPullUp = true;

            }
        }
        return canPullUp;
    }

    /**
     * Both callbacks are made from upState when the finger lifts. Each must be followed by
     * refreshFinish or loadFinish to return the view to INIT.
     */
    public interface OnLoadOrRefreshListener {
        void onRefresh(PullToRefreshView view);

        void onLoadMore(PullToRefreshView view);

    }
}
