/*
 * Shows one event, the first entry of the app-wide event collection, with its cover image and a
 * text area that switches between the rules text and the prize text. onCreate binds the views and
 * then loads the event, so the event field is set before any click can read it. Tapping either tab
 * swaps the text, the matching underline and whether the details link is shown. Other taps close
 * the screen, open the song battle list, or open the event's details link in a web view.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Event;

public class EventDetailActivity extends BaseActivity implements View.OnClickListener {
    ImageView imvCover;
    /**
     * Set once in getEventDetail and read by the tab and details clicks, so it must be loaded
     * before any of those clicks arrive.
     */
    Event event;
    TextView tvContent;
    /**
     * The two line views mark the selected tab; after either tab is tapped, exactly one of them is
     * visible.
     */
    RelativeLayout rlLineRules, rlLinePrize, rlViewDetailEvent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        // Must run before getEventDetail, which writes into imvCover and tvContent.
        findView();

        getEventDetail();
    }

    private void findView() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        imvCover = (ImageView) findViewById(R.id.imv_cover);
        rlLineRules = (RelativeLayout) findViewById(R.id.rl_line_rules);
        rlLinePrize = (RelativeLayout) findViewById(R.id.rl_line_prize);

        findViewById(R.id.rl_rules).setOnClickListener(this);
        findViewById(R.id.rl_prize).setOnClickListener(this);

        tvContent = (TextView)findViewById(R.id.tv_content);

        findViewById(R.id.rl_list_song_battle).setOnClickListener(this);

        rlViewDetailEvent = (RelativeLayout) findViewById(R.id.rl_view_detail_event);
        rlViewDetailEvent.setOnClickListener(this);
    }

    /**
     * Always reads index 0 of the app's event collection, so that collection must hold at least
     * one event when this screen opens.
     */
    private void getEventDetail(){
        //Battle
        event = App.getInstance().getEvents().get(0);
        Picasso.with(this).load(event.getCover()).into(imvCover);
        tvContent.setText(event.getDescription());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_back:
                finish();
                break;
            case R.id.rl_list_song_battle:
                startActivity(new Intent(EventDetailActivity.this, SongsBattleActivity.class));
                break;
            case R.id.rl_rules:
                // The rules tab restores the description text and shows the details link.
                tvContent.setText(event.getDescription());
                rlLineRules.setVisibility(View.VISIBLE);
                rlLinePrize.setVisibility(View.GONE);
                rlViewDetailEvent.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_prize:
                // The prize tab hides the details link, so that link can only be tapped while the
                // rules tab is showing.
                tvContent.setText(event.getDescription_prize());
                rlLineRules.setVisibility(View.GONE);
                rlLinePrize.setVisibility(View.VISIBLE);
                rlViewDetailEvent.setVisibility(View.GONE);
                break;
            case R.id.rl_view_detail_event:
                Intent intent = new Intent(EventDetailActivity.this, WebViewActivity.class);
                // The event's details link is passed under the "url" extra key.
                intent.putExtra("url", event.getLink_details());
                startActivity(intent);
                break;
        }
    }

}
