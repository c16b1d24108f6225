/*
 * Pull-to-refresh container that puts an inflated header above a ListView, which must be its
 * second child. The first layout hides the header with a negative top margin equal to its height
 * and routes the list's touches to onTouch. When the list is scrolled to its top, a downward drag
 * moves the header by half the finger distance and switches between the pull and release states.
 * Letting go in the release state starts a refresh, and finishRefreshing saves the time under the
 * view's id and animates the header away.
 */
package com.brinedor.instapage.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.TimeUtil;

public class RefreshableView extends LinearLayout implements View.OnTouchListener {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    public static final int STATUS_PULL_TO_REFRESH = 0;
    public static final int STATUS_RELEASE_TO_REFRESH = 1;
    public static final int STATUS_REFRESHING = 2;
    public static final int STATUS_REFRESH_FINISHED = 3;
    /** Reported by getCurrentStatus() while the finger is dragging the header. */
    public static final int STATUS_START_PULL = 4;

    /**
     * The id is appended to this key, so each id keeps its own timestamp: id 3 uses "updated_at3",
     * and the default id uses "updated_at-1".
     */
    private static final String UPDATED_AT = "updated_at";

    private final View header;
    private final ProgressBar progressBar;
    private final ImageView arrow;
    private final TextView description;
    private final TextView updateAt;
    private final SharedPreferences preferences;
    private final int touchSlop;

    private PullToRefreshListener mListener;
    private int mId = -1;
    private ListView listView;
    /**
     * Stays null until the first layout, and is used as the flag that the header height and the
     * list are known.
     */
    private LayoutParams headerLayoutParams;
    /**
     * The header's negative height, the top margin at which the header sits fully above the view.
     */
    private int hideHeaderHeight;
    private int currentStatus = STATUS_REFRESH_FINISHED;
    private boolean ableToPull;
    /**
     * True from the moment a drag passes the touch slop until the finger goes up or the gesture is
     * cancelled.
     */
    private boolean pulling;
    private float yDown;
    private ValueAnimator animator;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
        progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
        arrow = (ImageView) header.findViewById(R.id.arrow);
        description = (TextView) header.findViewById(R.id.description);
        updateAt = (TextView) header.findViewById(R.id.updated_at);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(header, 0);
    }

    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        mListener = listener;
        mId = id;
    }

    public int getCurrentStatus() {
        // A drag in progress is reported as STATUS_START_PULL whatever the margin-based state is.
        return pulling ? STATUS_START_PULL : currentStatus;
    }

    public void finishRefreshing() {
        currentStatus = STATUS_REFRESH_FINISHED;
        preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).apply();
        // Before the first layout there is no margin to animate, but the timestamp is still saved.
        if (headerLayoutParams != null) {
            scrollHeaderTo(hideHeaderHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The header's height is only known after layout, which is why this runs here once rather
        // than in the constructor.
        if (headerLayoutParams == null) {
            hideHeaderHeight = -header.getHeight();
            headerLayoutParams = (LayoutParams) header.getLayoutParams();
            setHeaderMargin(hideHeaderHeight);
            listView = (ListView) getChildAt(1);
            listView.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs before the early return so ableToPull follows every event, including those during a
        // refresh.
        checkAbleToPull(event);
        if (!ableToPull || currentStatus == STATUS_REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                yDown = event.getRawY();
                // Returning false leaves the down event to the list, so ordinary scrolling and
                // taps still work.
                return false;
            case MotionEvent.ACTION_MOVE:
                int distance = (int) (event.getRawY() - yDown);
                if (!pulling) {
                    // With a slop of 8 px, a 5 px move stays with the list and nothing is pulled.
                    if (distance < touchSlop) {
                        return false;
                    }
                    pulling = true;
                    if (animator != null) {
                        animator.cancel();
                    }
                    // the list must not treat this gesture as a tap or long press
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // With a 120 px header, hideHeaderHeight is -120. A 300 px drag gives 150 - 120 =
                // 30, which is the release state, while a 200 px drag gives -20, the pull state.
                // Upward drags clamp at -120.
                setHeaderMargin(Math.max(distance / 2 + hideHeaderHeight, hideHeaderHeight));
                currentStatus = headerLayoutParams.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
                updateHeaderView();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) {
                    return false;
                }
                pulling = false;
                if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                    startRefreshing();
                } else {
                    currentStatus = STATUS_REFRESH_FINISHED;
                    // If the header is released before crossing zero margin, it slides back into
                    // hiding without calling the listener.
                    scrollHeaderTo(hideHeaderHeight);
                }
                return true;
            default:
                return false;
        }
    }

    private void checkAbleToPull(MotionEvent event) {
        View firstChild = listView.getChildAt(0);
        // The list counts as at its top when it is empty, or when its first item is showing with
        // its top not above the list's top padding.
        boolean atTop = firstChild == null
                || (listView.getFirstVisiblePosition() == 0 && firstChild.getTop() >= listView.getPaddingTop());
        // On the event where the list first reaches its top, the drag origin is reset so the
        // distance counts from there and not from the original touch-down point.
        if (atTop && !ableToPull) {
            yDown = event.getRawY();
        }
        ableToPull = atTop;
    }

    private void startRefreshing() {
        currentStatus = STATUS_REFRESHING;
        updateHeaderView();
        // A margin of 0 shows the whole header while the refresh runs.
        scrollHeaderTo(0);
        if (mListener != null) {
            // onRefresh runs on a new background thread for each refresh, not on the thread that
            // handled the touch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRefresh();
                }
            }).start();
        }
    }

    private void updateHeaderView() {
        boolean refreshing = currentStatus == STATUS_REFRESHING;
        progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        arrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        // The arrow flips to 180 degrees only in the release state.
        arrow.setRotation(currentStatus == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
        description.setText(refreshing ? R.string.refreshing
                : currentStatus == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
        // -1 marks an id whose refresh time was never saved.
        long lastUpdate = preferences.getLong(UPDATED_AT + mId, -1);
        updateAt.setText(lastUpdate == -1 ? getContext().getString(R.string.not_updated_yet)
                : getContext().getString(R.string.updated_at,
                        TimeUtil.revertTime(getContext(), String.valueOf(lastUpdate))));
    }

    private void setHeaderMargin(int topMargin) {
        headerLayoutParams.topMargin = topMargin;
        header.setLayoutParams(headerLayoutParams);
    }

    /**
     * Cancelling the previous animator keeps two animations from fighting over the margin. The new
     * one starts from the current margin.
     */
    private void scrollHeaderTo(int topMargin) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(headerLayoutParams.topMargin, topMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderMargin((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
