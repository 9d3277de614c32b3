/*
 * Shows a list of CustomInfo groups, each row holding the group name and a nested flow-laid-out
 * list of that group's CustomApp entries. Tapping an app moves its group to the front of the
 * stored history list and, for a group already in history, also moves the app to the front of that
 * group's app list. It then saves the chosen names, code and server address, opens LoginActivity
 * and finishes the current screen. updateList swaps the backing list and redraws every row. The
 * Context given to the constructor must be an Activity, because the click handler casts it to one.
 */
package com.fendario.hawk.sortRecyclerView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.LoginActivity;
import com.fendario.hawk.R;

import java.util.Iterator;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //注意这里使用RecyclerView.Adapter<RecyclerView.ViewHolder>,泛型中为ViewHolder
    private LayoutInflater mInflater;
    private List<CustomInfo> mData;
    private Context mContext;
    /**
     * TYPE_MATCH is returned for every row while the list has items; TYPE_EMPTY only when the list
     * is null or empty.
     */
    public static final int TYPE_MATCH = 1;
    public static final int TYPE_EMPTY = 0;

    public SearchAdapter(Context context,List<CustomInfo> data){
        mInflater = LayoutInflater.from(context);
        mData = data;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The placeholder layout is used only for TYPE_EMPTY; any other type gets the real row.
        if (viewType==TYPE_EMPTY) {
            View view = View.inflate(mContext,R.layout.activity_empty,null);
            return new ViewHolder(view);
        }
        View view = View.inflate(mContext,R.layout.activity_show_custom,null);
        return new ShowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CustomInfo info = mData.get(position);
        // This cast holds because TYPE_EMPTY only arises for an empty list, where getItemCount is
        // 0 and no row is bound.
        ShowHolder showHolder = (ShowHolder) holder;
        showHolder.title.setText(mData.get(position).getName());

        // Each bind installs a fresh layout manager and FlowAdapter, so a recycled row shows the
        // apps of the CustomInfo at this position.
        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        // The 5dp spacing is added once per row, so a recycled holder keeps a single gap.
        if (showHolder.app.getItemDecorationCount() == 0) {
            showHolder.app.addItemDecoration(new SpaceItemDecoration(dp2px(5)));
        }
        showHolder.app.setLayoutManager(flowLayoutManager);
        showHolder.app.setAdapter(new FlowAdapter(info));

    }

    /**
     * The given list is stored as is and all rows are redrawn, since no per-item change is
     * reported.
     */
    public void updateList(List<CustomInfo> data){
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (mData == null || mData.size() == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_MATCH;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 占位item, 只是一个TextView, 没有其他意义
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView tvName;
        public ViewHolder(View view){
            super(view);
            tvName = view.findViewById(R.id.emptyView);
        }
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * 显示item, 真正使用的item
     */
    class ShowHolder extends RecyclerView.ViewHolder
    {
        private TextView title;
        private RecyclerView app;

        public ShowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.custom_title);
            app = view.findViewById(R.id.custom_app);
        }

    }


    /**
     * Converts dp to pixels using the screen density; for example, at density 2.0 the value 5
     * gives 10, and the int cast drops any fraction.
     */
    private int dp2px(float dp)
    {
        DisplayMetrics displayMetrics = mContext.getResources()
                .getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                displayMetrics);
    }

    class FlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<CustomApp> appList;
        private CustomInfo info;

        public FlowAdapter(CustomInfo info){
            this.info = info;
            appList = info.getCustomAppList();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(mContext,R.layout.flow_item,null);
            return new AppHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TextView textView = ((AppHolder) holder).text;

            final CustomApp app = appList.get(position);
            textView.setText(app.getName());
            textView.setBackground(mContext.getResources().getDrawable(R.drawable.product_item_back));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isAdd ends up false when any history entry has the same name as this group;
                    // every such entry is removed so the group appears only once.
                    boolean isAdd = true;
                    List<CustomInfo> historyList =  AccessSSOKeeper.getHistoryList(mContext);
                    if (historyList!=null&&historyList.size()>0){
                        for (Iterator<CustomInfo> iterator = historyList.iterator(); iterator.hasNext();) {
                            CustomInfo historyInfo = iterator.next();
                            if (info.getName().equals(historyInfo.getName())){
                                isAdd = false;
                                iterator.remove();
                                //历史中存在，更新数组
                            }
                        }
                    }

                    // A group not yet in history is put at index 0 as is.
                    if (isAdd && info != null){
                        historyList.add(0,info);
                    } else {
                        // For a group already in history, the tapped app is removed by code and
                        // reinserted at index 0; for example, history [A, B] with an app in B
                        // tapped becomes [B, A].
                        for (Iterator<CustomApp> iterator = info.getCustomAppList().iterator(); iterator.hasNext();) {
                            CustomApp otherApp = iterator.next();
                            if (app.getCode().equals(otherApp.getCode())){
                                iterator.remove();
                                //历史中存在，更新数组
                            }
                        }
                        info.getCustomAppList().add(0,app);
                        historyList.add(0,info);
                    }

                    // The reordered history is written back before leaving this screen.
                    AccessSSOKeeper.setHistoryList(mContext, historyList);
                    AccessSSOKeeper.writeLocalFileInfo(mContext, "schoolName", info.getName());
                    AccessSSOKeeper.writeLocalFileInfo(mContext, "appName", app.getName());
                    // The outer address wins over the inner one; if both are empty the stored
                    // server address is left unchanged.
                    if (!TextUtils.isEmpty(app.getOutNet())) {
                        ServerWebsite.setCustomServerWebsite(mContext, app.getOutNet());
                    } else if (!TextUtils.isEmpty(app.getInNet())) {
                        ServerWebsite.setCustomServerWebsite(mContext, app.getInNet());
                    }
                    AccessSSOKeeper.writeLocalFileInfo(mContext, "appCode", app.getCode());
                    Intent intent = new Intent(mContext,LoginActivity.class);
                    // Finishing the activity keeps the search screen out of the back stack once
                    // login opens.
                    Activity activity= (Activity) mContext;
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        class AppHolder extends RecyclerView.ViewHolder {

            private TextView text;

            public AppHolder(View view) {
                super(view);
                text = view.findViewById(R.id.flow_text);
            }
        }

    }
}
