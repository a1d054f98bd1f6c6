package com.rennovan.qqhk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennovan.qqhk.games.FlappyBirdActivity;
import com.rennovan.qqhk.games.JumpJumpActivity;
import com.rennovan.qqhk.games.LinkGameActivity;
import com.rennovan.qqhk.games.Match3GameActivity;
import com.rennovan.qqhk.games.MemoryActivity;
import com.rennovan.qqhk.games.Merge2048Activity;
import com.rennovan.qqhk.games.PuzzleActivity;
import com.rennovan.qqhk.games.QuizActivity;
import com.rennovan.qqhk.games.RiddleQuizActivity;
import com.rennovan.qqhk.games.SheepGameActivity;
import com.rennovan.qqhk.games.ShootingActivity;
import com.rennovan.qqhk.games.SnakeActivity;
import com.rennovan.qqhk.games.SurvivorActivity;
import com.rennovan.qqhk.games.TetrisActivity;
import com.rennovan.qqhk.games.TriviaQuizActivity;

import org.json.JSONArray;
import org.json.JSONObject;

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
            {"跳一跳", JumpJumpActivity.class},
            {"连连看", LinkGameActivity.class},
            {"消消乐", Match3GameActivity.class},
            {"记忆翻牌", MemoryActivity.class},
            {"合成2048", Merge2048Activity.class},
            {"数字拼图", PuzzleActivity.class},
            {"Flappy Bird", FlappyBirdActivity.class},
            {"趣味问答", QuizActivity.class},
            {"脑筋急转弯", RiddleQuizActivity.class},
            {"百科问答", TriviaQuizActivity.class},
            {"羊了个羊", SheepGameActivity.class},
            {"打靶射击", ShootingActivity.class},
            {"贪吃蛇", SnakeActivity.class},
            {"弹壳特工队", SurvivorActivity.class},
            {"俄罗斯方块", TetrisActivity.class},
    };

    private static boolean sdkStarted;

    private final View[] pages = new View[4];
    private final Button[] tabButtons = new Button[4];
    private FrameLayout content;
    private LinearLayout memberList;
    private TextView emptyMembers;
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
            bar.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        Button profile = new Button(this);
        profile.setText("我的");
        profile.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        bar.addView(profile, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content = new FrameLayout(this);
        root.addView(bar);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
        if (tab == TAB_PROMOTER) loadTeam();
    }

    private View createPage(int tab) {
        switch (tab) {
            case TAB_GAMES:
                return createGamesPage();
            case TAB_HOME:
                return createHomePage();
            case TAB_PROMOTER:
                return createPromoterPage();
            default:
                earn = new EarnFragment();
                return earn.createView(this);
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

    /** The home page holds the HomeActivity fragment (a Fragment despite its name). */
    private View createHomePage() {
        FrameLayout page = new FrameLayout(this);
        page.setId(R.id.home_container);
        // replace, not add: after a recreation the restored fragment gives way to a fresh one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, new HomeActivity()).commit();
        return page;
    }

    private View createPromoterPage() {
        View page = getLayoutInflater().inflate(R.layout.fragment_promoter, content, false);
        memberList = page.findViewById(R.id.ll_member_list);
        emptyMembers = page.findViewById(R.id.tv_empty_members);
        return page;
    }

    /** Lists the logged-in user's team; tapping a member opens MemberDetailActivity. */
    private void loadTeam() {
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            showMembers(new JSONArray(), "请先登录后查看团队");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject json = QqhkApplication.requestJson("GET",
                        "https://api.backend.example/api/referral/team", token, null);
                JSONObject data = json.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("list");
                String message = json.optString("message", "加载失败");
                runOnUiThread(() -> showMembers(list == null ? new JSONArray() : list,
                        list == null ? message : "暂无团队成员"));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showMembers(new JSONArray(), "网络错误"));
            }
        }).start();
    }

    private void showMembers(JSONArray list, String emptyText) {
        memberList.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.optJSONObject(i);
            if (member == null) continue;
            String name = member.optString("nickName", "");
            int coins = member.optInt("coins", 0);
            int id = member.optInt("id", 0);
            Button b = new Button(this);
            b.setText(name + "  " + coins + " 金币");
            b.setOnClickListener(v -> startActivity(new Intent(this, MemberDetailActivity.class)
                    .putExtra("memberId", id)
                    .putExtra("memberName", name)
                    .putExtra("totalCoins", coins)));
            memberList.addView(b);
        }
        emptyMembers.setText(emptyText);
        emptyMembers.setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
