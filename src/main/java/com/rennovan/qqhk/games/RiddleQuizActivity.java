/*
 * Runs a multiple-choice riddle quiz. Each round shuffles a fixed bank of four-option questions,
 * takes up to fifteen of them and shows them one at a time. createGameView builds the views once
 * and schedules the start, and onGameStart calls initQuiz, which picks the round and resets the
 * counters. showQuestion, answerQuestion and showFinal then share qIndex, score and answered as
 * the round's state. A tap on an option scores it and reveals the next button, whose click raises
 * qIndex and calls showQuestion again until the index passes the last question, where the summary
 * takes over and its button starts a new round through initQuiz.
 */
package com.rennovan.qqhk.games;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 趣味谜语答题
 * 提供50+题库，随机抽取15题连续作答。
 */
public class RiddleQuizActivity extends BaseGameActivity {

    /**
     * These views are built once in createGameView and reused for every question; later methods
     * only rewrite their text, colors and visibility, so createGameView must run before initQuiz
     * touches them.
     */
    private TextView tvProgress, tvQuestionText, tvCategory, tvResult;
    private LinearLayout optionsBox, questionBox;
    private Button btnNext;

    /**
     * The current round is a sub-list view over a freshly shuffled copy of ALL_QUESTIONS, replaced
     * on each initQuiz, so the static bank keeps its order.
     */
    private List<Question> questions;
    /**
     * Index of the question on screen; it equals questions.size() once the last answer has been
     * passed, which is how showQuestion knows to show the summary instead.
     */
    private int qIndex = 0;
    /**
     * Correct answers in the current round, reset by initQuiz and raised only in answerQuestion.
     */
    private int score = 0;
    /**
     * Set on the first tap of an option and cleared by showQuestion, so further taps on the same
     * question return early and cannot count twice.
     */
    private boolean answered = false;
    /**
     * Cap on questions per round; initQuiz uses the whole bank if it holds fewer.
     */
    private static final int QUIZ_PER_GAME = 15;

    /**
     * answer is a zero-based index into options, so 2 means the third option, shown as "C". Every
     * bank entry has four options, matching the four labels used in showQuestion and
     * answerQuestion; those label arrays cover only indices 0 to 3.
     */
    private static class Question {
        String question;
        String[] options;
        int answer;
        String category;
        Question(String q, String[] o, int a, String c) {
            question = q; options = o; answer = a; category = c;
        }
    }

    /* ========== 题库 ========== */
    private static final Question[] ALL_QUESTIONS = {
        // 经典急转弯
        new Question("什么东西越洗越脏？", new String[]{"衣服", "水", "毛巾", "肥皂"}, 1, "💡 经典急转弯"),
        new Question("什么东西越削越大？", new String[]{"铅笔", "苹果", "洞", "木头"}, 2, "💡 经典急转弯"),
        new Question("什么东西不能吃？", new String[]{"药", "饭", "亏", "水果"}, 2, "💡 经典急转弯"),
        new Question("什么东西明明是你的却别人用得最多？", new String[]{"钱", "名字", "手机", "床"}, 1, "💡 经典急转弯"),
        new Question("什么东西越走越远却从不回头？", new String[]{"汽车", "时间", "河流", "人"}, 1, "💡 经典急转弯"),
        new Question("什么球不能踢？", new String[]{"篮球", "足球", "眼球", "排球"}, 2, "💡 经典急转弯"),
        new Question("什么路不能走？", new String[]{"马路", "思路", "公路", "小路"}, 1, "💡 经典急转弯"),
        new Question("什么书不能看？", new String[]{"课本", "小说", "说明书", "户口簿"}, 3, "💡 经典急转弯"),
        new Question("什么水不能喝？", new String[]{"河水", "泪水", "矿泉水", "井水"}, 1, "💡 经典急转弯"),
        new Question("什么蛋不能吃？", new String[]{"鸡蛋", "鸭蛋", "脸蛋", "鹌鹑蛋"}, 2, "💡 经典急转弯"),
        new Question("什么花不能摘？", new String[]{"玫瑰", "火花", "菊花", "梅花"}, 1, "💡 经典急转弯"),
        new Question("什么东西有嘴不会说话？", new String[]{"哑巴", "茶壶", "猫", "狗"}, 1, "💡 经典急转弯"),
        new Question("什么东西有脚不会走路？", new String[]{"桌子", "人", "青蛙", "鸡"}, 0, "💡 经典急转弯"),
        new Question("什么雨不能淋？", new String[]{"暴雨", "雷雨", "血雨", "毛毛雨"}, 2, "💡 经典急转弯"),
        new Question("什么东西有头不会思考？", new String[]{"人", "钉子", "铅笔", "机器人"}, 2, "💡 经典急转弯"),
        new Question("什么风最暖？", new String[]{"春风", "夏风", "秋风", "耳边的风"}, 3, "💡 经典急转弯"),
        new Question("什么门关不上？", new String[]{"大门", "心门", "房门", "车门"}, 1, "💡 经典急转弯"),
        new Question("什么山不能爬？", new String[]{"泰山", "人山人海", "黄山", "富士山"}, 1, "💡 经典急转弯"),
        new Question("什么药不能吃？", new String[]{"中药", "后悔药", "西药", "感冒药"}, 1, "💡 经典急转弯"),
        new Question("什么东西越用越多？", new String[]{"钱", "经验", "时间", "力气"}, 1, "💡 经典急转弯"),

        // 猜谜语
        new Question("一块钱买一只鸡，三块钱买两只鸡，鸡多少钱一只？", new String[]{"一块", "一块五", "两块钱", "不知道"}, 0, "🔮 趣味谜语"),
        new Question("五个兄弟，住在一起，名字不同，高矮不齐（猜一身体部位）", new String[]{"手指", "牙齿", "脚趾", "头发"}, 0, "🔮 趣味谜语"),
        new Question("什么东西早上四条腿，中午两条腿，晚上三条腿？", new String[]{"狗", "人", "猫", "椅子"}, 1, "🔮 趣味谜语"),
        new Question("一片绿草地（猜一花名）", new String[]{"玫瑰", "梅花", "菊花", "牡丹"}, 1, "🔮 趣味谜语"),
        new Question("又一片绿草地+一群羊（猜一水果）", new String[]{"苹果", "草梅(草莓)", "西瓜", "葡萄"}, 1, "🔮 趣味谜语"),
        new Question("小明的妈妈有三个孩子，老大叫大毛，老二叫二毛，老三叫什么？", new String[]{"三毛", "小明", "小毛", "毛毛"}, 1, "🔮 趣味谜语"),
        new Question("什么字人人都会念错？", new String[]{"错", "念", "会", "认"}, 0, "🔮 趣味谜语"),
        new Question("什么布剪不断？", new String[]{"棉布", "瀑布", "帆布", "纱布"}, 1, "🔮 趣味谜语"),
        new Question("什么牛不会吃草？", new String[]{"黄牛", "蜗牛", "水牛", "奶牛"}, 1, "🔮 趣味谜语"),
        new Question("什么马不会跑？", new String[]{"木马", "白马", "黑马", "千里马"}, 0, "🔮 趣味谜语"),
        new Question("什么鱼不会游？", new String[]{"金鱼", "木鱼", "鲤鱼", "鲨鱼"}, 1, "🔮 趣味谜语"),
        new Question("什么虎不吃肉？", new String[]{"老虎", "壁虎", "东北虎", "华南虎"}, 1, "🔮 趣味谜语"),
        new Question("千条线，万条线，掉到水里看不见（猜一自然现象）", new String[]{"雪", "雨", "冰雹", "雾"}, 1, "🔮 趣味谜语"),
        new Question("小小诸葛亮，独坐中军帐，摆下八卦阵，专捉飞来将（猜一动物）", new String[]{"蜘蛛", "蝴蝶", "蜜蜂", "螳螂"}, 0, "🔮 趣味谜语"),
        new Question("一个黑孩，从来不开口，要是开了口，掉出舌头来（猜一食品）", new String[]{"瓜子", "花生", "核桃", "栗子"}, 0, "🔮 趣味谜语"),

        // 坑人题
        new Question("1+1在什么情况下等于3？", new String[]{"算错了", "在数学里", "在括号里", "在脑筋急转弯里"}, 0, "😈 坑人题"),
        new Question("把大象放进冰箱需要几步？", new String[]{"一步", "两步", "三步", "四步"}, 2, "😈 坑人题"),
        new Question("盆里有5个苹果，5个小朋友每人分到一个，为什么盆里还有一个？", new String[]{"多了一个", "最后一个连盆一起给了", "数错了", "小朋友没拿"}, 1, "😈 坑人题"),
        new Question("有一个字，大家看了都会念错，是什么字？", new String[]{"念", "错", "字", "看"}, 1, "😈 坑人题"),
        new Question("什么东西你越给它越多，它越少？", new String[]{"钱", "洞", "食物", "时间"}, 1, "😈 坑人题"),
        new Question("一个人一匹马，为什么这个人叫『骑马』？", new String[]{"他在骑马", "他姓骑名马", "他骑着马", "他叫骑马"}, 1, "😈 坑人题"),
        new Question("枪打不死的是什么？", new String[]{"超人", "吸血鬼", "苍蝇", "蚊子"}, 3, "😈 坑人题"),
        new Question("什么人整天坐在火上？", new String[]{"厨师", "消防员", "烟民", "烧锅炉的"}, 2, "😈 坑人题"),
        new Question("什么人生病从来不看医生？", new String[]{"盲人", "傻子", "强人", "死人"}, 0, "😈 坑人题"),
        new Question("最慢的时间是什么？", new String[]{"度日如年", "一日三秋", "岁月如梭", "时光飞逝"}, 1, "😈 坑人题"),

        // 猜成语
        new Question("最长的腿（猜一成语）", new String[]{"大步流星", "一步登天", "日行千里", "尺有所短"}, 1, "🤔 猜成语"),
        new Question("最大的嘴（猜一成语）", new String[]{"血盆大口", "气吞山河", "口若悬河", "吞吞吐吐"}, 1, "🤔 猜成语"),
        new Question("最贵的话（猜一成语）", new String[]{"金口玉言", "价值连城", "一诺千金", "金玉良言"}, 2, "🤔 猜成语"),
        new Question("最难听的歌（猜一成语）", new String[]{"不堪入耳", "声嘶力竭", "五音不全", "鬼哭狼嚎"}, 0, "🤔 猜成语"),
        new Question("最长的寿命（猜一成语）", new String[]{"长命百岁", "万寿无疆", "长生不老", "寿比南山"}, 1, "🤔 猜成语"),
        new Question("最贵的字（猜一成语）", new String[]{"字字珠玑", "一字千金", "字斟句酌", "一文不值"}, 1, "🤔 猜成语"),
        new Question("最重的头发（猜一成语）", new String[]{"毫发无损", "千钧一发", "发短心长", "怒发冲冠"}, 1, "🤔 猜成语"),
        new Question("最有耐心的医生（猜一成语）", new String[]{"妙手回春", "手到病除", "望闻问切", "慢条斯理"}, 2, "🤔 猜成语"),
        new Question("最怕热的人（猜一成语）", new String[]{"汗流浃背", "热火朝天", "水深火热", "挥汗如雨"}, 0, "🤔 猜成语"),
        new Question("最穷的人（猜一成语）", new String[]{"一贫如洗", "家徒四壁", "一无所有", "一穷二白"}, 1, "🤔 猜成语"),

        // 数字谜题
        new Question("什么数字最听话？", new String[]{"0", "1", "100", "7"}, 1, "🔢 数字谜题"),
        new Question("3+3除了等于6，还可以等于什么？", new String[]{"8", "日", "田", "9"}, 1, "🔢 数字谜题"),
        new Question("1到10中，哪个数字最勤劳？", new String[]{"1", "2", "5", "10"}, 0, "🔢 数字谜题"),
        new Question("数字7为什么最害怕8？", new String[]{"8比7大", "因为789(七吃八)", "8像蛇", "7怕8吃掉"}, 1, "🔢 数字谜题"),
        new Question("什么情况下9+4=1？", new String[]{"算错了", "9点+4小时=13点=下午1点", "十进制", "二进制"}, 1, "🔢 数字谜题"),
        new Question("什么时候1+5=10？", new String[]{"算盘上", "二进制", "十＝一+五", "算错了"}, 0, "🔢 数字谜题"),
        new Question("如何把9变成6？", new String[]{"减3", "倒过来看", "加负3", "除以1.5"}, 1, "🔢 数字谜题"),

        // 脑洞问答
        new Question("什么球会自己长大？", new String[]{"眼球", "气球", "雪球", "地球"}, 0, "🌈 异想天开"),
        new Question("什么东西有五个头但人不觉得奇怪？", new String[]{"五头龙", "五指山", "五只手", "一只手"}, 1, "🌈 异想天开"),
        new Question("什么东西你把它放在左边，它却跑到右边？", new String[]{"影子", "风", "声音", "光"}, 0, "🌈 异想天开"),
        new Question("什么东西只有一只眼睛？", new String[]{"独眼龙", "针", "独角兽", "万花筒"}, 1, "🌈 异想天开"),
        new Question("什么东西白天在地上，晚上在床上？", new String[]{"猫", "狗", "拖鞋", "衣服"}, 2, "🌈 异想天开"),
        new Question("什么东西洗了不能吃？", new String[]{"水果", "碗", "菜", "米"}, 1, "🌈 异想天开"),
        new Question("什么东西越转越稳？", new String[]{"陀螺", "风扇", "地球", "车轮"}, 0, "🌈 异想天开"),
        new Question("什么东西你越拉它越短？", new String[]{"橡皮筋", "烟", "蜡烛", "绳子"}, 1, "🌈 异想天开"),
        new Question("什么东西有皮没有肉？", new String[]{"西瓜", "书", "树", "钱包"}, 1, "🌈 异想天开"),
        new Question("什么东西有眼睛但看不见？", new String[]{"盲人", "洋娃娃", "鱼", "猫头鹰"}, 1, "🌈 异想天开"),
        new Question("什么东西有牙齿但不会吃东西？", new String[]{"老人", "梳子", "狼", "老虎"}, 1, "🌈 异想天开"),
        new Question("什么东西生来就不会动却一直在转？", new String[]{"地球", "陀螺", "风扇", "时钟"}, 3, "🌈 异想天开"),

        // 冷笑话
        new Question("为什么企鹅的肚子是白色的？", new String[]{"进化来的", "如果手够长就能摸到脚", "白色显瘦", "出生的颜色"}, 1, "🥶 冷笑话"),
        new Question("蜘蛛侠为什么是红色的？", new String[]{"因为穿着红色衣服", "因为草莓味", "如果他是蓝色的就叫蓝蛛侠", "因为红色的显眼"}, 2, "🥶 冷笑话"),
        new Question("为什么海水是咸的？", new String[]{"鱼太多", "因为鱼在海里游久了出汗", "地球本来就有盐", "太阳晒的"}, 1, "🥶 冷笑话"),
        new Question("为什么鱼不吃巧克力？", new String[]{"不喜欢甜食", "因为巧克力有鱼腥味", "因为海豚会抢", "因为怕胖"}, 1, "🥶 冷笑话"),
        new Question("什么包子不能吃？", new String[]{"肉包子", "奶黄包", "沙包", "菜包"}, 2, "🥶 冷笑话"),
        new Question("什么样的官不能当？", new String[]{"贪官", "新郎官", "清官", "军官"}, 1, "🥶 冷笑话"),
        new Question("什么鬼每天都笑眯眯的？", new String[]{"开心鬼", "笑面鬼", "弥勒佛", "小丑"}, 0, "🥶 冷笑话"),
        new Question("什么人一年只上一天班？", new String[]{"圣诞老人", "除夕的钟点工", "生日派对策划", "元旦主持人"}, 0, "🥶 冷笑话"),
    };

    @Override
    protected String getGameTitle() {
        return "脑筋急转弯";
    }

    @Override
    protected boolean consumesStamina() {
        return false; // 不消耗体力
    }

    @Override
    protected void createGameView(LinearLayout rootLayout) {
        // 进度条 — 共用
        LinearLayout progressBar = new LinearLayout(this);
        progressBar.setOrientation(LinearLayout.HORIZONTAL);
        progressBar.setPadding(dp(16), dp(8), dp(16), dp(4));
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvProgress = new TextView(this);
        // Zero width with weight 1 lets the progress text take all the width left in the row.
        tvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvProgress.setText("准备开始...");
        tvProgress.setTextSize(14);
        tvProgress.setTextColor(Color.parseColor("#e67e22"));
        progressBar.addView(tvProgress);

        // The inherited reset button is hidden here; a new round starts from the summary screen's
        // button instead.
        btnReset.setVisibility(View.GONE);
        rootLayout.addView(progressBar);

        // 分割线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));
        divider.setBackgroundColor(Color.parseColor("#2d3561"));
        rootLayout.addView(divider);

        // 题目区域
        ScrollView qScroll = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area fill the space below the divider, so a
        // long question or the summary scrolls inside it.
        qScroll.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        qScroll.setPadding(dp(16), dp(8), dp(16), dp(8));

        // Children are added in order category, question, options, result, next button, so the
        // verdict and button always sit below the options.
        questionBox = new LinearLayout(this);
        questionBox.setOrientation(LinearLayout.VERTICAL);
        qScroll.addView(questionBox);

        rootLayout.addView(qScroll);

        // 分类标签
        tvCategory = new TextView(this);
        tvCategory.setTextColor(Color.parseColor("#e67e22"));
        tvCategory.setTextSize(13);
        tvCategory.setPadding(0, 0, 0, dp(4));
        questionBox.addView(tvCategory);

        // 题目文字
        tvQuestionText = new TextView(this);
        tvQuestionText.setTextSize(18);
        tvQuestionText.setTextColor(Color.WHITE);
        tvQuestionText.setLineSpacing(0, 1.4f);
        tvQuestionText.setPadding(0, 0, 0, dp(12));
        GradientDrawable qBg = new GradientDrawable();
        qBg.setCornerRadius(dp(12));
        qBg.setColor(0xFF16213e);
        tvQuestionText.setBackground(qBg);
        tvQuestionText.setPadding(dp(16), dp(16), dp(16), dp(16));
        questionBox.addView(tvQuestionText);

        // 答案选项容器
        optionsBox = new LinearLayout(this);
        optionsBox.setOrientation(LinearLayout.VERTICAL);
        optionsBox.setPadding(0, dp(4), 0, 0);
        questionBox.addView(optionsBox);

        // 结果区域
        tvResult = new TextView(this);
        tvResult.setTextSize(15);
        tvResult.setGravity(Gravity.CENTER);
        tvResult.setPadding(dp(16), dp(12), dp(16), dp(12));
        tvResult.setVisibility(View.GONE);
        // No color is set yet; answerQuestion and showFinal cast this background back to
        // GradientDrawable and recolor it per outcome, so it has to stay a GradientDrawable.
        GradientDrawable rBg = new GradientDrawable();
        rBg.setCornerRadius(dp(8));
        tvResult.setBackground(rBg);
        tvResult.setPadding(dp(12), dp(10), dp(12), dp(10));
        questionBox.addView(tvResult);

        // 下一题按钮
        btnNext = new Button(this);
        btnNext.setText("下一题 →");
        btnNext.setTextColor(Color.WHITE);
        btnNext.setTextSize(16);
        btnNext.setAllCaps(false);
        btnNext.setTypeface(null, Typeface.BOLD);
        // Hidden until an option is chosen; answerQuestion makes it visible and sets its label.
        btnNext.setVisibility(View.GONE);
        GradientDrawable nextBg = new GradientDrawable();
        nextBg.setCornerRadius(dp(10));
        nextBg.setColor(0xFFe67e22);
        btnNext.setBackgroundDrawable(nextBg);
        btnNext.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nLp.setMargins(dp(16), dp(8), dp(16), 0);
        btnNext.setLayoutParams(nLp);
        // Advances one question; once qIndex reaches questions.size(), showQuestion switches to
        // the summary. initQuiz installs the same listener again because showFinal replaces it.
        btnNext.setOnClickListener(v -> {
            qIndex++;
            showQuestion();
        });
        questionBox.addView(btnNext);

        // 初始化游戏
        new Handler(Looper.getMainLooper()).postDelayed(this::startNewGame, 100);
    }

    private void initQuiz() {
        // Copying into an ArrayList keeps the shuffle off ALL_QUESTIONS, since a list from
        // Arrays.asList writes through to its backing array.
        List<Question> all = new ArrayList<>(Arrays.asList(ALL_QUESTIONS));
        Collections.shuffle(all);
        // Math.min keeps subList in range should the bank hold fewer than QUIZ_PER_GAME entries.
        questions = all.subList(0, Math.min(QUIZ_PER_GAME, all.size()));
        // Both counters are reset before showQuestion reads them for the progress and score lines.
        qIndex = 0;
        score = 0;
        // The results page enlarged the verdict text; a new round gives back its own size.
        tvResult.setTextSize(15);
        // The padding is put back to the createGameView value as well, since showFinal enlarged it
        // together with the text size.
        tvResult.setPadding(dp(12), dp(10), dp(12), dp(10));

        // 结算页会替换按钮的点击事件，新一轮开始时恢复为“下一题”
        btnNext.setOnClickListener(v -> {
            qIndex++;
            showQuestion();
        });

        // Shows the first question of the new round, which also hides the summary panel and the
        // button.
        showQuestion();
    }

    /**
     * Renders questions[qIndex], or the summary once the index is past the end. With 15 questions,
     * qIndex 14 shows "第 15/15 题"; the next click makes it 15 and showFinal runs instead.
     */
    private void showQuestion() {
        if (qIndex >= questions.size()) {
            showFinal();
            return;
        }
        // Clearing the flag here re-arms answerQuestion for the question about to be drawn.
        answered = false;
        Question q = questions.get(qIndex);

        tvProgress.setText("第 " + (qIndex + 1) + "/" + questions.size() + " 题");
        tvQuestionText.setText((qIndex + 1) + ". " + q.question);
        tvCategory.setText(q.category);
        tvResult.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        // The score line is refreshed on every question, so a new round shows 0 at once.
        updateScoreText("✅ " + score + "/" + questions.size());

        // Old option buttons are dropped and rebuilt, so each question starts with enabled buttons
        // and uncolored backgrounds.
        optionsBox.removeAllViews();
        String[] labels = {"A", "B", "C", "D"};
        for (int i = 0; i < q.options.length; i++) {
            Button btn = new Button(this);
            btn.setText(labels[i] + ". " + q.options[i]);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(15);
            btn.setAllCaps(false);
            btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            btn.setPadding(dp(16), dp(14), dp(16), dp(14));
            btn.setMinHeight(0);
            // Each button gets its own GradientDrawable; answerQuestion casts and recolors it in
            // place, so one shared drawable would paint every option the same.
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setCornerRadius(dp(10));
            btnBg.setColor(0xFF16213e);
            btnBg.setStroke(dp(2), Color.parseColor("#2d3561"));
            btn.setBackgroundDrawable(btnBg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(6), 0, 0);
            btn.setLayoutParams(lp);

            // The loop counter is copied to a final local so each lambda reports its own button's
            // index.
            final int idx = i;
            btn.setOnClickListener(v -> answerQuestion(idx));
            optionsBox.addView(btn);
        }
    }

    /**
     * Checks the tapped index against q.answer, locks and colors all options, then shows the
     * verdict. It relies on optionsBox holding exactly the buttons showQuestion added, in option
     * order, so child i is option i.
     */
    private void answerQuestion(int chosen) {
        if (answered) return;
        answered = true;
        Question q = questions.get(qIndex);
        boolean correct = (chosen == q.answer);

        // The right option always gets the correct color, the tapped option gets the wrong color
        // only when it was wrong, and the rest are dimmed. With answer 1 and a tap on 3, child 1
        // turns correct, child 3 wrong, and 0 and 2 dim.
        for (int i = 0; i < optionsBox.getChildCount(); i++) {
            Button btn = (Button) optionsBox.getChildAt(i);
            // Disabling also shows the question as closed; the answered flag already blocks a
            // second scoring.
            btn.setEnabled(false);
            GradientDrawable bg = (GradientDrawable) btn.getBackground();
            if (i == q.answer) {
                bg.setColor(0xFF00b894);
                bg.setStroke(dp(2), Color.parseColor("#00b894"));
            } else if (i == chosen && !correct) {
                bg.setColor(0xFFd63031);
                bg.setStroke(dp(2), Color.parseColor("#d63031"));
            } else {
                bg.setColor(0xFF0d1a2e);
                bg.setStroke(dp(2), Color.parseColor("#1a2a4a"));
            }
            btn.setBackgroundDrawable(bg);
        }

        if (correct) {
            // Only a correct tap raises the score, so the header is refreshed here and not on a
            // wrong one.
            score++;
            updateScoreText("✅ " + score + "/" + questions.size());
            tvResult.setText("✅ 答对了！果然有脑洞！");
            tvResult.setTextColor(Color.parseColor("#00b894"));
            GradientDrawable rBg = (GradientDrawable) tvResult.getBackground();
            // The tint uses the verdict's hue with a small alpha byte, so the panel stays
            // see-through behind the text.
            rBg.setColor(0x2200b894);
            rBg.setStroke(dp(1), Color.parseColor("#00b894"));
        } else {
            String[] labels = {"A", "B", "C", "D"};
            // The right answer is spelled out with its letter: for answer 3 this reads "D："
            // followed by the fourth option.
            tvResult.setText("❌ 没想到吧！答案是 " + labels[q.answer] + "："
                + q.options[q.answer]);
            tvResult.setTextColor(Color.parseColor("#d63031"));
            GradientDrawable rBg = (GradientDrawable) tvResult.getBackground();
            rBg.setColor(0x22d63031);
            rBg.setStroke(dp(1), Color.parseColor("#d63031"));
        }
        tvResult.setVisibility(View.VISIBLE);

        // On the last question the button is relabeled for results, but its click still goes
        // through qIndex++ and showQuestion, which then calls showFinal.
        btnNext.setText(qIndex + 1 >= questions.size() ? "查看成绩 🎉" : "下一题 →");
        btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the question view for a summary with the score, an integer percentage and a verdict
     * band, then rewires btnNext to start a new round.
     */
    private void showFinal() {
        int total = questions.size();
        // Float division then truncation: 11 of 15 gives 73.33, stored as 73. total is at least
        // one here because the bank is non-empty and the cap is positive.
        int pct = (int)((score / (float) total) * 100);
        String comment;
        // Bands are tested from the top, so 90 and above get the first verdict, 70 to 89 the
        // second, 50 to 69 the third, and anything lower the last; 73 lands in the second.
        if (pct >= 90) comment = "🧠 脑洞大开！";
        else if (pct >= 70) comment = "🤔 有点意思！";
        else if (pct >= 50) comment = "💡 还行，再来？";
        else comment = "😵 脑细胞不够用了~";

        tvQuestionText.setText("🎉 脑筋急转弯结束！");
        tvCategory.setText("");
        optionsBox.removeAllViews();
        tvResult.setVisibility(View.VISIBLE);
        // The enlarged size and padding set here are undone by initQuiz at the start of the next
        // round.
        tvResult.setTextSize(20);
        tvResult.setText("🎊 " + score + "/" + total + "\n正确率 " + pct + "%\n\n" + comment);
        tvResult.setTextColor(Color.parseColor("#e67e22"));
        GradientDrawable rBg = (GradientDrawable) tvResult.getBackground();
        rBg.setColor(0x22e67e22);
        rBg.setStroke(dp(1), Color.parseColor("#e67e22"));
        tvResult.setPadding(dp(20), dp(24), dp(20), dp(24));

        btnNext.setText("🔄 换一批脑洞题");
        btnNext.setVisibility(View.VISIBLE);
        // Replaces the advance listener so a tap starts a fresh round instead of raising qIndex
        // past the list; initQuiz installs the advance listener again.
        btnNext.setOnClickListener(v -> initQuiz());

        updateScoreText("✅ 最终 " + score + "/" + total);
    }

    /**
     * Starts a round by delegating to initQuiz, which also resets the index and score.
     */
    @Override
    protected void onGameStart() {
        initQuiz();
    }
}
