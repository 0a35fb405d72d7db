package com.belvilor.android.vertical_szhj.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.adapters.VideoListAdapter;

/**
 * The user's own video lists: a title search field over the list, a tip line on top, and an edit
 * mode (switched by the title action) with a select and a delete button at the bottom.
 */
public abstract class BaseOwnerActivity extends BaseActivity {

	protected ListView mListView;
	protected EditText mSearchEt;
	protected TextView mTopTip;
	protected View mDeleteContainer;
	protected TextView mDeleteTv;
	protected TextView mSelectTv;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.layer_owner_list);
	}

	/**
	 * Finds the views; subclasses call it first and then bind their adapter.
	 */
	public void initView() {
		mListView = (ListView) findViewById(R.id.lv_owner);
		mSearchEt = (EditText) findViewById(R.id.et_owner_search);
		mTopTip = (TextView) findViewById(R.id.tv_top_tip);
		mDeleteContainer = findViewById(R.id.v_delete_container);
		mDeleteTv = (TextView) findViewById(R.id.tv_delete);
		mSelectTv = (TextView) findViewById(R.id.tv_select);
		// Every change of the text reloads the list for the trimmed key.
		mSearchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadData(s.toString().trim());
			}
		});
		mTitleBar.mAction.setVisibility(View.VISIBLE);
		mTitleBar.mAction.setText(R.string.action_delete);
		mTitleBar.mAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchEditModel();
			}
		});
	}

	/**
	 * Fills the list with the videos whose title holds key; an empty key loads all.
	 */
	public abstract void loadData(String key);

	public void showTopTip() {
		mTopTip.setVisibility(View.VISIBLE);
	}

	/**
	 * Enters or leaves edit mode of the list's adapter; leaving drops the selection.
	 */
	protected void switchEditModel() {
		VideoListAdapter<?> adapter = (VideoListAdapter<?>) mListView.getAdapter();
		boolean edit = !adapter.getEditModel();
		if (!edit) {
			adapter.getEditList().clear();
		}
		adapter.setEditModel(edit);
		mTitleBar.mAction.setText(edit ? R.string.action_cancel : R.string.action_delete);
		mDeleteContainer.setVisibility(edit ? View.VISIBLE : View.GONE);
	}
}
