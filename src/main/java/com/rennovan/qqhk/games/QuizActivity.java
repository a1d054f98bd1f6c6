/*
 * Runs a multiple-choice idiom quiz: a shuffled pool of questions is cut down to one round, shown
 * one question at a time, scored, and summarised at the end. createGameView builds the header, a
 * scrolling question area, a result panel and a next button, then queues initQuiz. initQuiz draws
 * the round and resets the counters. showQuestion renders the question at qIndex with fresh option
 * buttons, and answerQuestion locks and colours them and updates the score. The next button
 * advances qIndex until showQuestion hands off to showFinal, which repurposes the result panel and
 * next button; initQuiz puts them back.
 */
package com.rennovan.qqhk.games;

import android.graphics.Color;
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
 * Extends the shared game screen; dp, btnReset and updateScoreText come from the base class, and
 * the overrides below supply the title, stamina rule, view and start hook.
 */
public class QuizActivity extends BaseGameActivity {

    /**
     * qIndex is the position in questions of the current question and also the number of questions
     * already passed; score counts correct answers this round. initQuiz sets both back to zero.
     */
    private int qIndex = 0, score = 0;
    /**
     * Set by answerQuestion and cleared by showQuestion, so only one answer per question is ever
     * scored.
     */
    private boolean answered = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Views built once in createGameView and reused for every question and for the results screen.
     */
    private TextView tvProgress, tvQuestionText, tvCategory, tvResult;
    private LinearLayout optionsBox, questionBox;
    private Button btnNext;

    /**
     * One quiz entry: answer is the zero-based index into options of the correct choice, and
     * category is shown above the question text.
     */
    private static class Question {
        String question, category;
        String[] options;
        int answer;
        Question(String q, String[] o, int a, String c) { question=q; options=o; answer=a; category=c; }
    }

    /**
     * The full question bank; it is never reordered, because initQuiz shuffles a copy. Each answer
     * index must lie inside its options array, and options may hold at most four entries, since
     * showQuestion labels them with A to D only.
     */
    private static final Question[] ALL_QUESTIONS = {
        // 成语含义
        new Question("「画蛇添足」比喻什么？", new String[]{"做事细心","多此一举","画技高超","蛇很可怕"}, 1, "成语释义"),
        new Question("「对牛弹琴」形容什么？", new String[]{"音乐好听","说话不看对象","牛很聪明","弹琴技术好"}, 1, "成语释义"),
        new Question("「狐假虎威」比喻什么？", new String[]{"狐狸很聪明","老虎很威风","仗势欺人","动物很友好"}, 2, "成语释义"),
        new Question("「守株待兔」比喻什么？", new String[]{"爱护动物","等待兔子","不劳而获/侥幸心理","种树很重要"}, 2, "成语释义"),
        new Question("「叶公好龙」形容什么？", new String[]{"喜欢龙","表里不一","收藏古玩","画画很好"}, 1, "成语释义"),
        new Question("「亡羊补牢」告诉我们什么道理？", new String[]{"不要养羊","出了问题及时补救","羊圈要牢固","狼很可怕"}, 1, "成语释义"),
        new Question("「掩耳盗铃」比喻什么？", new String[]{"偷铃铛","自欺欺人","耳朵不好","铃铛太响"}, 1, "成语释义"),
        new Question("「刻舟求剑」讽刺什么？", new String[]{"剑很锋利","做事刻板不知变通","划船技术差","丢东西很可惜"}, 1, "成语释义"),
        new Question("「井底之蛙」比喻什么？", new String[]{"青蛙很可爱","见识狭窄的人","井很深","蛙叫很好听"}, 1, "成语释义"),
        new Question("「杯弓蛇影」形容什么？", new String[]{"弓箭很厉害","蛇很可怕","疑神疑鬼自相惊扰","杯子有蛇"}, 2, "成语释义"),
        // 成语填空
        new Question("填入正确字：「一丝不____」", new String[]{"剩","苟","挂","留"}, 1, "成语填空"),
        new Question("填入正确字：「一____惊人」", new String[]{"鸣","声","叫","吼"}, 0, "成语填空"),
        new Question("填入正确字：「____ 为观止」", new String[]{"大","叹","赞","惊"}, 1, "成语填空"),
        new Question("填入正确字：「____ 而不舍」", new String[]{"坚","韧","锲","持"}, 2, "成语填空"),
        new Question("填入正确字：「鬼哭____嚎」", new String[]{"狼","狗","虎","狮"}, 0, "成语填空"),
        new Question("填入正确字：「不____ 余力」", new String[]{"留","遗","惜","剩"}, 1, "成语填空"),
        new Question("填入正确字：「走____ 观花」", new String[]{"马","路","车","人"}, 0, "成语填空"),
        new Question("填入正确字：「三____ 茅庐」", new String[]{"进","顾","到","访"}, 1, "成语填空"),
        new Question("填入正确字：「置之____ 外」", new String[]{"事","度","身","脑"}, 1, "成语填空"),
        new Question("填入正确字：「____ 人不倦」", new String[]{"教","学","诲","训"}, 2, "成语填空"),
        // 成语出处
        new Question("「三人行必有我师」出自哪本书？", new String[]{"《老子》","《论语》","《孟子》","《庄子》"}, 1, "成语出处"),
        new Question("「温故知新」出自谁？", new String[]{"孟子","孔子","老子","荀子"}, 1, "成语出处"),
        new Question("「五十步笑百步」出自哪本书？", new String[]{"《论语》","《孟子》","《大学》","《中庸》"}, 1, "成语出处"),
        new Question("「千里之行始于足下」出自哪里？", new String[]{"《论语》","《孟子》","《道德经》","《庄子》"}, 2, "成语出处"),
        new Question("「塞翁失马」出自哪本书？", new String[]{"《史记》","《淮南子》","《左传》","《汉书》"}, 1, "成语出处"),
        new Question("「坐井观天」出自谁的文章？", new String[]{"孔子","韩愈","柳宗元","苏轼"}, 1, "成语出处"),
        new Question("「愚公移山」出自哪本书？", new String[]{"《史记》","《列子》","《庄子》","《韩非子》"}, 1, "成语出处"),
        new Question("「完璧归赵」出自哪本书？", new String[]{"《战国策》","《史记》","《汉书》","《左传》"}, 1, "成语出处"),
        new Question("「卧薪尝胆」讲的是谁的故事？", new String[]{"秦始皇","勾践","刘邦","韩信"}, 1, "成语出处"),
        new Question("「毛遂自荐」出自哪本书？", new String[]{"《史记》","《战国策》","《左传》","《汉书》"}, 0, "成语出处"),
        // 成语运用
        new Question("下列哪个词语与「画龙点睛」意思相反？", new String[]{"锦上添花","画蛇添足","如虎添翼","妙笔生花"}, 1, "成语运用"),
        new Question("「事半功倍」的反义词是？", new String[]{"事倍功半","一举两得","一石二鸟","不劳而获"}, 0, "成语运用"),
        new Question("「大材小用」的反义词是？", new String[]{"小材大用","量才录用","人尽其才","物尽其用"}, 0, "成语运用"),
        new Question("「异口同声」的反义词是？", new String[]{"众口一词","异口同声","众说纷纭","人云亦云"}, 2, "成语运用"),
        new Question("「一帆风顺」的反义词是？", new String[]{"万事如意","好事多磨","马到成功","心想事成"}, 1, "成语运用"),
        new Question("「三心二意」的反义词是？", new String[]{"一心一意","三心二意","见异思迁","朝秦暮楚"}, 0, "成语运用"),
        new Question("「雪中送炭」的反义词是？", new String[]{"锦上添花","落井下石","扶危济困","解囊相助"}, 1, "成语运用"),
        new Question("「谦虚谨慎」的反义词是？", new String[]{"虚怀若谷","骄傲自满","不骄不躁","低三下四"}, 1, "成语运用"),
        new Question("「理直气壮」的反义词是？", new String[]{"义正辞严","理屈词穷","振振有词","据理力争"}, 1, "成语运用"),
        new Question("「坚持不懈」的反义词是？", new String[]{"持之以恒","半途而废","锲而不舍","水滴石穿"}, 1, "成语运用"),
        // 成语接龙
        new Question("「马到成功」的」功」字可以接哪个成语？", new String[]{"功成不居","功夫不负","功高盖世","功成名就"}, 3, "成语接龙"),
        new Question("「万众一心」的」心」字可以接什么？", new String[]{"心想事成","心花怒放","心旷神怡","心血来潮"}, 0, "成语接龙"),
        new Question("「大快人心」的」心」可以接？", new String[]{"心不在焉","心想事成","心心相印","心惊胆战"}, 1, "成语接龙"),
        new Question("「光明正大」的」大」字可以接？", new String[]{"大材小用","大风大浪","大摇大摆","大千世界"}, 0, "成语接龙"),
        new Question("「顺手牵羊」的」羊」字可以接？", new String[]{"羊入虎口","羊毛出在羊身上","羊肠小道","洋洋得意"}, 3, "成语接龙"),
        // 成语辨析
        new Question("「不以为然」和」不以为意」哪个表示不在意？", new String[]{"不以为然","不以为意","两个都是","两个都不是"}, 1, "成语辨析"),
        new Question("「望其项背」一般用在什么语境？", new String[]{"形容差距很大","形容差距很小","追赶不上","表示轻视"}, 2, "成语辨析"),
        new Question("「七月流火」的真正含义是？", new String[]{"天气很热","天气转凉","火烧得很旺","流星很多"}, 1, "成语辨析"),
        new Question("「空穴来风」的正确含义是？", new String[]{"没有根据","事出有因","空穴里有风","凭空捏造"}, 1, "成语辨析"),
        new Question("「差强人意」是什么意思？", new String[]{"让人不满意","大体上还能满意","很差劲","很强大"}, 1, "成语辨析"),
        new Question("「万人空巷」形容什么？", new String[]{"人很少","人很多很热闹","巷子没人","大家都回家"}, 1, "成语辨析"),
        new Question("「炙手可热」是褒义词还是贬义词？", new String[]{"褒义","贬义","中性","看语境"}, 1, "成语辨析"),
        new Question("「首当其冲」的正确含义是？", new String[]{"第一个冲上去","最先受到冲击","排在首位","非常重要"}, 1, "成语辨析"),
        new Question("「美轮美奂」只能用来形容什么？", new String[]{"美食","建筑","美女","风景"}, 1, "成语辨析"),
        new Question("「举案齐眉」讲的是哪对夫妻的故事？", new String[]{"牛郎织女","梁鸿孟光","司马相如卓文君","赵明诚李清照"}, 1, "成语辨析"),
        // 成语猜字
        new Question("哪个成语的意思是「一个接一个不间断」？", new String[]{"接连不断","络绎不绝","川流不息","源源不断"}, 1, "成语猜字"),
        new Question("哪个成语形容「非常害怕」？", new String[]{"胆小如鼠","心惊胆战","魂不守舍","战战兢兢"}, 1, "成语猜字"),
        new Question("哪个成语形容「非常高兴」？", new String[]{"欢天喜地","喜笑颜开","喜出望外","欣喜若狂"}, 3, "成语猜字"),
        new Question("哪个成语形容「非常安静」？", new String[]{"万籁俱寂","鸦雀无声","悄然无声","鸦默雀静"}, 0, "成语猜字"),
        new Question("哪个成语形容「非常着急」？", new String[]{"心急如焚","急不可耐","迫不及待","火烧眉毛"}, 0, "成语猜字"),
        new Question("哪个成语形容「非常饿」？", new String[]{"饥肠辘辘","饥不择食","饿虎扑食","饥寒交迫"}, 0, "成语猜字"),
        new Question("哪个成语形容「非常聪明」？", new String[]{"聪明绝顶","智慧过人","冰雪聪明","足智多谋"}, 2, "成语猜字"),
        new Question("哪个成语形容「风景很美」？", new String[]{"风景如画","美不胜收","山清水秀","鸟语花香"}, 1, "成语猜字"),
        new Question("哪个成语形容「说话很多」？", new String[]{"滔滔不绝","口若悬河","喋喋不休","长篇大论"}, 2, "成语猜字"),
        new Question("哪个成语形容「做事认真」？", new String[]{"一丝不苟","专心致志","全神贯注","兢兢业业"}, 0, "成语猜字"),
        // 典故成语
        new Question("「负荆请罪」讲的是谁的故事？", new String[]{"诸葛亮","廉颇","岳飞","项羽"}, 1, "成语典故"),
        new Question("「三顾茅庐」讲的是谁请谁？", new String[]{"曹操请关羽","刘备请诸葛亮","孙权请周瑜","刘备请赵云"}, 1, "成语典故"),
        new Question("「纸上谈兵」说的是谁？", new String[]{"韩信","赵括","孙武","白起"}, 1, "成语典故"),
        new Question("「破釜沉舟」出自哪场战役？", new String[]{"赤壁之战","巨鹿之战","官渡之战","淝水之战"}, 1, "成语典故"),
        new Question("「四面楚歌」讲的是谁？", new String[]{"刘邦","项羽","韩信","张良"}, 1, "成语典故"),
        new Question("「望梅止渴」是谁的计策？", new String[]{"诸葛亮","曹操","刘备","司马懿"}, 1, "成语典故"),
        new Question("「草船借箭」是谁的计谋？", new String[]{"张飞","关羽","诸葛亮","周瑜"}, 2, "成语典故"),
        new Question("「指鹿为马」说的是谁？", new String[]{"秦始皇","赵高","李斯","胡亥"}, 1, "成语典故"),
        new Question("「闻鸡起舞」讲的是谁？", new String[]{"祖逖","班超","岳飞","文天祥"}, 0, "成语典故"),
        new Question("「悬梁刺股」说的是谁刻苦读书？", new String[]{"孔子","孟子","孙敬苏秦","屈原"}, 2, "成语典故"),
        new Question("「凿壁偷光」说的是谁？", new String[]{"李白","匡衡","杜甫","白居易"}, 1, "成语典故"),
        new Question("「孟母三迁」是为了什么？", new String[]{"搬家方便","给孩子好环境","做生意","躲避仇人"}, 1, "成语典故"),
        new Question("「程门立雪」讲的是尊师重道，主人公是？", new String[]{"杨时","程颐","孔子","孟子"}, 0, "成语典故"),
        new Question("「胸有成竹」说的是谁画画？", new String[]{"郑板桥","文与可","徐悲鸿","齐白石"}, 1, "成语典故"),
        new Question("「举案齐眉」比喻夫妻相敬，说的是？", new String[]{"梁鸿与孟光","牛郎与织女","梁山伯与祝英台","项羽与虞姬"}, 0, "成语典故"),
        // 成语与历史
        new Question("「一言九鼎」中的「鼎」在古代象征什么？", new String[]{"财富","权力","美食","武力"}, 1, "成语与历史"),
        new Question("「退避三舍」一舍是多少里？", new String[]{"10里","30里","50里","100里"}, 1, "成语与历史"),
        new Question("「围魏救赵」是哪个军事家的计策？", new String[]{"孙武","孙膑","吴起","韩信"}, 1, "成语与历史"),
        new Question("「负隅顽抗」中的「隅」指什么？", new String[]{"角落","山头","河流","城墙"}, 0, "成语与历史"),
        new Question("「草木皆兵」出自哪次战役？", new String[]{"官渡之战","淝水之战","赤壁之战","垓下之战"}, 1, "成语与历史"),
        new Question("「入木三分」形容什么？", new String[]{"书法功力","雕刻技术","画画技巧","砍柴本领"}, 0, "成语与历史"),
        new Question("「投笔从戎」说的是谁？", new String[]{"班超","张骞","苏武","郑和"}, 0, "成语与历史"),
        new Question("「乐不思蜀」说的是哪个历史人物？", new String[]{"刘备","刘禅","孙权","曹操"}, 1, "成语与历史"),
        new Question("「单刀赴会」说的是谁？", new String[]{"张飞","赵云","关羽","马超"}, 2, "成语与历史"),
        new Question("「逼上梁山」出自哪部名著？", new String[]{"三国演义","水浒传","西游记","红楼梦"}, 1, "成语与历史"),
        // 成语猜谜
        new Question("最长的腿是什么成语？", new String[]{"大步流星","一步登天","日行千里","尺有所短"}, 1, "成语猜谜"),
        new Question("最高的巨人是什么成语？", new String[]{"顶天立地","高大威猛","一柱擎天","岿然不动"}, 0, "成语猜谜"),
        new Question("最大的嘴是什么成语？", new String[]{"血盆大口","气吞山河","口若悬河","吞吞吐吐"}, 1, "成语猜谜"),
        new Question("最咸的海是什么成语？", new String[]{"海纳百川","咸鱼翻身","海枯石烂","翻江倒海"}, 2, "成语猜谜"),
        new Question("最贵的话是什么成语？", new String[]{"金口玉言","价值连城","一诺千金","金玉良言"}, 2, "成语猜谜"),
        new Question("最难的题目是什么成语？", new String[]{"难题如山","天下难题","百思不解","不可思议"}, 2, "成语猜谜"),
        new Question("最快的流水是什么成语？", new String[]{"一泻千里","流水不腐","行云流水","飞流直下"}, 0, "成语猜谜"),
        new Question("最长的寿命是什么成语？", new String[]{"长命百岁","万寿无疆","长命富贵","不老长生"}, 1, "成语猜谜"),
        new Question("最小的容器是什么成语？", new String[]{"小肚鸡肠","杯水车薪","一孔之见","鼠目寸光"}, 0, "成语猜谜"),
        new Question("最大的声音是什么成语？", new String[]{"惊天动地","震耳欲聋","人声鼎沸","响彻云霄"}, 1, "成语猜谜"),
    };

    /**
     * The current round: a shuffled subList view of a private copy of ALL_QUESTIONS, replaced on
     * every initQuiz call.
     */
    private List<Question> questions;
    /**
     * Round length; if the bank were smaller, a round would use every question.
     */
    private static final int QUIZ_PER_GAME = 15;

    @Override protected String getGameTitle() { return "趣味问答"; }
    @Override protected boolean consumesStamina() { return false; } // 不消耗体力

    /**
     * Builds the whole screen once into container; later code only changes texts, colours,
     * visibility and the option buttons inside these views.
     */
    @Override
    protected void createGameView(LinearLayout container) {
        // 进度
        LinearLayout hdr = new LinearLayout(this); hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setPadding(dp(16), dp(8), dp(16), dp(4));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is only
        // as tall as its text.
        hdr.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        tvProgress = new TextView(this);
        // Zero width with weight 1 lets the progress text take all horizontal space left in the
        // header.
        tvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        tvProgress.setText("准备开始..."); tvProgress.setTextSize(14); tvProgress.setTextColor(Color.parseColor("#e94560"));
        hdr.addView(tvProgress);
        // 重置按钮用于换一批题目
        btnReset.setText("🔄 换一批题目");
        container.addView(hdr);

        View divider = new View(this); divider.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(4)));
        divider.setBackgroundColor(Color.parseColor("#2d3561"));
        container.addView(divider);
        // 双色分割线装饰
        View quizDiv = new View(this); quizDiv.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(4)));
        quizDiv.setBackgroundColor(Color.parseColor("#e94560"));
        container.addView(quizDiv);

        ScrollView sv = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area fill the vertical space left under the
        // header and dividers, so long content scrolls.
        sv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        sv.setPadding(dp(16), dp(8), dp(16), dp(8));
        questionBox = new LinearLayout(this); questionBox.setOrientation(LinearLayout.VERTICAL);
        sv.addView(questionBox); container.addView(sv);
        // 分类
        tvCategory = new TextView(this); tvCategory.setTextColor(Color.parseColor("#e94560"));
        tvCategory.setTextSize(12); tvCategory.setPadding(0, 0, 0, dp(4)); questionBox.addView(tvCategory);
        // 题目
        tvQuestionText = new TextView(this); tvQuestionText.setTextSize(18); tvQuestionText.setTextColor(Color.WHITE);
        tvQuestionText.setLineSpacing(0, 1.4f); tvQuestionText.setPadding(0, 0, 0, dp(12));
        GradientDrawable qbg = new GradientDrawable(); qbg.setCornerRadius(dp(12));
        qbg.setColor(Color.parseColor("#16213e")); tvQuestionText.setBackground(qbg);
        tvQuestionText.setPadding(dp(16), dp(16), dp(16), dp(16));
        questionBox.addView(tvQuestionText);
        // 选项区
        optionsBox = new LinearLayout(this); optionsBox.setOrientation(LinearLayout.VERTICAL);
        optionsBox.setPadding(0, dp(4), 0, 0); questionBox.addView(optionsBox);

        // 结果显示
        tvResult = new TextView(this); tvResult.setTextSize(15); tvResult.setGravity(Gravity.CENTER);
        tvResult.setPadding(dp(16), dp(12), dp(16), dp(12));
        tvResult.setVisibility(View.GONE);
        // The result panel's background starts with only a corner radius; answerQuestion and
        // showFinal cast it back to GradientDrawable and set its fill and stroke, so it must stay
        // a GradientDrawable.
        GradientDrawable rbg = new GradientDrawable(); rbg.setCornerRadius(dp(8));
        tvResult.setBackground(rbg); tvResult.setPadding(dp(12), dp(10), dp(12), dp(10));
        questionBox.addView(tvResult);

        // 下一题按钮
        btnNext = new Button(this); btnNext.setText("下一题 →"); btnNext.setTextColor(Color.WHITE);
        btnNext.setTextSize(16); btnNext.setAllCaps(false); btnNext.setTypeface(null, android.graphics.Typeface.BOLD);
        // Hidden until an answer is given, so a question cannot be skipped without answering it.
        btnNext.setVisibility(View.GONE);
        GradientDrawable nbg = new GradientDrawable(); nbg.setCornerRadius(dp(10));
        nbg.setColor(0xFFe94560); btnNext.setBackgroundDrawable(nbg);
        btnNext.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.setMargins(dp(16), dp(8), dp(16), 0); btnNext.setLayoutParams(nlp);
        // Advancing is only qIndex++ then showQuestion, which itself detects the end of the round.
        btnNext.setOnClickListener(v -> { qIndex++; showQuestion(); });
        questionBox.addView(btnNext);
        // Posting to the main looper runs initQuiz after the current main-thread work, once this
        // method has returned and every view above exists; onGameStart also calls initQuiz, and
        // each call starts a fresh shuffled round.
        new Handler(Looper.getMainLooper()).post(this::initQuiz);
    }

    private void initQuiz() {
        // Copying into an ArrayList matters: shuffling Arrays.asList directly would write through
        // and reorder the static ALL_QUESTIONS array itself.
        List<Question> pool = new ArrayList<>(Arrays.asList(ALL_QUESTIONS));
        Collections.shuffle(pool);
        // Math.min keeps subList in bounds if the bank ever held fewer than 15 questions; with a
        // larger bank, positions 0 to 14 of the shuffled copy form the round.
        questions = pool.subList(0, Math.min(QUIZ_PER_GAME, pool.size()));
        qIndex = 0; score = 0;
        // The results page enlarged the verdict text; a new round gives back its own size.
        tvResult.setTextSize(15); tvResult.setPadding(dp(12), dp(10), dp(12), dp(10));
        // 结算页会把按钮改成重开，这里恢复为下一题
        btnNext.setOnClickListener(v -> { qIndex++; showQuestion(); });
        // Renders the first question of the new round.
        showQuestion();
    }

    private void showQuestion() {
        // qIndex reaching the round size is the end-of-round signal; the next button increments
        // qIndex past the last question to get here.
        if (qIndex >= questions.size()) {
            showFinal(); return;
        }
        // Re-arms answerQuestion for the new question.
        answered = false;
        Question q = questions.get(qIndex);
        tvProgress.setText("第 " + (qIndex+1) + "/" + questions.size() + " 题");
        tvQuestionText.setText((qIndex+1) + ". " + q.question);
        tvCategory.setText("📚 " + q.category);
        tvResult.setVisibility(View.GONE); btnNext.setVisibility(View.GONE);
        // Refreshes the base-class score display with correct answers so far over the round size,
        // for example 3/15.
        updateScoreText("✅ " + score + "/" + questions.size());

        // Option buttons are rebuilt from scratch for each question, which also discards the
        // disabled, recoloured buttons of the previous one.
        optionsBox.removeAllViews();
        String[] labels = {"A", "B", "C", "D"};
        for (int i = 0; i < q.options.length; i++) {
            Button btn = new Button(this);
            btn.setText(labels[i] + ". " + q.options[i]);
            btn.setTextColor(Color.WHITE); btn.setTextSize(15); btn.setAllCaps(false);
            btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            btn.setPadding(dp(16), dp(14), dp(16), dp(14));
            btn.setMinHeight(0);
            // Each button gets its own drawable, because answerQuestion casts getBackground to
            // GradientDrawable and recolours one button without affecting the others.
            GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10));
            bg.setColor(Color.parseColor("#16213e"));
            bg.setStroke(dp(2), Color.parseColor("#2d3561"));
            btn.setBackgroundDrawable(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(6), 0, 0); btn.setLayoutParams(lp);
            // idx captures the loop position for the lambda, so each button reports its own option
            // index.
            final int idx = i;
            btn.setOnClickListener(v -> answerQuestion(idx));
            optionsBox.addView(btn);
        }
    }

    /**
     * Scores one click: selected is the option index of the clicked button, compared with
     * q.answer.
     */
    private void answerQuestion(int selected) {
        // Returns early on any call after the first for this question, so score cannot be
        // incremented twice.
        if (answered) return;
        answered = true;
        Question q = questions.get(qIndex);
        boolean correct = (selected == q.answer);

        // 显示正确/错误
        for (int i = 0; i < optionsBox.getChildCount(); i++) {
            // The cast relies on optionsBox holding only the option buttons added by showQuestion,
            // in option order, so child i is option i.
            Button b = (Button) optionsBox.getChildAt(i);
            b.setEnabled(false);
            GradientDrawable bg = (GradientDrawable) b.getBackground();
            // The correct option always turns green, the picked option turns red only when wrong,
            // and all others are dimmed; a correct pick matches the first branch, so it never
            // turns red.
            if (i == q.answer) { bg.setColor(0xFF00b894); bg.setStroke(dp(2), Color.parseColor("#00b894")); }
            else if (i == selected && !correct) { bg.setColor(0xFFd63031); bg.setStroke(dp(2), Color.parseColor("#d63031")); }
            else { bg.setColor(0xFF0D1A2E); bg.setStroke(dp(2), Color.parseColor("#1a2a4a")); }
            b.setBackgroundDrawable(bg);
        }

        if (correct) {
            score++;
            updateScoreText("✅ " + score + "/" + questions.size());
            tvResult.setText("✅ 回答正确！");
            tvResult.setTextColor(Color.parseColor("#00b894"));
            GradientDrawable rbg = (GradientDrawable) tvResult.getBackground();
            // The bitwise OR adds alpha 0x22 to the RGB value, giving 0x2200b894: the same green
            // at about 13% opacity as the panel fill.
            rbg.setColor(0x22000000 | 0x00b894);
            rbg.setStroke(dp(1), Color.parseColor("#00b894"));
        } else {
            String[] labels = {"A", "B", "C", "D"};
            // labels[q.answer] turns the stored index into the letter shown on the button; for
            // example, answer 1 gives B.
            tvResult.setText("❌ 回答错误，正确答案是 " + labels[q.answer]);
            tvResult.setTextColor(Color.parseColor("#d63031"));
            GradientDrawable rbg = (GradientDrawable) tvResult.getBackground();
            rbg.setColor(0x22000000 | 0xd63031);
            rbg.setStroke(dp(1), Color.parseColor("#d63031"));
        }
        tvResult.setVisibility(View.VISIBLE);
        // On the last question, for example qIndex 14 of 15, 14 + 1 >= 15, so the button reads as
        // a results button; its click still just increments qIndex, and showQuestion then routes
        // to showFinal.
        btnNext.setText(qIndex + 1 >= questions.size() ? "查看成绩 🎉" : "下一题 →");
        btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * Each game start begins a new shuffled round.
     */
    @Override
    protected void onGameStart() { initQuiz(); }

    /**
     * Turns the question area into a results panel by reusing tvResult and btnNext; the text size,
     * padding and click listener changed here are restored by initQuiz.
     */
    private void showFinal() {
        int total = questions.size();
        // Float division then truncation: 13 of 15 gives 86.67, stored as 86, which falls in the
        // 70 band, while 14 of 15 gives 93 and reaches the top band. total is at least 1 here,
        // since the round is cut from a non-empty bank.
        int pct = (int)((float)score / total * 100);
        // Bands are checked from the top: 90 and above, 70 to 89, 50 to 69, and below 50.
        String title = pct >= 90 ? "🏆 太厉害了！" : pct >= 70 ? "👏 很不错！" : pct >= 50 ? "💪 继续加油！" : "📚 多看看书哦~";
        tvQuestionText.setText("🎉 答题结束！");
        tvCategory.setText("");
        // Removing the option buttons leaves nothing to answer, because answerQuestion is only
        // reached through those buttons.
        optionsBox.removeAllViews();
        tvResult.setVisibility(View.VISIBLE);
        tvResult.setTextSize(20);
        tvResult.setText("🎊 " + score + "/" + total + "\n正确率 " + pct + "%\n\n" + title);
        tvResult.setTextColor(Color.parseColor("#6c5ce7"));
        GradientDrawable rbg = (GradientDrawable) tvResult.getBackground();
        rbg.setColor(0x22000000 | 0x6c5ce7);
        rbg.setStroke(dp(1), Color.parseColor("#6c5ce7"));
        tvResult.setPadding(dp(20), dp(24), dp(20), dp(24));
        btnNext.setText("🔄 再来一局");
        btnNext.setVisibility(View.VISIBLE);
        // The next button now restarts the round; initQuiz sets the advance listener back.
        btnNext.setOnClickListener(v -> initQuiz());
        updateScoreText("✅ 最终 " + score + "/" + total);
    }
}
