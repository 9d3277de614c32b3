/*
 * Limits an EditText to max_length units, where characters 1 to 126 count as half a unit and all
 * others as one, and shows the units left in a tip TextView. afterTextChanged trims the excess
 * just before the cursor, taking itself off the view while it edits so its own change does not
 * call it again.
 */
package com.fendario.hawk.widget.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Each getInstance call returns a new watcher that holds its own target view, tip view and limit,
 * so no view outlives its screen through this class.
 */
public class TextWatcherListener implements TextWatcher {

    private EditText et_targetView;
    private TextView tv_showTips;
    private int max_length;

    private int editStart;
    private int editEnd;

    private TextWatcherListener() {

    }

    /**
     * Calls go through this factory because the constructor is private.
     */
    public static TextWatcherListener getInstance(EditText targetView, TextView showTips, int length) {
        TextWatcherListener textWatcherImpl = new TextWatcherListener();
        textWatcherImpl.et_targetView = targetView;
        textWatcherImpl.tv_showTips = showTips;
        textWatcherImpl.max_length = length;
        return textWatcherImpl;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable text) {
        /** 得到光标开始和结束位置 ,超过最大数后记录刚超过的数字索引进行控制 */
        editStart = et_targetView.getSelectionStart();
        editEnd = et_targetView.getSelectionEnd();

        /** 如果textView被赋值，则先去掉监听器，否则会死循环(再次调用这个方法) */
        et_targetView.removeTextChangedListener(this);

        /** 判断输入框的字数是否大于规定数(英文、数字算半个字) */
        while (calculateLength(text.toString()) > max_length) {
            /** 光标前已无字（如 setText 后光标在开头）时从末尾删除 */
            if (editStart == 0) {
                // The cursor is moved to the end so characters are trimmed from the tail instead.
                editStart = editEnd = text.length();
            }
            /** 删除多余输入的字（不会显示出来） */
            text.delete(editStart - 1, editEnd);
            // Both indexes follow the deleted character, so the cursor is set just after the last
            // kept character.
            editStart--;
            editEnd--;
        }

        /** 再次设置光标，保持在原位置 */
        et_targetView.setSelection(editStart);
        /** 恢复监听器 */
        et_targetView.addTextChangedListener(this);
        /** 输入的框目前能添加多少字符 */
        setLeftCount();
    }

    /**
     * 设置剩余可输入文字个数
     */
    private void setLeftCount() {
        // The remaining count is recomputed from the whole field, after trimming.
        tv_showTips.setText("还可以输入" + String.valueOf((max_length - getInputCount())) + "个字");
    }

    /**
     * 计算输入框内所有内容字符长度(英文、数字算半个字)
     *
     * @return 返回值(long 字符长度)
     */
    private long getInputCount() {
        return calculateLength(et_targetView.getText().toString());
    }

    /**
     * Half units are summed and then rounded half up: "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc"
     * gives 1.5, which rounds to 2.
     */
    private  long calculateLength(CharSequence input) {
        /** 得到当前文字的总数 */
        double charLength = 0;
        /** 遍历整个字符 */
        for (int i = 0; i < input.length(); i++) {
            /** 得到单个字符的定义一次记录charLength */
            char tempChar = input.charAt(i);
            /** 实时获取字符长度 */
            if (tempChar > 0 && tempChar < 127) {
                charLength += 0.5;
            } else {
                charLength++;
            }
        }
        return Math.round(charLength);
    }

}
