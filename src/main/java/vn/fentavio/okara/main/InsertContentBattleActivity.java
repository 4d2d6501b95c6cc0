/*
 * Collects text from the user and returns it to the calling screen as an activity result under the
 * "content" extra. Tapping the back button or the title closes the screen without setting a
 * result. The OK button rejects empty input with a toast, and otherwise sets RESULT_OK with the
 * text before finishing.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.StringHelper;

public class InsertContentBattleActivity extends BaseActivity implements View.OnClickListener {

    EditText edtContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_content_battle);

        findView();
    }

    private void findView(){
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.rl_ok).setOnClickListener(this);
        edtContent = (EditText) findViewById(R.id.edt_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title:
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_ok:
                String content = edtContent.getText().toString();
                if(StringHelper.isNullOrEmpty(content)){
                    Toast.makeText(this, getString(R.string.content_must_not_empty), Toast.LENGTH_SHORT).show();
                    // Returning here keeps the screen open with no result set, so the user can
                    // type again.
                    return;
                }
                // The text is returned exactly as typed, with no trimming, under the "content" key
                // that the caller reads.
                setResult(RESULT_OK, new Intent().putExtra("content", content));
                finish();
                break;
        }
    }
}
