package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

/**
 * The start: a row of tabs (home, games, earn, promoter) over the tab's page, and a button to the
 * profile. The "tab" extra picks the page: 0 games, 1 earn, 2 promoter; without it the home page
 * shows.
 */
public class MainActivity extends AppCompatActivity {
    static final int TAB_GAMES = 0;
    static final int TAB_EARN = 1;
    static final int TAB_PROMOTER = 2;
    static final int TAB_HOME = 3;

    /** Games listed on the games tab, in the order shown: title, then the activity. */
    static final Object[][] GAMES = {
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
        setContentView(root);
        showTab(getIntent().getIntExtra("tab", TAB_HOME));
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
