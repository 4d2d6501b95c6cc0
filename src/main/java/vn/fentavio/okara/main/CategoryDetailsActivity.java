/*
 * Shows the categories layout for one category and keeps its id and title across recreation.
 */
package vn.fentavio.okara.main;

import android.os.Bundle;

import vn.fentavio.okara.R;

public class CategoryDetailsActivity extends BaseActivity {

	int catId;
	String catTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		// Saved state takes precedence. A fresh start needs intent extras, and a missing id
		// defaults to 0.
		if (savedInstanceState != null) {
			catId = savedInstanceState.getInt("category_id", 0);
			catTitle = savedInstanceState.getString("category_title");
		} else {
			catId = getIntent().getExtras().getInt("category_id", 0);
			catTitle = getIntent().getExtras().getString("category_title");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads back.
		outState.putInt("category_id", catId);
		outState.putString("category_title", catTitle);
		super.onSaveInstanceState(outState);
	}
}
