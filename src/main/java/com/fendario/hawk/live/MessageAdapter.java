/*
 * Adapts a list of ChatMessage to list rows. It inflates item_message only when no recycled row is
 * offered, then fills the row's two text views from the message.
 */
package com.fendario.hawk.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendario.hawk.R;

import java.util.List;

/**
 * 聊天消息列表：每行 "用户名：内容"，自己发的消息显示为 "我：" 并用另一种文字颜色。
 */
public class MessageAdapter extends BaseAdapter {
    private Context mContext;
    private List<ChatMessage> mData;

    public MessageAdapter(Context context, List<ChatMessage> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows rather than throwing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
        }
        ChatMessage message = mData.get(position);
        TextView text = convertView.findViewById(R.id.tv_text);
        ((TextView) convertView.findViewById(R.id.tv_username)).setText(message.isMine() ? "我：" : message.getUsername() + "：");
        text.setText(message.getText());
        text.setTextColor(mContext.getResources().getColor(message.isMine() ? R.color.chatMine : R.color.chatOther));
        return convertView;
    }

    public void NotifyAdapter(List<ChatMessage> list) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show up at the
        // next redraw.
        mData = list;
        notifyDataSetChanged();
    }
}
