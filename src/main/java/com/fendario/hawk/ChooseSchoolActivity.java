/*
 * Lets the user pick a school. With an empty search box the list shows the saved history. Each
 * other edit posts the keyword to the school directory on the shared thread pool. The reply comes
 * back on the main thread through HttpPostHandler and is dropped if the box has changed since;
 * otherwise it replaces the adapter's list.
 */
package com.fendario.hawk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.hawk.sortRecyclerView.CustomInfo;
import com.fendario.hawk.sortRecyclerView.SearchAdapter;
import com.fendario.util.HttpPostHandler;
import com.fendario.util.HttpPostRunnable;
import com.fendario.util.ThreadPoolUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

/** 选择学校：搜索框空时列出历史，否则搜索学校目录。 */
public class ChooseSchoolActivity extends BaseActivity implements TextWatcher {
	/**
	 * Holds the newest search text. It is set and read only on the main thread, so comparing it
	 * with a reply's keyword needs no locking.
	 */
	private String typed;
	private SearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_school);
		((EditText) findViewById(R.id.et_search)).addTextChangedListener(this);
		RecyclerView list = findViewById(R.id.rv_school);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new SearchAdapter(this, AccessSSOKeeper.getHistoryList(this));
		list.setAdapter(adapter);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		String keyword = typed = s.toString();
		if (keyword.isEmpty()) {
			adapter.updateList(AccessSSOKeeper.getHistoryList(this));
			return;
		}
		// Posts the keyword and version fields to the directory address followed by
		// "/appSchool/search.do".
		ThreadPoolUtils.execute(new HttpPostRunnable("appSchool", "search",
				Collections.singletonMap("keyword", keyword),
				getString(R.string.school_directory_url), this, new HttpPostHandler() {
			@Override
			public void MyHandlerMethod(Message msg) {
				JSONObject json = (JSONObject) msg.obj;
				// Typing "a" and then "ab" sends two requests. If the "a" reply lands last, typed
				// is "ab" and that reply is ignored. After the box is cleared, typed is empty, so
				// no late reply replaces the history.
				if (!keyword.equals(typed)) {
					return;
				}
				// Null covers both a failed connection and an unparsable reply, so both show the
				// network toast. A reply with success false leaves the list unchanged.
				if (json == null) {
					Toast.makeText(ChooseSchoolActivity.this, "网络不畅,请检查网络！", Toast.LENGTH_SHORT).show();
				} else if (json.optBoolean("success")) {
					// A missing or non-array data field becomes "[]", which gives an empty list
					// rather than a Gson error.
					String data = json.optJSONArray("data") == null ? "[]" : json.optString("data");
					adapter.updateList(Arrays.asList(new Gson().fromJson(data, CustomInfo[].class)));
				}
			}
		}));
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
