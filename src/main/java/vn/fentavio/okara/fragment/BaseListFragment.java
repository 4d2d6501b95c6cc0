/*
 * Wires the list with id listview, when the layout has one, so a tap on a row calls
 * onListItemClick with the list, the row view, its position and its id. Subclasses override that
 * hook, which does nothing here.
 */
package vn.fentavio.okara.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import vn.fentavio.okara.R;

/**
 * A fragment whose list (id listview) hands row taps to onListItemClick.
 */
public class BaseListFragment extends BaseFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A layout without this id gets no listener, so row taps reach nothing.
		final ListView list = (ListView) view.findViewById(R.id.listview);
		if (list != null) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick(list, v, position, id);
				}
			});
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}
}
