/*
 * Right-side menu fragment whose click handler does nothing.
 */
package vn.fentavio.okara.fragment;

import android.view.View;

public class FragmentMenuRight extends BaseFragment implements View.OnClickListener{

	@Override
	public void onClick(View v) {
		
	}

}
