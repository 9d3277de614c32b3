/*
 * Runs a live broadcast screen that pushes camera video to the stream address from the intent
 * through StreamLiveCameraView and shows a chat room's messages over the preview. A
 * self-rescheduling runnable on messageHandle calls handleData every 4 seconds, which posts a
 * message_list request on the thread pool; MessageHandle type 0 appends the returned messages to
 * messageData and re-allows polling. MessageHandle type 1 reports the result of a sent reply and
 * on success triggers an immediate fetch. The stream listener switches the status text, dot color,
 * start button and chat entry. Keyboard show and hide slide the status bar and resize the message
 * list.
 */
package com.fendario.hawk.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fendario.hawk.R;
import com.fendario.util.CommonUtil;
import com.fendario.util.HttpPostHandler;
import com.fendario.util.HttpPostRunnable;
import com.fendario.util.ThreadPoolUtils;
import com.uuzuche.lib_zxing.DisplayUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import me.lake.librestreaming.filter.hardvideofilter.HardVideoGroupFilter;
import me.lake.librestreaming.ws.StreamAVOption;
import me.lake.librestreaming.ws.StreamLiveCameraView;
import me.lake.librestreaming.ws.filter.hardfilter.GPUImageBeautyFilter;
import me.lake.librestreaming.ws.filter.hardfilter.extra.GPUImageCompatibleFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushFlowActivity extends AppCompatActivity implements View.OnClickListener {
    private StreamLiveCameraView mLiveCameraView;
    private StreamAVOption streamAVOption;
    private String rtmpUrl;
    private String chatroom;
    TextView tv_message,tv_startLive,iv_swapCamera,iv_flashon,iv_close,iv_beauty,tv_liveStatus,tv_circle,sendInput;
    private LinearLayout ll_liveStatus,ll_inputParent,ll_publicChat;
    private EditText etInput;
    private ListView lvmessage;
    private MessageAdapter messageAdapter;
    /**
     * Both sets are replaced by a new AnimatorSet on every animateToShow or animateToHide call, so
     * these initial instances are never started.
     */
    private AnimatorSet animatorSetHide = new AnimatorSet();
    private AnimatorSet animatorSetShow = new AnimatorSet();
    //状态栏动画是否正在进行
    private boolean isAnimating;
    /**
     * Shared between the polling handler and the adapter; items are appended in arrival order, and
     * the last item's time drives the "after" parameter of the next poll.
     */
    private List<ChatMessage> messageData = new LinkedList<>();
    /**
     * Type 0 handles list responses and also hosts the polling runnable; reply results use
     * separate type 1 instances.
     */
    private MessageHandle messageHandle = new MessageHandle(0);
    private Runnable runnable;
    /**
     * lastStatus is null before the first fetch, false while a list request is pending and true
     * once a type 0 response has been handled. isLive is null until the first stream callback and
     * lets the start button and chat entry flip only once per transition.
     */
    private Boolean lastStatus,isLive;
    /**
     * True while the list sits at its bottom edge or right after the user sends a message; new
     * batches jump to the end only while it is set.
     */
    private boolean autoScroll = true;
    /**
     * Starts true because initLiveConfig installs the beauty filter before any toggle.
     */
    private boolean isBeauty = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_push_flow);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // Must be read before initLiveConfig, which copies rtmpUrl into the stream option.
        rtmpUrl = intent.getStringExtra("liveUrl");
        chatroom = intent.getStringExtra("chatroom");
        // Runs after setContentView because it looks up the preview view from the layout.
        initLiveConfig();
        // The icon font lets the glyph characters in these text views render as icons.
        Typeface iconFont= Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        ll_publicChat = findViewById(R.id.ll_publicChat);
        ll_publicChat.setOnClickListener(this);
        tv_message = findViewById(R.id.tv_message);
        tv_message.setTypeface(iconFont);
        iv_swapCamera = findViewById(R.id.iv_swapCamera);
        iv_swapCamera.setTypeface(iconFont);
        iv_swapCamera.setOnClickListener(this);
        iv_flashon = findViewById(R.id.iv_flashon);
        iv_flashon.setTypeface(iconFont);
        iv_flashon.setOnClickListener(this);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setTypeface(iconFont);
        iv_close.setOnClickListener(this);
        iv_beauty = findViewById(R.id.iv_beauty);
        iv_beauty.setTypeface(iconFont);
        iv_beauty.setOnClickListener(this);

        tv_liveStatus = findViewById(R.id.tv_liveStatus);
        tv_circle = findViewById(R.id.tv_circle);
        // The cast requires the dot's background to be a GradientDrawable; it starts in the same
        // color that onWriteError and onCloseConnectionResult use for the not-live state.
        GradientDrawable drawable = (GradientDrawable) tv_circle.getBackground();
        drawable.setColor(Color.parseColor("#ec1e1e"));
        tv_startLive = findViewById(R.id.tv_startLive);
        tv_startLive.setOnClickListener(this);

        ll_inputParent = findViewById(R.id.ll_inputParent);
        etInput = findViewById(R.id.etInput);
        RelativeLayout rlparent = findViewById(R.id.rl_parent);
        rlparent.setOnClickListener(this);
        sendInput = findViewById(R.id.sendInput);
        sendInput.setOnClickListener(this);
        ll_liveStatus = findViewById(R.id.ll_liveStatus);

        lvmessage = findViewById(R.id.lvmessage);
        lvmessage.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Recomputed only when scrolling stops, so intermediate fling positions don't
                // toggle autoScroll.
                if(scrollState == SCROLL_STATE_IDLE){
                    autoScroll = isListViewReachBottomEdge(absListView);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        softKeyboardListener();
        // Starts polling right away, before any broadcast is running.
        initComments();
    }

    /**
     * 判断是否滚到最后一行
     */
    public boolean isListViewReachBottomEdge(final AbsListView absListView) {
        // True only when the adapter's last item is on screen and its bottom fits within the list
        // height. Example: count 10, first visible 5, last visible 9 gives child index 4; if that
        // row is cut off, its bottom exceeds the height and the result is false.
        boolean result = false;
        if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
            final View bottomChildView = absListView.getChildAt(absListView.getLastVisiblePosition() - absListView.getFirstVisiblePosition());
            result = (absListView.getHeight() >= bottomChildView.getBottom());
        }
        return result;
    }

    private void initLiveConfig() {
        mLiveCameraView = findViewById(R.id.stream_previewView);
        streamAVOption = new StreamAVOption();
        streamAVOption.streamUrl = rtmpUrl;
        // Streaming is not started here; the preview only starts pushing when the start label is
        // tapped.
        mLiveCameraView.init(this, streamAVOption);
        // The listener drives every live-status change on the screen.
        mLiveCameraView.addStreamStateListener(resConnectionListener);
        LinkedList<BaseHardVideoFilter> filters = new LinkedList<>();
        filters.add(new GPUImageCompatibleFilter(new GPUImageBeautyFilter()));
        mLiveCameraView.setHardVideoFilter(new HardVideoGroupFilter(filters));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_publicChat:
                showChat();
                break;
            case R.id.iv_swapCamera:
                mLiveCameraView.swapCamera();
                break;
            case R.id.iv_flashon:
                mLiveCameraView.toggleFlashLight();
                break;
            case R.id.tv_startLive:
                // Starts only when not already streaming, but the label always changes to the
                // in-progress text; onOpenConnectionResult later replaces it on success or
                // failure.
                if(!mLiveCameraView.isStreaming()){
                    mLiveCameraView.startStreaming(rtmpUrl);
                }
                tv_startLive.setText("开启中...");
                break;
            case R.id.iv_close:
                // The confirmation dialog appears only while streaming; otherwise the screen
                // closes at once.
                if (mLiveCameraView.isStreaming()) {
                    goBack();
                } else {
                    finish();
                }
                break;
            case R.id.rl_parent:
                // Tapping the background while the input row is open closes it and brings back the
                // chat entry button.
                if(ll_inputParent.getVisibility() == View.VISIBLE){
                    ll_publicChat.setVisibility(View.VISIBLE);
                    ll_inputParent.setVisibility(View.GONE);
                    hideKeyboard();
                }
                break;
            case R.id.sendInput:
                sendText();
                break;
            case R.id.iv_beauty:
                if(isBeauty) {
                    // Passing null removes the filter; re-enabling builds a new group filter the
                    // same way initLiveConfig does.
                    mLiveCameraView.setHardVideoFilter(null);
                    isBeauty = false;
                }else{
                    LinkedList<BaseHardVideoFilter> filters = new LinkedList<>();
                    filters.add(new GPUImageCompatibleFilter(new GPUImageBeautyFilter()));
                    mLiveCameraView.setHardVideoFilter(new HardVideoGroupFilter(filters));
                    isBeauty = true;
                }
                break;
            default:
                break;
        }
    }
    private void goBack(){
        // The negative button has an empty handler, so it only dismisses the dialog; only the
        // positive button finishes the screen.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("是否关闭直播")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
    }
    //点击两次退出
    private long exitTime = 0;
    @Override
    public void onBackPressed() {
        // A press more than 2000 ms after the last recorded one only shows a toast and records the
        // time. Example: a press at t shows the toast, another at t+1500 finishes, and one at
        // t+2500 would toast again instead.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再次点击关闭直播", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private void initComments() {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Reschedules itself before fetching, so polling continues every 4 seconds even
                // when handleData returns early; onDestroy removes it.
                messageHandle.postDelayed(this, 4000);
                handleData();
            }
        };
        messageHandle.post(runnable);

    }

    private void handleData() {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("chatroom", chatroom);
        pairs.put("pageSize", -1);
        // Skips while a list request is still pending, keeping at most one poll outstanding.
        if(lastStatus != null && !lastStatus){
            return;
        }
        // The first fetch asks for messages before the current time to load history; later fetches
        // ask only for messages after the newest stored time, falling back to "before now" while
        // the list is still empty.
        if(lastStatus == null) {
            pairs.put("before", CommonUtil.getStringDate(new Date()));
        }else{
            if(messageData != null && messageData.size() > 0){
                pairs.put("after", messageData.get(messageData.size() - 1).getTime());
            }else{
                pairs.put("before", CommonUtil.getStringDate(new Date()));
            }
        }
        // Marks a request as pending; MessageHandle type 0 sets it back to true when the response
        // arrives.
        lastStatus = false;
        ThreadPoolUtils.execute(new HttpPostRunnable("appLive",
                "message_list", pairs, null, this, messageHandle));
    }

    class MessageHandle extends HttpPostHandler {
        private int type;
        MessageHandle(int type){
            this.type = type;
        }
        /**
         * Runs on the handler's thread and expects msg.obj to hold the parsed JSONObject, or null.
         */
        public void MyHandlerMethod(Message msg) {
            JSONObject jsonValue = (JSONObject) msg.obj;
            if (jsonValue != null) {
                try {
                    // A response without a "success" key is ignored apart from the lastStatus
                    // reset below.
                    if (jsonValue.has("success")) {
                        boolean success = jsonValue.getBoolean("success");
                        if(this.type == 0) {
                            if (success) {
                                JSONArray dataCell = jsonValue.getJSONArray("data");
                                if (dataCell != null && dataCell.length() > 0) {
                                    List<ChatMessage> messages = new LinkedList<>();
                                    for (int i = 0; i < dataCell.length(); i++) {
                                        JSONObject jb = dataCell.getJSONObject(i);
                                        if (jb != null) {
                                            ChatMessage chatMessage = new ChatMessage();
                                            chatMessage.setChatroomKey(chatroom);
                                            // Any missing field makes getString or getBoolean
                                            // throw JSONException; since addAll runs only after
                                            // the loop, the whole batch is then dropped.
                                            chatMessage.setMessageKey(jb.getString("key"));
                                            chatMessage.setUserKey(jb.getString("userKey"));
                                            chatMessage.setUsername(jb.getString("username"));
                                            chatMessage.setText(jb.getString("text"));
                                            chatMessage.setTime(jb.getString("time"));
                                            chatMessage.setMine(jb.getBoolean("mine"));
                                            messages.add(chatMessage);
                                        }
                                    }
                                    if(messages.size() >0){
                                        messageData.addAll(messages);
                                        // The adapter is set once, so a batch keeps the reading
                                        // position; the selection jump happens only while
                                        // auto-scroll is on.
                                        if (messageAdapter == null) {
                                            // The adapter wraps messageData itself, so later
                                            // batches only need the notify call below.
                                            messageAdapter = new MessageAdapter(PushFlowActivity.this, messageData);
                                            lvmessage.setAdapter(messageAdapter);
                                        }
                                        if (autoScroll) {
                                            lvmessage.setSelection(messageData.size());
                                        }
                                        messageAdapter.NotifyAdapter(messageData);
                                    }
                                }
                            }
                        }else if(this.type == 1){
                            // On success the follow-up fetch shows the sent message sooner, though
                            // handleData skips it if a poll is still pending.
                            if (!success) {
                                Toast.makeText(PushFlowActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                            }else{
                                handleData();
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            // Reset for every type 0 message, including null or unparsable bodies, so a failed
            // poll doesn't block later ones; type 1 responses leave lastStatus unchanged.
            if(this.type == 0) {
                lastStatus = true;
            }
        }
    };
    private void sendText() {
        String text = etInput.getText().toString();
        // Whitespace-only input is not sent; the keyboard is hidden either way.
        if (!text.trim().isEmpty()) {
            hideKeyboard();
            etInput.setText("");
            // Forces the list to follow new messages so the user's own reply comes into view when
            // it is fetched.
            autoScroll = true;
            Map<String, Object> maps = new HashMap<>();
            maps.put("chatroom", chatroom);
            maps.put("content", text);
            ThreadPoolUtils.execute(new HttpPostRunnable("appLive",
                    "message_reply", maps, null, this, new MessageHandle(1)));
        } else {
            hideKeyboard();
        }
    }

    private void showChat() {
        ll_publicChat.setVisibility(View.GONE);
        ll_inputParent.setVisibility(View.VISIBLE);
        // Focus moves to the input row before the delayed keyboard request.
        ll_inputParent.requestFocus();
        showKeyboard();
    }
    private void showKeyboard() {
        // Shows the keyboard after 100 ms on the Timer's thread, then cancels the Timer so it runs
        // only once.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
                }
                timer.cancel();
            }
        }, 100L);
    }
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
    }

    private void softKeyboardListener() {
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            // Keyboard up hides the status bar and shrinks the list to 100 dp; keyboard down shows
            // the bar again and restores 200 dp.
            public void keyBoardShow(int height) {
                animateToHide();
                dynamicChangeListviewH(100);
            }

            public void keyBoardHide(int height) {
                // Also closes the input row here, so dismissing the keyboard by any means restores
                // the chat entry button.
                ll_publicChat.setVisibility(View.VISIBLE);
                ll_inputParent.setVisibility(View.GONE);
                animateToShow();
                dynamicChangeListviewH(200);
            }
        });
    }
    /**
     * 动态改变listview的高度
     */
    private void dynamicChangeListviewH(int dp) {
        ViewGroup.LayoutParams layoutParams = lvmessage.getLayoutParams();
        // DisplayUtil converts the dp value to pixels for the current screen density before it is
        // applied as the list height.
        layoutParams.height = DisplayUtil.dip2px(this, dp);
        lvmessage.setLayoutParams(layoutParams);
    }
    private void animateToShow() {
        //属性动画 不需要去设置控件的LayoutParams(布局参数)了。我们可以直接设置x y
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(ll_liveStatus, "translationY", -ll_liveStatus.getHeight(), 0);
        // Each call builds a fresh set with one animator and listener. The isAnimating check skips
        // starting while any show or hide animation is running.
        animatorSetShow = new AnimatorSet();
        animatorSetShow.playTogether(mAnimator);
        animatorSetShow.setDuration(300);
        animatorSetShow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating = true;
            }
        });
        if (!isAnimating) {
            animatorSetShow.start();
        }
    }

    private void animateToHide() {
        //属性动画 不需要去设置控件的LayoutParams(布局参数)了。我们可以直接设置x y
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(ll_liveStatus, "translationY", 0, -ll_liveStatus.getHeight());
        animatorSetHide = new AnimatorSet();
        animatorSetHide.playTogether(mAnimator);
        animatorSetHide.setDuration(300);
        animatorSetHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating = true;
            }
        });
        if (!isAnimating) {
            animatorSetHide.start();
        }
    }

    RESConnectionListener resConnectionListener = new RESConnectionListener() {
        @Override
        public void onOpenConnectionResult(int result) {
            // A result of 0 is handled as a successful connection; any other value restores the
            // start label.
            if(result == 0){
                tv_liveStatus.setText("直播中");
                GradientDrawable drawable = (GradientDrawable) tv_circle.getBackground();
                drawable.setColor(Color.parseColor("#7ae147"));
                // The start button hides and the chat entry shows only on the first success after
                // a non-live state, not on repeated successes.
                if(isLive == null || !isLive){
                    tv_startLive.setText("开始直播");
                    tv_startLive.setVisibility(View.GONE);
                    ll_publicChat.setVisibility(View.VISIBLE);
                    isLive = true;
                }
                Toast.makeText(PushFlowActivity.this,"成功开启直播",Toast.LENGTH_SHORT).show();
            }else{
                tv_startLive.setText("开启直播");
                Toast.makeText(PushFlowActivity.this,"开启失败,请检查网络或服务器设置",Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onWriteError(int result) {
            tv_liveStatus.setText("未开始");
            GradientDrawable drawable = (GradientDrawable) tv_circle.getBackground();
            drawable.setColor(Color.parseColor("#ec1e1e"));
            // Flips the UI back to the not-live state only once per live period, so repeated write
            // errors show one toast.
            if(isLive == null || isLive){
                tv_startLive.setText("开始直播");
                tv_startLive.setVisibility(View.VISIBLE);
                ll_publicChat.setVisibility(View.GONE);
                Toast.makeText(PushFlowActivity.this,"直播失败,请尝试重连",Toast.LENGTH_SHORT).show();
                isLive = false;
            }
        }

        @Override
        public void onCloseConnectionResult(int result) {
            // Only the status text and dot change here; the start button and chat entry keep their
            // current visibility.
            tv_liveStatus.setText("未开始");
            GradientDrawable drawable = (GradientDrawable) tv_circle.getBackground();
            drawable.setColor(Color.parseColor("#ec1e1e"));
            Toast.makeText(PushFlowActivity.this,"关闭直播",Toast.LENGTH_SHORT).show();
        }

    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLiveCameraView.destroy();
        // Removes the pending poll so the runnable stops rescheduling once the screen is gone.
        messageHandle.removeCallbacks(runnable);
    }

}
