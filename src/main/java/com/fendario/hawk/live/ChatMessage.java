/*
 * Plain holder for one chat message whose setters store values as given. Of its fields, only mine
 * changes how MessageAdapter shows the message.
 */
package com.fendario.hawk.live;

/**
 * 直播聊天室中的一条消息；mine 表示是否为当前用户发送的。
 */
public class ChatMessage {
    private String chatroomKey;
    private String messageKey;
    private String userKey;
    private String username;
    private String text;
    /**
     * Kept as text rather than a Date, so its format is whatever the setter's caller provides.
     */
    private String time;
    /**
     * Reads false until set. When true, MessageAdapter shows the "我：" label and the chatMine
     * colour instead of the username and chatOther.
     */
    private boolean mine;

    public String getChatroomKey() {
        return chatroomKey;
    }

    public void setChatroomKey(String chatroomKey) {
        this.chatroomKey = chatroomKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }
}
