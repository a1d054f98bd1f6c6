package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: a row of tabs (home, games, earn, promoter) over the tab's page, and a button to the
 * profile. The "tab" extra picks the page: 0 games, 1 earn, 2 promoter; without it the home page
 * shows. Under the pages, a strip shows one banner ad and one feed ad card.
 */
public class MainActivity extends AppCompatActivity {
    static final int TAB_GAMES = 0;
    static final int TAB_EARN = 1;
    static final int TAB_PROMOTER = 2;
    static final int TAB_HOME = 3;

    /** Games listed on the games tab, in the order shown: title, then the activity. */
    static final Object[][] GAMES = {
            {"2048合成赚金币", MergeActivity.class},
    };

    private static boolean sdkStarted;

    private final View[] pages = new View[4];
    private final Button[] tabButtons = new Button[4];
    private FrameLayout content;
    private EarnFragment earn;
    private GroMoreBannerAdHolder banner;
    private GroMoreFeedAdHolder feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!sdkStarted) {
            sdkStarted = true;
            QqhkApplication.initCsjSdk();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        String[] titles = {"游戏", "赚钱", "推广", "首页"};
        int[] order = {TAB_HOME, TAB_GAMES, TAB_EARN, TAB_PROMOTER};
        for (int tab : order) {
            Button b = new Button(this);
            b.setText(titles[tab]);
            b.setOnClickListener(v -> showTab(tab));
            tabButtons[tab] = b;
            bar.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        content = new FrameLayout(this);
        root.addView(bar);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(createAdStrip());
        setContentView(root);
        showTab(getIntent().getIntExtra("tab", TAB_HOME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance(this).notifyAppResumed();
        if (earn != null && pages[TAB_EARN].getVisibility() == View.VISIBLE) earn.refreshCooldown();
    }

    @Override
    protected void onDestroy() {
        banner.destroy();
        feed.destroy();
        super.onDestroy();
    }

    /** One banner and one feed card, loaded once the ad SDK is ready. */
    private View createAdStrip() {
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.VERTICAL);
        FrameLayout bannerBox = new FrameLayout(this);
        FrameLayout feedBox = new FrameLayout(this);
        strip.addView(bannerBox);
        strip.addView(feedBox);
        banner = new GroMoreBannerAdHolder(this);
        feed = new GroMoreFeedAdHolder(this);
        QqhkApplication.runWhenGroMoreReady(() -> {
            banner.load(AdManager.BANNER_CODE_ID, new GroMoreBannerAdHolder.LoadListener() {
                @Override
                public void onLoadSuccess(GroMoreBannerAdHolder holder) {
                    View view = holder.getView();
                    if (view != null) bannerBox.addView(view);
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
            feed.load(AdManager.FEED_CODE_ID, new GroMoreFeedAdHolder.LoadListener() {
                @Override
                public void onLoadSuccess(GroMoreFeedAdHolder holder) {
                    holder.show(feedBox);
                }

                @Override
                public void onError(int code, String message) {
                }
            });
        }, QqhkApplication.GRO_MORE_READY_WAIT_MS);
        return strip;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTab(intent.getIntExtra("tab", TAB_HOME));
    }

    void showTab(int tab) {
        if (tab < 0 || tab >= pages.length) tab = TAB_HOME;
        if (pages[tab] == null) {
            pages[tab] = createPage(tab);
            content.addView(pages[tab]);
        } else if (tab == TAB_EARN) {
            earn.refreshCooldown();
        }
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            tabButtons[i].setEnabled(i != tab);
        }
    }

    private View createPage(int tab) {
        switch (tab) {
            case TAB_GAMES:
                return createGamesPage();
            case TAB_EARN:
                earn = new EarnFragment();
                return earn.createView(this);
            default:
                return new FrameLayout(this);
        }
    }

    private View createGamesPage() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object[] game : GAMES) {
            Button b = new Button(this);
            b.setText((String) game[0]);
            Class<?> activity = (Class<?>) game[1];
            b.setOnClickListener(v -> startActivity(new Intent(this, activity)));
            list.addView(b);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        return scroll;
    }
}
