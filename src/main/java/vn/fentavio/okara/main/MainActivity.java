package vn.fentavio.okara.main;

import android.os.Bundle;

import vn.fentavio.okara.R;

/**
 * The main screen: the featured songs and an entry to each part of the app.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
