/*
 * A quiz screen that draws up to fifteen four-option questions at random from a fixed bank, shows
 * them one at a time, marks each answer and ends with a score summary. createGameView builds every
 * view once, then posts startNewGame to the main thread. onGameStart calls initQuiz, which
 * shuffles a copy of the bank, resets the counters and shows the first question. From there,
 * control loops through option taps (answerQuestion) and "next" taps (showQuestion) until
 * showQuestion runs past the last question and calls showFinal. showFinal points the same button
 * back at initQuiz to start a new round. The fields questions, qIndex, score and answered carry
 * the round's state between these calls.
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
 * 百科问答 — 多分类百科知识问答
 * 每轮随机抽15题，答完显示成绩
 */
public class TriviaQuizActivity extends BaseGameActivity {

    /**
     * Caps the round length; initQuiz takes the smaller of this and the bank size, so a bank with
     * fewer than fifteen entries gives a shorter round instead of failing.
     */
    private static final int QUIZ_PER_GAME = 15; // 每轮题数

    /**
     * These view fields are assigned only in createGameView, and initQuiz, showQuestion,
     * answerQuestion and showFinal all dereference them, so none of those may run before
     * createGameView.
     */
    private TextView tvProgress, tvQuestionText, tvCategory, tvResult;
    private LinearLayout optionsBox, questionBox;
    private Button btnNext;

    /**
     * A subList view over a shuffled copy of the bank, so the order of ALL_QUESTIONS itself is
     * never changed.
     */
    private List<Question> questions;
    /**
     * Zero-based position in questions; it reaches questions.size() only after the last question's
     * next tap, which showQuestion treats as the end of the round.
     */
    private int qIndex = 0;
    private int score = 0;
    /**
     * Set on the first tap of a question and cleared by showQuestion, so a second tap on the same
     * question cannot score twice.
     */
    private boolean answered = false;

    /**
     * answer must be a valid index into options and below four, because answerQuestion uses it to
     * look up both the option text and a four-entry letter array.
     */
    private static class Question {
        String question;
        String[] options;
        int answer; // 0/1/2/3
        String category;

        /**
         * Keeps the passed options array as given; the bank entries are built once, statically,
         * and are shared by every round.
         */
        Question(String question, String[] options, int answer, String category) {
            this.question = question;
            this.options = options;
            this.answer = answer;
            this.category = category;
        }
    }

    /**
     * 百科题库 — 按分类组织
     */
    private static final Question[] ALL_QUESTIONS = {
            // 天文地理
            new Question("太阳系中最大的行星是？", new String[]{"土星", "木星", "天王星", "海王星"}, 1, "🌍 天文地理"),
            new Question("地球的卫星是什么？", new String[]{"太阳", "月球", "火星", "金星"}, 1, "🌍 天文地理"),
            new Question("一年有多少天？", new String[]{"360天", "365天", "370天", "350天"}, 1, "🌍 天文地理"),
            new Question("哪个方向是太阳升起的方向？", new String[]{"西方", "南方", "东方", "北方"}, 2, "🌍 天文地理"),
            new Question("中国有多少个省（不含直辖市、自治区、特别行政区）？", new String[]{"23个", "28个", "34个", "22个"}, 0, "🌍 天文地理"),
            new Question("世界上最大的海洋是？", new String[]{"大西洋", "太平洋", "印度洋", "北冰洋"}, 1, "🌍 天文地理"),
            new Question("世界上最长的河流是？", new String[]{"长江", "尼罗河", "亚马逊河", "密西西比河"}, 1, "🌍 天文地理"),
            new Question("世界上最高的山峰是？", new String[]{"泰山", "富士山", "珠穆朗玛峰", "阿尔卑斯山"}, 2, "🌍 天文地理"),
            new Question("地球绕太阳转一圈需要多长时间？", new String[]{"一天", "一个月", "一年", "一小时"}, 2, "🌍 天文地理"),
            new Question("银河系是什么类型的星系？", new String[]{"椭圆星系", "旋涡星系", "不规则星系", "棒旋星系"}, 1, "🌍 天文地理"),
            new Question("地球大气层中最多的气体是什么？", new String[]{"氧气", "二氧化碳", "氮气", "氢气"}, 2, "🌍 天文地理"),
            new Question("水星是太阳系中第几颗行星？", new String[]{"第一颗", "第二颗", "第三颗", "第四颗"}, 0, "🌍 天文地理"),
            new Question("世界上面积最大的国家是？", new String[]{"中国", "美国", "俄罗斯", "加拿大"}, 2, "🌍 天文地理"),
            new Question("赤道穿过多少个大陆？", new String[]{"2个", "3个", "4个", "5个"}, 1, "🌍 天文地理"),
            new Question("世界上最深的湖是？", new String[]{"洞庭湖", "贝加尔湖", "死海", "五大湖"}, 1, "🌍 天文地理"),
            new Question("企鹅生活在哪个极？", new String[]{"北极", "南极", "两个都有", "赤道"}, 1, "🐾 动物植物"),
            new Question("大象最明显的特征是什么？", new String[]{"长颈", "长鼻子", "长尾巴", "大耳朵"}, 1, "🐾 动物植物"),
            new Question("下面哪种动物是两栖动物？", new String[]{"鳄鱼", "青蛙", "海龟", "企鹅"}, 1, "🐾 动物植物"),
            new Question("哪种动物被称为「沙漠之舟」？", new String[]{"骆驼", "马", "驴", "羊"}, 0, "🐾 动物植物"),
            new Question("蜜蜂用什么采蜜？", new String[]{"嘴巴", "脚", "触角", "针"}, 0, "🐾 动物植物"),
            new Question("向日葵的花盘会跟着什么转？", new String[]{"月亮", "太阳", "星星", "风"}, 1, "🐾 动物植物"),
            new Question("竹子属于什么类植物？", new String[]{"乔木", "灌木", "草类", "藤本"}, 2, "🐾 动物植物"),
            new Question("海豚属于什么动物？", new String[]{"鱼类", "爬行动物", "哺乳动物", "两栖动物"}, 2, "🐾 动物植物"),
            new Question("哪种动物能通过变色来保护自己？", new String[]{"变色龙", "蜥蜴", "蛇", "青蛙"}, 0, "🐾 动物植物"),
            new Question("世界上最大的陆生动物是？", new String[]{"犀牛", "大象", "河马", "长颈鹿"}, 1, "🐾 动物植物"),
            new Question("含羞草被触碰后会怎样？", new String[]{"开花", "叶子闭合", "变红", "枯萎"}, 1, "🐾 动物植物"),
            new Question("哪种动物是中国的国宝？", new String[]{"金丝猴", "大熊猫", "藏羚羊", "朱鹮"}, 1, "🐾 动物植物"),
            new Question("大部分植物的光合作用需要什么？", new String[]{"月光", "灯光", "阳光", "火光"}, 2, "🐾 动物植物"),
            new Question("袋鼠的幼崽在哪里长大？", new String[]{"巢穴", "口袋", "树上", "水中"}, 1, "🐾 动物植物"),
            new Question("哪种动物会冬眠？", new String[]{"狗", "熊", "猫", "兔"}, 1, "🐾 动物植物"),
            new Question("水在多少摄氏度结冰？", new String[]{"0度", "10度", "100度", "-10度"}, 0, "🔬 科学常识"),
            new Question("光的速度大约是多少？", new String[]{"3万公里/秒", "30万公里/秒", "3亿公里/秒", "300公里/秒"}, 1, "🔬 科学常识"),
            new Question("人体最大的器官是什么？", new String[]{"肝脏", "心脏", "皮肤", "大脑"}, 2, "🔬 科学常识"),
            new Question("电流的单位是什么？", new String[]{"伏特", "安培", "瓦特", "欧姆"}, 1, "🔬 科学常识"),
            new Question("声音在什么介质中传播最快？", new String[]{"空气", "水", "固体", "真空"}, 2, "🔬 科学常识"),
            new Question("人体骨骼一共有多少块？", new String[]{"106块", "206块", "306块", "156块"}, 1, "🔬 科学常识"),
            new Question("地球内部最热的部分是？", new String[]{"地壳", "地幔", "地核", "地表"}, 2, "🔬 科学常识"),
            new Question("酸的pH值通常在什么范围？", new String[]{"7-14", "0-6", "7", "8-14"}, 1, "🔬 科学常识"),
            new Question("哪种元素是空气中含量最多的？", new String[]{"氧气", "氮气", "二氧化碳", "氩气"}, 1, "🔬 科学常识"),
            new Question("人类最先登上月球的年份是？", new String[]{"1967年", "1969年", "1971年", "1965年"}, 1, "🔬 科学常识"),
            new Question("冰的密度比水怎么样？", new String[]{"更大", "更小", "一样", "不确定"}, 1, "🔬 科学常识"),
            new Question("磁铁有几极？", new String[]{"1个", "2个", "3个", "4个"}, 1, "🔬 科学常识"),
            new Question("人体中最坚硬的物质是？", new String[]{"骨骼", "牙齿釉质", "指甲", "头发"}, 1, "🔬 科学常识"),
            new Question("物质有三态，不包括以下哪个？", new String[]{"固态", "液态", "气态", "晶态"}, 3, "🔬 科学常识"),
            new Question("家用电器中，哪个使用电磁感应原理？", new String[]{"电风扇", "电冰箱", "洗衣机", "微波炉"}, 3, "🔬 科学常识"),
            new Question("以下哪种食物含维生素C最多？", new String[]{"苹果", "橙子", "西瓜", "香蕉"}, 1, "🏠 生活百科"),
            new Question("冰箱的主要作用是什么？", new String[]{"加热", "保鲜", "照明", "清洗"}, 1, "🏠 生活百科"),
            new Question("马拉松全程约多少公里？", new String[]{"26公里", "42公里", "35公里", "50公里"}, 1, "🏠 生活百科"),
            new Question("人民币的单位是什么？", new String[]{"元", "分", "角", "厘"}, 0, "🏠 生活百科"),
            new Question("交通信号灯中，红灯表示什么？", new String[]{"通行", "停止", "减速", "转弯"}, 1, "🏠 生活百科"),
            new Question("电脑的CPU也被称为？", new String[]{"内存", "处理器", "硬盘", "显卡"}, 1, "🏠 生活百科"),
            new Question("水的化学分子式是？", new String[]{"CO2", "H2O", "NaCl", "O2"}, 1, "🏠 生活百科"),
            new Question("一年中的「大月」有多少天？", new String[]{"30天", "31天", "28天", "29天"}, 1, "🏠 生活百科"),
            new Question("以下哪种交通方式最环保？", new String[]{"汽车", "电动车", "自行车", "摩托车"}, 2, "🏠 生活百科"),
            new Question("手机信号使用的是哪种波？", new String[]{"红外线", "电磁波", "超声波", "激光"}, 1, "🏠 生活百科"),
            new Question("超市里的食品包装上「保质期」是指？", new String[]{"最好吃的时间", "可以安全食用的期限", "生产日期", "上架日期"}, 1, "🏠 生活百科"),
            new Question("WiFi是以下哪种技术的简称？", new String[]{"无线网", "蓝牙", "红外线", "NFC"}, 0, "🏠 生活百科"),
            new Question("感冒时医生建议多喝水，主要是因为？", new String[]{"补充水分", "吃药需要", "退烧", "润喉"}, 0, "🏠 生活百科"),
            new Question("以下哪种做法能省电？", new String[]{"长期不关空调", "关掉不用的电器电源", "冰箱门一直开着", "电视一直待机"}, 1, "🏠 生活百科"),
            new Question("垃圾分类中，塑料瓶属于什么垃圾？", new String[]{"厨余垃圾", "可回收物", "有害垃圾", "其他垃圾"}, 1, "🏠 生活百科"),
            new Question("中国的首都是？", new String[]{"上海", "北京", "广州", "深圳"}, 1, "📜 人文历史"),
            new Question("故宫位于哪个城市？", new String[]{"西安", "北京", "南京", "洛阳"}, 1, "📜 人文历史"),
            new Question("中国的母亲河是？", new String[]{"长江", "黄河", "珠江", "淮河"}, 1, "📜 人文历史"),
            new Question("中国古代四大发明不包括以下哪个？", new String[]{"造纸术", "印刷术", "陶瓷", "指南针"}, 2, "📜 人文历史"),
            new Question("长城是为了防御哪个民族而修建的？", new String[]{"匈奴", "蒙古", "满族", "突厥"}, 0, "📜 人文历史"),
            new Question("青铜器时代开始于中国的哪个朝代？", new String[]{"商朝", "周朝", "夏朝", "汉朝"}, 2, "📜 人文历史"),
            new Question("谁被称为「教育之神」？", new String[]{"老子", "孔子", "孟子", "荀子"}, 1, "📜 人文历史"),
            new Question("唐朝的首都是？", new String[]{"长安", "洛阳", "开封", "南京"}, 0, "📜 人文历史"),
            new Question("第一次世界大战爆发于哪一年？", new String[]{"1910年", "1914年", "1918年", "1920年"}, 1, "📜 人文历史"),
            new Question("联合国成立于哪一年？", new String[]{"1942年", "1945年", "1950年", "1939年"}, 1, "📜 人文历史"),
            new Question("中国古代四大美人不包括？", new String[]{"西施", "王昭君", "武则天", "杨玉环"}, 2, "📜 人文历史"),
            new Question("郑和下西洋最远到达了哪里？", new String[]{"印度", "非洲东海岸", "欧洲", "美洲"}, 1, "📜 人文历史"),
            new Question("中国历史上第一个皇帝是谁？", new String[]{"刘邦", "嬴政", "李世民", "朱元璋"}, 1, "📜 人文历史"),
            new Question("圆明园毁于哪场战争？", new String[]{"鸦片战争", "八国联军侵华", "甲午战争", "辛亥革命"}, 0, "📜 人文历史"),
            new Question("「大禹治水」中，大禹用什么方法治水？", new String[]{"堵", "疏通引导", "分流", "筑坝"}, 1, "📜 人文历史"),
            new Question("人体大脑的重量约占体重的多少？", new String[]{"1%", "2%", "5%", "10%"}, 1, "❤️ 人体健康"),
            new Question("人体有多少颗牙齿（成年人）？", new String[]{"28颗", "32颗", "36颗", "24颗"}, 1, "❤️ 人体健康"),
            new Question("哪种维生素有助于钙的吸收？", new String[]{"维生素A", "维生素C", "维生素D", "维生素E"}, 2, "❤️ 人体健康"),
            new Question("人体最大的内脏器官是？", new String[]{"心脏", "肝脏", "肺", "胃"}, 1, "❤️ 人体健康"),
            new Question("正常成年人的心率大约是多少？", new String[]{"40-60次/分", "60-100次/分", "100-140次/分", "140-180次/分"}, 1, "❤️ 人体健康"),
            new Question("人类有多少对染色体？", new String[]{"22对", "23对", "24对", "21对"}, 1, "❤️ 人体健康"),
            new Question("人体最长的骨骼是？", new String[]{"肱骨", "股骨", "胫骨", "桡骨"}, 1, "❤️ 人体健康"),
            new Question("睡眠不足会影响人体的哪项功能？", new String[]{"消化", "记忆力", "心跳", "呼吸"}, 1, "❤️ 人体健康"),
            new Question("人体血液中红细胞的寿命约为多少天？", new String[]{"30天", "60天", "120天", "200天"}, 2, "❤️ 人体健康"),
            new Question("人体有多少块肌肉？", new String[]{"超过300块", "超过600块", "超过900块", "超过100块"}, 1, "❤️ 人体健康"),
            new Question("以下哪种食物富含蛋白质？", new String[]{"米饭", "鸡蛋", "白菜", "苹果"}, 1, "❤️ 人体健康"),
            new Question("人体皮肤的最外层叫什么？", new String[]{"真皮", "表皮", "皮下组织", "脂肪层"}, 1, "❤️ 人体健康"),
            new Question("耳朵里的鼓膜有什么作用？", new String[]{"收集声音", "传导声音", "平衡", "过滤声音"}, 1, "❤️ 人体健康"),
            new Question("人类味觉能分辨几种基本味道？", new String[]{"3种", "5种", "7种", "4种"}, 1, "❤️ 人体健康"),
            new Question("午睡一般推荐多长时间？", new String[]{"10分钟", "20-30分钟", "1小时", "2小时"}, 1, "❤️ 人体健康"),
            new Question("香蕉是水果还是浆果？", new String[]{"水果", "浆果", "蔬菜", "都不是"}, 1, "🤪 趣味冷知识"),
            new Question("哪个动物永远不会跳？", new String[]{"大象", "牛", "狗", "猫"}, 0, "🤪 趣味冷知识"),
            new Question("蜜蜂能看到什么颜色的花最好？", new String[]{"红色", "蓝色", "绿色", "黄色"}, 1, "🤪 趣味冷知识"),
            new Question("人的指纹在胎儿时期什么时候形成？", new String[]{"满月时", "第3个月", "第6个月", "出生前一周"}, 1, "🤪 趣味冷知识"),
            new Question("哪种水果的种子在外面？", new String[]{"苹果", "草莓", "西瓜", "橙子"}, 1, "🤪 趣味冷知识"),
            new Question("苍蝇搓脚是在做什么？", new String[]{"清洁", "跳舞", "求偶", "害怕"}, 0, "🤪 趣味冷知识"),
            new Question("北极熊的皮肤是什么颜色的？", new String[]{"白色", "黑色", "粉色", "透明"}, 1, "🤪 趣味冷知识"),
            new Question("宇航员在太空能长高吗？", new String[]{"能", "不能", "会变矮", "不变"}, 0, "🤪 趣味冷知识"),
            new Question("海马宝宝是由谁生的？", new String[]{"妈妈", "爸爸", "轮流", "自己孵化"}, 1, "🤪 趣味冷知识"),
            new Question("猫一天大约睡多久？", new String[]{"8小时", "12-16小时", "5小时", "20小时"}, 1, "🤪 趣味冷知识"),
            new Question("人的胃酸能溶解什么？", new String[]{"铁钉", "塑料", "玻璃", "木块"}, 0, "🤪 趣味冷知识"),
            new Question("兔子能看到自己背后的东西吗？", new String[]{"不能", "能", "只能看到前面", "只能看到侧面"}, 1, "🤪 趣味冷知识"),
            new Question("长颈鹿的舌头有多长？", new String[]{"10厘米", "20厘米", "40-50厘米", "1米"}, 2, "🤪 趣味冷知识"),
            new Question("什么动物有3个心脏？", new String[]{"乌贼", "章鱼", "海星", "水母"}, 1, "🤪 趣味冷知识"),
            new Question("烤红薯为什么比煮红薯甜？", new String[]{"加糖了", "淀粉分解成糖", "水分减少", "品种不同"}, 1, "🤪 趣味冷知识"),
            new Question("圆周率π约等于多少？", new String[]{"3.12", "3.14", "3.16", "3.18"}, 1, "🧮 数学与逻辑"),
            new Question("一个直角三角形的两个锐角之和是多少度？", new String[]{"60度", "90度", "120度", "180度"}, 1, "🧮 数学与逻辑"),
            new Question("1+2+3+...+100等于多少？", new String[]{"4950", "5050", "5150", "5250"}, 1, "🧮 数学与逻辑"),
            new Question("一个正方体有几个面？", new String[]{"4个", "6个", "8个", "12个"}, 1, "🧮 数学与逻辑"),
            new Question("一根绳子对折一次后变成几段？", new String[]{"1段", "2段", "3段", "4段"}, 1, "🧮 数学与逻辑"),
            new Question("一小时有多少秒？", new String[]{"3600秒", "3000秒", "4000秒", "1800秒"}, 0, "🧮 数学与逻辑"),
            new Question("一个平角是多少度？", new String[]{"90度", "180度", "270度", "360度"}, 1, "🧮 数学与逻辑"),
            new Question("32的平方根是多少？", new String[]{"约4.5", "约5.66", "约6", "约5"}, 1, "🧮 数学与逻辑"),
            new Question("0是不是自然数？", new String[]{"是", "不是", "有时是", "不确定"}, 0, "🧮 数学与逻辑"),
            new Question("一打有多少个？", new String[]{"6个", "12个", "24个", "36个"}, 1, "🧮 数学与逻辑"),
            new Question("二进制数1010等于十进制数的多少？", new String[]{"8", "10", "12", "14"}, 1, "🧮 数学与逻辑"),
            new Question("三角形内角和是多少度？", new String[]{"90度", "180度", "270度", "360度"}, 1, "🧮 数学与逻辑"),
            new Question("一个圆的周长公式是什么？", new String[]{"2πr", "πr²", "πd²", "2πd"}, 0, "🧮 数学与逻辑"),
            new Question("9x9等于多少？", new String[]{"72", "81", "90", "63"}, 1, "🧮 数学与逻辑"),
            new Question("哪个图形最少对称轴？", new String[]{"正方形", "等边三角形", "长方形", "不等边三角形"}, 3, "🧮 数学与逻辑"),
    };

    @Override
    protected String getGameTitle() { return "百科问答"; }

    /**
     * Reports to the base class that a round of this game uses no stamina.
     */
    @Override
    protected boolean consumesStamina() { return false; }

    @Override
    protected void onGameStart() {
        // Every round goes through initQuiz, which resets the index, score and result styling
        // before showing anything.
        initQuiz();
    }

    /**
     * Builds the screen from top to bottom: a progress bar row, a divider, then a scroll area
     * holding the category label, question card, options, result box and next button, and finally
     * schedules the start of play.
     */
    @Override
    protected void createGameView(LinearLayout container) {
        // 顶部信息栏
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setPadding(dp(16), dp(8), dp(16), dp(4));
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        tvProgress = new TextView(this);
        // A width of zero with weight 1 lets the progress text take all the width left in the top
        // bar.
        tvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvProgress.setText("准备开始...");
        tvProgress.setTextSize(14);
        tvProgress.setTextColor(Color.parseColor("#3498db"));
        topBar.addView(tvProgress);

        // Hides the base class's reset button; a new round is started instead from the results
        // page through btnNext.
        btnReset.setVisibility(View.GONE);
        container.addView(topBar);

        // 分割线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));
        divider.setBackgroundColor(Color.parseColor("#2d3561"));
        container.addView(divider);

        // 滚动区域
        ScrollView scrollView = new ScrollView(this);
        // A height of zero with weight 1 makes the scroll view take whatever space its siblings
        // leave, so long questions scroll instead of pushing the button off screen.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollView.setLayoutParams(svParams);
        scrollView.setPadding(dp(16), dp(8), dp(16), dp(8));

        questionBox = new LinearLayout(this);
        questionBox.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView holds a single direct child, which is why every question widget goes into
        // questionBox instead.
        scrollView.addView(questionBox);
        container.addView(scrollView);

        // 分类标签
        tvCategory = new TextView(this);
        tvCategory.setTextColor(Color.parseColor("#3498db"));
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
        qBg.setColor(0xFF16213E);
        tvQuestionText.setBackground(qBg);
        // This call replaces the bottom-only padding set a few lines above, so the card ends up
        // with 16dp on every side.
        tvQuestionText.setPadding(dp(16), dp(16), dp(16), dp(16));
        questionBox.addView(tvQuestionText);

        // 选项区域
        optionsBox = new LinearLayout(this);
        optionsBox.setOrientation(LinearLayout.VERTICAL);
        optionsBox.setPadding(0, dp(4), 0, 0);
        questionBox.addView(optionsBox);

        // 结果文字
        tvResult = new TextView(this);
        tvResult.setTextSize(15);
        tvResult.setGravity(Gravity.CENTER);
        tvResult.setPadding(dp(16), dp(12), dp(16), dp(12));
        tvResult.setVisibility(View.GONE);
        // No colour is set yet; answerQuestion and showFinal recolour this same drawable in place
        // by casting tvResult.getBackground(), so the background must stay a GradientDrawable.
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
        btnNext.setVisibility(View.GONE);
        GradientDrawable nBg = new GradientDrawable();
        nBg.setCornerRadius(dp(10));
        nBg.setColor(0xFF3498DB);
        btnNext.setBackgroundDrawable(nBg);
        btnNext.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams nParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        nParams.setMargins(dp(16), dp(8), dp(16), 0);
        btnNext.setLayoutParams(nParams);
        // Advancing and then calling showQuestion means that on the last question qIndex becomes
        // questions.size() and showQuestion switches to showFinal.
        btnNext.setOnClickListener(v -> {
            qIndex++;
            showQuestion();
        });
        questionBox.addView(btnNext);

        // The 100 ms post runs on the main thread after this method has returned, by which time
        // every view field above has been assigned.
        new Handler(Looper.getMainLooper()).postDelayed(() -> startNewGame(), 100);
    }

    private void initQuiz() {
        // The list is copied into an ArrayList because a list from Arrays.asList is backed by the
        // array, and shuffling it directly would reorder ALL_QUESTIONS itself.
        List<Question> list = new ArrayList<>(Arrays.asList(ALL_QUESTIONS));
        Collections.shuffle(list);
        // For example, a large bank yields its first fifteen shuffled entries, while a bank of ten
        // would yield all ten.
        questions = list.subList(0, Math.min(QUIZ_PER_GAME, list.size()));
        qIndex = 0;
        // showQuestion reads qIndex and score right away, so both must be reset before it is
        // called.
        score = 0;
        // The results page enlarged the verdict text; a new round gives back its own size.
        tvResult.setTextSize(15);
        // Restores the padding that showFinal enlarged to 20/24dp for the results page.
        tvResult.setPadding(dp(12), dp(10), dp(12), dp(10));
        // 结算页会替换按钮的点击事件，新一轮开始时恢复为"下一题"
        btnNext.setOnClickListener(v -> {
            qIndex++;
            showQuestion();
        });
        // Shows question one.
        showQuestion();
    }

    /**
     * Once qIndex has passed the last question, this diverts to showFinal. Otherwise it clears the
     * answered flag, fills in the texts, hides the result box and next button, and rebuilds one
     * button per option.
     */
    private void showQuestion() {
        if (qIndex >= questions.size()) {
            showFinal();
            return;
        }

        answered = false;
        Question q = questions.get(qIndex);
        // The index is shown one-based: with qIndex 0 in a fifteen-question round, this reads "第
        // 1/15 题".
        tvProgress.setText("第 " + (qIndex + 1) + "/" + questions.size() + " 题");
        tvQuestionText.setText((qIndex + 1) + ". " + q.question);
        tvCategory.setText(q.category);
        tvResult.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        updateScoreText("✅ " + score + "/" + questions.size());

        // Removes the previous question's buttons, which answerQuestion left disabled and
        // recoloured.
        optionsBox.removeAllViews();
        // Only four letters exist, so an options array longer than four would index past this
        // array.
        String[] labels = {"A", "B", "C", "D"};

        for (int i = 0; i < q.options.length; i++) {
            Button opt = new Button(this);
            opt.setText(labels[i] + ". " + q.options[i]);
            opt.setTextColor(Color.WHITE);
            opt.setTextSize(15);
            opt.setAllCaps(false);
            opt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            opt.setPadding(dp(16), dp(14), dp(16), dp(14));
            opt.setMinHeight(0);

            // Each button gets its own new drawable, so answerQuestion can recolour one button
            // without changing the others.
            GradientDrawable oBg = new GradientDrawable();
            oBg.setCornerRadius(dp(10));
            oBg.setColor(0xFF16213E);
            oBg.setStroke(dp(2), Color.parseColor("#2d3561"));
            opt.setBackgroundDrawable(oBg);

            LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            oParams.setMargins(0, dp(6), 0, 0);
            opt.setLayoutParams(oParams);

            // The loop variable is copied to an effectively final local so each lambda passes its
            // own option index.
            int finalI = i;
            opt.setOnClickListener(v -> answerQuestion(finalI));
            optionsBox.addView(opt);
        }
    }

    /**
     * Ignores taps after the first, marks the pick, recolours every option, updates the score and
     * result box, and shows the next button.
     */
    private void answerQuestion(int choice) {
        if (answered) return;
        answered = true;

        Question q = questions.get(qIndex);
        boolean correct = (choice == q.answer);

        // Child index i matches option index i because showQuestion adds one button per option, in
        // order, and nothing else into optionsBox.
        for (int i = 0; i < optionsBox.getChildCount(); i++) {
            Button opt = (Button) optionsBox.getChildAt(i);
            // Disabling every button stops further taps from arriving; the answered flag above
            // also covers any tap already queued.
            opt.setEnabled(false);
            GradientDrawable bg = (GradientDrawable) opt.getBackground();

            // The correct option is always green, a wrong pick is red and the rest are dimmed.
            // With answer 1 and choice 3, B turns green, D red, and A and C dim; with choice 1,
            // only B changes.
            if (i == q.answer) {
                bg.setColor(0xFF00B894);
                bg.setStroke(dp(2), Color.parseColor("#00b894"));
            } else if (i == choice && !correct) {
                bg.setColor(0xFFD63031);
                bg.setStroke(dp(2), Color.parseColor("#d63031"));
            } else {
                bg.setColor(0xFF0D1A2E);
                bg.setStroke(dp(2), Color.parseColor("#1a2a4a"));
            }
            opt.setBackgroundDrawable(bg);
        }

        if (correct) {
            // This is the only place score grows, and the answered guard limits it to once per
            // question.
            score++;
            updateScoreText("✅ " + score + "/" + questions.size());
            tvResult.setText("✅ 回答正确！");
            tvResult.setTextColor(Color.parseColor("#00b894"));
            // The same result drawable is recoloured on every answer, so each branch sets both
            // fill and stroke to overwrite the previous state.
            GradientDrawable bg = (GradientDrawable) tvResult.getBackground();
            bg.setColor(0x2200B894);
            bg.setStroke(dp(1), Color.parseColor("#00b894"));
        } else {
            String[] labels = {"A", "B", "C", "D"};
            tvResult.setText("❌ 回答错误，正确答案是 " + labels[q.answer] + "：" + q.options[q.answer]);
            tvResult.setTextColor(Color.parseColor("#d63031"));
            GradientDrawable bg = (GradientDrawable) tvResult.getBackground();
            bg.setColor(0x22D63031);
            bg.setStroke(dp(1), Color.parseColor("#d63031"));
        }
        tvResult.setVisibility(View.VISIBLE);
        // qIndex + 1 reaching the size marks the last question. With fifteen questions, qIndex 14
        // shows "查看成绩 🎉", and the next tap lands in showFinal.
        btnNext.setText(qIndex + 1 >= questions.size() ? "查看成绩 🎉" : "下一题 →");
        btnNext.setVisibility(View.VISIBLE);
    }

    private void showFinal() {
        int total = questions.size();
        // The division is done in float and then truncated: 11 of 15 gives 73.33, which becomes
        // 73.
        int pct = (int) ((float) score / total * 100);
        // Bands are 90 and above, 70 to 89, 50 to 69, and below 50. For example, 73 selects "👏
        // 知识渊博！" and 14 of 15 (93) selects the top rating.
        String rating = pct >= 90 ? "🏆 博学多才！" :
                        pct >= 70 ? "👏 知识渊博！" :
                        pct >= 50 ? "💪 继续学习！" : "📚 多看看世界~";

        tvQuestionText.setText("🎉 百科问答结束！");
        tvCategory.setText("");
        optionsBox.removeAllViews();
        tvResult.setVisibility(View.VISIBLE);
        // Enlarges the verdict text and padding for the results page; initQuiz sets both back when
        // the next round starts.
        tvResult.setTextSize(20);
        tvResult.setText("🎊 " + score + "/" + total + "\n正确率 " + pct + "%\n\n" + rating);
        tvResult.setTextColor(Color.parseColor("#3498db"));
        GradientDrawable bg = (GradientDrawable) tvResult.getBackground();
        bg.setColor(0x223498DB);
        bg.setStroke(dp(1), Color.parseColor("#3498db"));
        tvResult.setPadding(dp(20), dp(24), dp(20), dp(24));

        btnNext.setText("🔄 换一批题目");
        btnNext.setVisibility(View.VISIBLE);
        // Replaces the next-question listener so the following tap starts a fresh round; initQuiz
        // installs the next-question listener again.
        btnNext.setOnClickListener(v -> initQuiz());

        // The top score line changes to the final tally, which stays until initQuiz shows a new
        // first question.
        updateScoreText("✅ 最终 " + score + "/" + total);
    }
}
