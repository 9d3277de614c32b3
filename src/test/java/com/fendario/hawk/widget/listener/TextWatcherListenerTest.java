package com.fendario.hawk.widget.listener;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextWatcherListenerTest {
    @Test
    public void cutsInputBackToTheLimitAndCountsWhatIsLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        TextView tip = new TextView(activity);
        // A static singleton: only the first getInstance sets its views and limit.
        input.addTextChangedListener(TextWatcherListener.getInstance(input, tip, 5));
        input.append("abcd中");
        assertEquals("还可以输入2个字", tip.getText().toString());
        input.append("中中中");
        assertEquals("abcd中中中", input.getText().toString());
        assertEquals("还可以输入0个字", tip.getText().toString());
        input.append("a");
        assertEquals("abcd中中中", input.getText().toString());
    }
}
