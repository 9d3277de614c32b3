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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder();
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatMessage message = mData.get(position);
        holder.tv_username.setText(message.isMine() ? "我：" : message.getUsername() + "：");
        holder.tv_text.setText(message.getText());
        holder.tv_text.setTextColor(mContext.getResources().getColor(message.isMine() ? R.color.chatMine : R.color.chatOther));
        return convertView;
    }

    public void NotifyAdapter(List<ChatMessage> list) {
        mData = list;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tv_username;
        TextView tv_text;
    }
}
