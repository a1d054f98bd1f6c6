package com.rennovan.qqhk;

/**
 * Application-level resource class.
 * 这个文件集中了应用中由 XML 文件定义的资源的引用。
 * 当你在代码中需要引用一个布局、一个字符串或者一个控件时，你就会用到这里的常量。
 */
public final class R {
    private R() {
    }

    /** 这里面都是图形、图标文件的引用。例如输入框的背景、App 的 Logo 等。 */
    public static final class drawable {
        private drawable() {
        }

        public static int bg_circle_white = 2131165305;
        public static int bg_input = 2131165306;
        public static int bg_logo_circle = 2131165307;
        public static int bg_tab_earn_center = 2131165308;
        public static int card_bg = 2131165317;
        public static int ic_eye_close = 2131165328;
        public static int ic_eye_open = 2131165329;
        public static int qqhk_feed_card_bg = 2131165666;
        public static int qqhk_feed_cta_bg = 2131165667;
        public static int qqhk_feed_dislike_bg = 2131165668;
        public static int qqhk_logo = 2131165669;
    }

    /** 这里面都是界面组件（比如按钮、文本框、布局等）的唯一 ID。就跟每个人的身份证号一样。 */
    public static final class id {
        private id() {
        }

        public static int apps_layout = 2131230794;
        public static int articles_layout = 2131230796;
        public static int btn_agreement = 2131230812;
        public static int btn_auto_withdraw = 2131230813;
        public static int btn_back = 2131230814;
        public static int btn_bank_withdraw = 2131230815;
        public static int btn_bind_invite = 2131230816;
        public static int btn_change_avatar = 2131230817;
        public static int btn_confirm_bank_withdraw = 2131230818;
        public static int btn_confirm_withdraw = 2131230819;
        public static int btn_copy_apk = 2131230820;
        public static int btn_copy_code = 2131230821;
        public static int btn_copy_link = 2131230822;
        public static int btn_download_apk = 2131230823;
        public static int btn_earn = 2131230824;
        public static int btn_earn_coin = 2131230825;
        public static int btn_earnings = 2131230826;
        public static int btn_edit_profile = 2131230827;
        public static int btn_exchange = 2131230828;
        public static int btn_game_earn = 2131230829;
        public static int btn_game_hall = 2131230830;
        public static int btn_login = 2131230831;
        public static int btn_logout = 2131230832;
        public static int btn_member_back = 2131230833;
        public static int btn_next = 2131230834;
        public static int btn_open_browser = 2131230835;
        public static int btn_privacy = 2131230836;
        public static int btn_promoter = 2131230837;
        public static int btn_register = 2131230838;
        public static int btn_reload = 2131230839;
        public static int btn_reset = 2131230840;
        public static int btn_save = 2131230841;
        public static int btn_security = 2131230842;
        public static int btn_select_invoice = 2131230843;
        public static int btn_share = 2131230844;
        public static int btn_tab_income = 2131230845;
        public static int btn_tab_withdraw = 2131230846;
        public static int btn_wallet = 2131230847;
        public static int btn_watch_ad = 2131230848;
        public static int btn_withdraw = 2131230849;
        public static int card_match3 = 2131230852;
        public static int card_merge = 2131230853;
        public static int cb_agree_privacy = 2131230854;
        public static int dialog_title = 2131230897;
        public static int et_a1 = 2131230922;
        public static int et_a2 = 2131230923;
        public static int et_a3 = 2131230924;
        public static int et_account = 2131230925;
        public static int et_amount = 2131230926;
        public static int et_identity_card = 2131230927;
        public static int et_invite_code = 2131230928;
        public static int et_name = 2131230929;
        public static int et_new_password = 2131230930;
        public static int et_nickname = 2131230931;
        public static int et_password = 2131230932;
        public static int et_phone = 2131230933;
        public static int et_promoter_code = 2131230934;
        public static int et_q1 = 2131230935;
        public static int et_q2 = 2131230936;
        public static int et_q3 = 2131230937;
        public static int game_view = 2131230957;
        public static int gdt_banner_body = 2131230958;
        public static int gdt_banner_cta = 2131230959;
        public static int gdt_banner_desc = 2131230960;
        public static int gdt_banner_icon = 2131230961;
        public static int gdt_banner_main_image = 2131230962;
        public static int gdt_banner_native_container = 2131230963;
        public static int gdt_banner_title = 2131230964;
        public static int gdt_banner_video_box = 2131230965;
        public static int gdt_feed_body = 2131230966;
        public static int gdt_feed_cta = 2131230967;
        public static int gdt_feed_desc = 2131230968;
        public static int gdt_feed_group1 = 2131230969;
        public static int gdt_feed_group2 = 2131230970;
        public static int gdt_feed_group3 = 2131230971;
        public static int gdt_feed_group_row = 2131230972;
        public static int gdt_feed_icon = 2131230973;
        public static int gdt_feed_main_image = 2131230974;
        public static int gdt_feed_native_container = 2131230975;
        public static int gdt_feed_title = 2131230976;
        public static int gdt_feed_video_box = 2131230977;
        public static int home_container = 2131232112;
        public static int iv_toggle_password = 2131231004;
        public static int layout_id_info = 2131231709;
        public static int layout_invite_input = 2131231710;
        public static int layout_logged_in = 2131231711;
        public static int layout_not_logged_in = 2131231712;
        public static int layout_questions = 2131231713;
        public static int layout_tax_preview = 2131231714;
        public static int ll_commission_list = 2131231725;
        public static int ll_member_list = 2131231726;
        public static int member_detail_coins = 2131231752;
        public static int member_detail_income_list = 2131231753;
        public static int member_detail_join_date = 2131231754;
        public static int member_detail_loading = 2131231755;
        public static int member_detail_name = 2131231756;
        public static int member_detail_phone = 2131231757;
        public static int member_detail_role = 2131231758;
        public static int member_detail_today_income = 2131231759;
        public static int member_detail_total_earned = 2131231760;
        public static int member_detail_withdraw_list = 2131231761;
        public static int member_detail_withdrawn = 2131231762;
        public static int member_header = 2131231763;
        public static int qqhk_feed_compliance = 2131231850;
        public static int qqhk_feed_cta = 2131231851;
        public static int qqhk_feed_desc = 2131231852;
        public static int qqhk_feed_dislike = 2131231853;
        public static int qqhk_feed_group1 = 2131231854;
        public static int qqhk_feed_group2 = 2131231855;
        public static int qqhk_feed_group3 = 2131231856;
        public static int qqhk_feed_group_row = 2131231857;
        public static int qqhk_feed_icon = 2131231858;
        public static int qqhk_feed_main_image = 2131231859;
        public static int qqhk_feed_media = 2131231860;
        public static int qqhk_feed_root = 2131231861;
        public static int qqhk_feed_source = 2131231862;
        public static int qqhk_feed_title = 2131231863;
        public static int qqhk_feed_video_box = 2131231864;
        public static int rb_alipay = 2131231867;
        public static int records_container = 2131231868;
        public static int rg_pay_method = 2131231872;
        public static int rv_list = 2131231884;
        public static int rv_members = 2131231885;
        public static int scroll_article = 2131231896;
        public static int splash_ad_container = 2131231925;
        public static int tab_income = 2131231950;
        public static int tab_layout = 2131231951;
        public static int tab_withdraw = 2131231952;
        public static int team_stats = 2131231966;
        public static int tv_account_label = 2131232023;
        public static int tv_after_tax = 2131232024;
        public static int tv_agreement = 2131232025;
        public static int tv_amount = 2131232026;
        public static int tv_app_icon = 2131232027;
        public static int tv_app_name = 2131232028;
        public static int tv_apps_container = 2131232029;
        public static int tv_article_meta = 2131232030;
        public static int tv_article_summary = 2131232031;
        public static int tv_article_title = 2131232032;
        public static int tv_articles_container = 2131232033;
        public static int tv_avatar = 2131232034;
        public static int tv_balance = 2131232035;
        public static int tv_bank_amount = 2131232036;
        public static int tv_coins = 2131232037;
        public static int tv_commission = 2131232038;
        public static int tv_commission_summary = 2131232039;
        public static int tv_company = 2131232040;
        public static int tv_content = 2131232041;
        public static int tv_copyright = 2131232042;
        public static int tv_earn_count = 2131232043;
        public static int tv_empty = 2131232044;
        public static int tv_empty_commission = 2131232045;
        public static int tv_empty_members = 2131232046;
        public static int tv_error_msg = 2131232047;
        public static int tv_exchange_detail = 2131232048;
        public static int tv_file_name = 2131232049;
        public static int tv_forgot_password = 2131232050;
        public static int tv_hint = 2131232051;
        public static int tv_hint_phone = 2131232052;
        public static int tv_icp = 2131232053;
        public static int tv_id_warning = 2131232054;
        public static int tv_income_detail = 2131232055;
        public static int tv_invite_code = 2131232056;
        public static int tv_member_coins = 2131232057;
        public static int tv_member_name = 2131232058;
        public static int tv_member_title = 2131232059;
        public static int tv_meta = 2131232060;
        public static int tv_month_income = 2131232061;
        public static int tv_msg = 2131232062;
        public static int tv_my_invite_code = 2131232063;
        public static int tv_nickname = 2131232064;
        public static int tv_period_notice = 2131232065;
        public static int tv_pre_tax = 2131232066;
        public static int tv_privacy = 2131232067;
        public static int tv_promoter_label = 2131232068;
        public static int tv_q1 = 2131232069;
        public static int tv_q2 = 2131232070;
        public static int tv_q3 = 2131232071;
        public static int tv_referral_url = 2131232072;
        public static int tv_remark = 2131232073;
        public static int tv_role = 2131232074;
        public static int tv_score = 2131232075;
        public static int tv_stamina = 2131232076;
        public static int tv_tax_amount = 2131232077;
        public static int tv_tax_free_note = 2131232078;
        public static int tv_tax_preview = 2131232079;
        public static int tv_team_count = 2131232080;
        public static int tv_team_size = 2131232081;
        public static int tv_time = 2131232082;
        public static int tv_title = 2131232083;
        public static int tv_title2 = 2131232084;
        public static int tv_today_income = 2131232085;
        public static int tv_today_status = 2131232086;
        public static int tv_toggle_mode = 2131232087;
        public static int tv_total_earned = 2131232088;
        public static int tv_type = 2131232089;
        public static int tv_withdraw_detail = 2131232090;
        public static int tv_withdraw_history = 2131232091;
        public static int view_pager = 2131232100;
        public static int webview_community = 2131232109;
        public static int webview_container = 2131232110;
        public static int webview_game = 2131232111;
    }

    /** 这里面是所有界面布局文件的引用。一个 layout 文件就定义了一个屏幕、一个对话框或者一个列表项的样子。 */
    public static final class layout {
        private layout() {
        }

        public static int activity_article_detail = 2131427356;
        public static int activity_edit_profile = 2131427357;
        public static int activity_forgot_password = 2131427358;
        public static int activity_game = 2131427359;
        public static int activity_game_hall = 2131427360;
        public static int activity_game_match3 = 2131427361;
        public static int activity_game_merge = 2131427362;
        public static int activity_game_simple = 2131427363;
        public static int activity_login = 2131427364;
        public static int activity_main = 2131427365;
        public static int activity_member_detail = 2131427366;
        public static int activity_profile = 2131427367;
        public static int activity_security_setup = 2131427368;
        public static int activity_splash = 2131427369;
        public static int activity_team_detail = 2131427370;
        public static int activity_team_list = 2131427371;
        public static int activity_wallet = 2131427372;
        public static int activity_web_container = 2131427373;
        public static int activity_withdraw = 2131427374;
        public static int activity_withdraw_history = 2131427375;
        public static int dialog_bank_withdraw = 2131427392;
        public static int dialog_withdraw_form = 2131427393;
        public static int fragment_community = 2131427394;
        public static int fragment_earn = 2131427395;
        public static int fragment_home = 2131427396;
        public static int fragment_promoter = 2131427397;
        public static int item_app_grid = 2131427398;
        public static int item_article_card = 2131427399;
        public static int item_record = 2131427400;
        public static int qqhk_feed_ad_card = 2131427654;
        public static int qqhk_gdt_banner_ad_card = 2131427655;
        public static int qqhk_gdt_feed_ad_card = 2131427656;
    }

    /** 这里面是应用的桌面图标。 */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    /** 这里面是字符串的引用，比如应用名称。 */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int privacy_policy = 2131755037;
        public static int user_agreement = 2131755038;
    }

    /** 这里面是应用的界面样式主题定义。 */
    public static final class style {
        private style() {
        }

        public static int NoWindowAnim = 2131820870;
        public static int Theme_QQHK = 2131821190;
    }

    /** 这里面是各种 XML 配置文件的引用。 */
    public static final class xml {
        private xml() {
        }

        public static int app_update_file_paths = 2131951616;
        public static int file_paths = 2131951617;
        public static int gdt_file_path = 2131951618;
    }
}
