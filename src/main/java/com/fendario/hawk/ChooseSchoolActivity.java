package com.fendario.hawk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择学校：搜索框为空时显示历史记录，输入内容时向学校目录服务器搜索。
 */
public class ChooseSchoolActivity extends BaseActivity {
	private EditText et_search;
	private SearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_school);
		et_search = (EditText) findViewById(R.id.et_search);
		RecyclerView rv_school = (RecyclerView) findViewById(R.id.rv_school);
		rv_school.setLayoutManager(new LinearLayoutManager(this));
		adapter = new SearchAdapter(this, AccessSSOKeeper.getHistoryList(this));
		rv_school.setAdapter(adapter);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
	}

	private void search(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			adapter.updateList(AccessSSOKeeper.getHistoryList(this));
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("keyword", keyword);
		ThreadPoolUtils.execute(new HttpPostRunnable("appSchool", "search", map,
				getString(R.string.school_directory_url), this, new SearchHandler(keyword)));
	}

	private final class SearchHandler extends HttpPostHandler {
		private final String keyword;

		SearchHandler(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void MyHanderMethod(Message msg) {
			// 搜索词已经变了，丢弃旧的结果
			if (!keyword.equals(et_search.getText().toString())) {
				return;
			}
			JSONObject jsStr = (JSONObject) msg.obj;
			if (jsStr == null) {
				Toast.makeText(ChooseSchoolActivity.this, "网络不畅,请检查网络！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (jsStr.optBoolean("success")) {
				JSONArray data = jsStr.optJSONArray("data");
				List<CustomInfo> list = data == null ? new ArrayList<CustomInfo>()
						: new Gson().<List<CustomInfo>>fromJson(data.toString(), new TypeToken<List<CustomInfo>>() {
						}.getType());
				adapter.updateList(list);
			}
		}
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
