/*
 * Gives names to 1342 int values through public static final fields in one final class that has no
 * methods. Declaration order follows plain character-code order of the names, so names with an
 * upper-case initial come first. In that order the values run from 2131361792 up to 2131363133,
 * one higher per field. Most fields are given their value where declared. The rest are blank
 * finals that the static block at the end assigns once, during class initialization. After that no
 * value changes.
 */
package com.server.auditor.ssh.client;

/**
 * Every member is static, so an instance would carry no state. Because no constructor is declared,
 * Java supplies a public no-argument one. Of the 1342 fields, 1203 get their value inline and are
 * compile-time constants. The other 139 are assigned in the static block. Neighbouring values
 * differ by exactly one, so the sequence has no free number left for a name inserted between two
 * fields.
 */
public final class IdResources {

    /**
     * The lowest value in the class. Each later field is one higher, so a field's value is
     * 2131361792 plus its position counted from zero. For example, CTRL at position 1 is
     * 2131361793, and the last field, at position 1341, is 2131363133.
     */
    public static final int ALT = 2131361792;

    /**
     * Sorts ahead of CheckBoxExeA because ordering compares character codes, and upper-case 'T'
     * (84) comes before lower-case 'h' (104). A name's initial alone does not settle its place;
     * case counts at every character.
     */
    public static final int CTRL = 2131361793;

    /**
     * This trio and the Read trio that follows start with a capital C, so they take 2131361794 to
     * 2131361799 in the upper-case block. The matching Write trio, checkBoxWriteA/O/R, starts with
     * a lower-case c and sits at 2131362003 to 2131362005. The nine values therefore do not form
     * one contiguous run.
     */
    public static final int CheckBoxExeA = 2131361794;

    public static final int CheckBoxExeO = 2131361795;

    /**
     * The Exe trio ends here at 2131361796, and CheckBoxReadA follows at 2131361797 because 'E'
     * sorts before 'R'. Within each trio the suffixes A, O and R give base, base + 1 and base + 2.
     */
    public static final int CheckBoxExeR = 2131361796;

    public static final int CheckBoxReadA = 2131361797;

    public static final int CheckBoxReadO = 2131361798;

    public static final int CheckBoxReadR = 2131361799;

    /**
     * The all-capital names ALT, CTRL, FUNCTION, META, SHIFT and SYM are interleaved with other
     * upper-case names, so their values are not consecutive. They are 2131361792, 2131361793,
     * 2131361800, 2131361806, 2131361808 and 2131361809.
     */
    public static final int FUNCTION = 2131361800;

    public static final int ImageButtonFacebook = 2131361801;

    public static final int ImageViewQuickConnect = 2131361802;

    /**
     * LinLay (2131361803) precedes LinearLayout1 (2131361804), which precedes LinlayButtons
     * (2131361805). Upper-case 'L' (76) sorts below 'e' (101), and 'e' sorts below 'l' (108). This
     * shows the case-sensitive order at work.
     */
    public static final int LinLay = 2131361803;

    public static final int LinearLayout1 = 2131361804;

    public static final int LinlayButtons = 2131361805;

    public static final int META = 2131361806;

    public static final int PinView = 2131361807;

    public static final int SHIFT = 2131361808;

    /**
     * The last name with an upper-case initial. The 18 values from 2131361792 to 2131361809 belong
     * to those names, and all 1324 remaining fields start with a lower-case letter.
     */
    public static final int SYM = 2131361809;

    /**
     * Comes before every accessibility_ name because '_' (95) sorts below 'c' (99) at the second
     * character.
     */
    public static final int a_More = 2131361810;

    public static final int accessibility_action_clickable_span = 2131361811;

    /**
     * The suffixes 0 to 31 are ordered as text, not as numbers: _0, _1, _10 to _19, _2, _20 to
     * _29, _3, _30, _31, _4 to _9. A value therefore can't be found as the _0 value plus the
     * index. For example, _2 is 2131361824, while _0 + 2 gives 2131361814, which belongs to _10.
     */
    public static final int accessibility_custom_action_0 = 2131361812;

    public static final int accessibility_custom_action_1 = 2131361813;

    public static final int accessibility_custom_action_10 = 2131361814;

    public static final int accessibility_custom_action_11 = 2131361815;

    public static final int accessibility_custom_action_12 = 2131361816;

    public static final int accessibility_custom_action_13 = 2131361817;

    public static final int accessibility_custom_action_14 = 2131361818;

    public static final int accessibility_custom_action_15 = 2131361819;

    public static final int accessibility_custom_action_16 = 2131361820;

    public static final int accessibility_custom_action_17 = 2131361821;

    public static final int accessibility_custom_action_18 = 2131361822;

    public static final int accessibility_custom_action_19 = 2131361823;

    /**
     * Follows _19 (2131361823) because '2' is compared only after the whole _1 family has been
     * placed. The same break occurs at _3 (2131361835) after _29 and at _4 (2131361838) after _31.
     */
    public static final int accessibility_custom_action_2 = 2131361824;

    public static final int accessibility_custom_action_20 = 2131361825;

    public static final int accessibility_custom_action_21 = 2131361826;

    public static final int accessibility_custom_action_22 = 2131361827;

    public static final int accessibility_custom_action_23 = 2131361828;

    public static final int accessibility_custom_action_24 = 2131361829;

    public static final int accessibility_custom_action_25 = 2131361830;

    public static final int accessibility_custom_action_26 = 2131361831;

    public static final int accessibility_custom_action_27 = 2131361832;

    public static final int accessibility_custom_action_28 = 2131361833;

    public static final int accessibility_custom_action_29 = 2131361834;

    public static final int accessibility_custom_action_3 = 2131361835;

    public static final int accessibility_custom_action_30 = 2131361836;

    public static final int accessibility_custom_action_31 = 2131361837;

    public static final int accessibility_custom_action_4 = 2131361838;

    public static final int accessibility_custom_action_5 = 2131361839;

    public static final int accessibility_custom_action_6 = 2131361840;

    public static final int accessibility_custom_action_7 = 2131361841;

    public static final int accessibility_custom_action_8 = 2131361842;

    /**
     * Holds the highest value of the 32 numbered entries, 2131361843, even though 31 is the
     * largest suffix. The block spans 2131361812 to 2131361843, exactly 32 values with no gaps.
     */
    public static final int accessibility_custom_action_9 = 2131361843;

    public static final int account_touch_view = 2131361844;

    public static final int action0 = 2131361845;

    public static final int action_bar = 2131361846;

    public static final int action_bar_activity_content = 2131361847;

    public static final int action_bar_container = 2131361848;

    public static final int action_bar_root = 2131361849;

    public static final int action_bar_spinner = 2131361850;

    public static final int action_bar_subtitle = 2131361851;

    public static final int action_bar_title = 2131361852;

    /**
     * A blank final that the static block sets to 2131361853, between action_bar_title
     * (2131361852) and action_container (2131361854). It is not a constant expression, so it can't
     * be a switch case label. Other classes also read it at run time instead of copying the number
     * into their own compiled code.
     */
    public static final int action_button;

    public static final int action_container = 2131361854;

    public static final int action_context_bar = 2131361855;

    public static final int action_divider = 2131361856;

    public static final int action_image = 2131361857;

    public static final int action_menu_divider = 2131361858;

    public static final int action_menu_presenter = 2131361859;

    public static final int action_mode_bar = 2131361860;

    public static final int action_mode_bar_stub = 2131361861;

    public static final int action_mode_close_button = 2131361862;

    public static final int action_text = 2131361863;

    public static final int actions = 2131361864;

    public static final int activity_chooser_view_content = 2131361865;

    public static final int add = 2131361866;

    /**
     * A blank final set to 2131361867 in the static block. Java requires exactly one assignment
     * there, so removing that statement or adding a second one fails to compile.
     */
    public static final int add_data_to_team_account;

    public static final int add_line_button = 2131361868;

    public static final int add_new_env_variable = 2131361869;

    public static final int add_new_key = 2131361870;

    public static final int add_to_host = 2131361871;

    public static final int additionalProgressBar = 2131361872;

    /**
     * A blank final (2131361873). Reading it from another class starts this class's
     * initialization, so the static block runs first. Reading an inline-valued neighbour such as
     * additional_keyboard_container does not, because that number is copied into the caller at
     * compile time.
     */
    public static final int additional_clickable_info;

    public static final int additional_keyboard_container = 2131361874;

    public static final int additional_panel_frame = 2131361875;

    public static final int adjust_height = 2131361876;

    public static final int adjust_width = 2131361877;

    public static final int advanced_text_view = 2131361878;

    public static final int agent_forwarding_editor_layout = 2131361879;

    public static final int alertTitle = 2131361880;

    public static final int alias = 2131361881;

    public static final int aliasLinearLayout = 2131361882;

    public static final int alias_edit_text = 2131361883;

    public static final int alias_layout = 2131361884;

    /**
     * A blank final (2131361885), placed after alias_layout because 'l' sorts before 'v' at the
     * seventh character.
     */
    public static final int alias_value;

    public static final int all = 2131361886;

    public static final int alp_42447968_button_cancel = 2131361887;

    public static final int alp_42447968_button_confirm = 2131361888;

    public static final int alp_42447968_textview_info = 2131361889;

    public static final int alp_42447968_view_group_progress_bar = 2131361890;

    public static final int alp_42447968_view_lock_pattern = 2131361891;

    public static final int alp_42447968_viewgroup_footer = 2131361892;

    /**
     * Three blank finals, 2131361893 to 2131361895. The bare name comes first because a name that
     * is a prefix of another sorts ahead of it. Layout then precedes View because 'L' (76) is
     * below 'V' (86).
     */
    public static final int alreadyHaveAnAccount;

    public static final int alreadyHaveAnAccountLayout;

    public static final int alreadyHaveAnAccountView;

    public static final int always = 2131361896;

    public static final int app_bar_layout = 2131361897;

    public static final int async = 2131361898;

    public static final int attach_identity_button = 2131361899;

    public static final int attach_key_button = 2131361900;

    public static final int attention_title = 2131361901;

    public static final int authPromptEditText = 2131361902;

    public static final int authPromptEditTextLayout = 2131361903;

    public static final int auto = 2131361904;

    /**
     * A blank final (2131361905). Changing its number in the static block affects only code that
     * reads it at run time, whereas a change to an inline value reaches other classes only when
     * they are recompiled.
     */
    public static final int back_button;

    public static final int background = 2131361906;

    public static final int background_image = 2131361907;

    public static final int backspace_type_editor_layout = 2131361908;

    public static final int backspace_type_label = 2131361909;

    public static final int backspace_type_layout = 2131361910;

    public static final int backspace_type_value = 2131361911;

    public static final int barrier = 2131361912;

    public static final int base_scroll_view = 2131361913;

    /**
     * The button (2131361914) and group (2131361915) are both blank finals. basic_plan_title keeps
     * an inline value, 2131361916, right after them.
     */
    public static final int basic_plan_button;

    public static final int basic_plan_group;

    public static final int basic_plan_title = 2131361916;

    public static final int beginning = 2131361917;

    /**
     * The monthly footer (2131361918) precedes the monthly header (2131361919) because 'f' sorts
     * before 'h'. The yearly pair follows at 2131361920 and 2131361921 because 'm' sorts before
     * 'y'. Both footers are blank finals, and both headers are inline.
     */
    public static final int bill_monthly_footer;

    public static final int bill_monthly_header = 2131361919;

    public static final int bill_yearly_footer;

    public static final int bill_yearly_header = 2131361921;

    public static final int blackout_layout = 2131361922;

    public static final int blocking = 2131361923;

    public static final int bottom = 2131361924;

    public static final int bottom_background = 2131361925;

    public static final int bottom_center_image = 2131361926;

    public static final int bottom_center_image_icon = 2131361927;

    public static final int bottom_create_acc_layout = 2131361928;

    public static final int bottom_group = 2131361929;

    public static final int bottom_guidline = 2131361930;

    public static final int bottom_layout = 2131361931;

    public static final int bottom_link = 2131361932;

    public static final int bottom_panel = 2131361933;

    public static final int bottom_panel_barrier = 2131361934;

    public static final int bottom_part_of_item = 2131361935;

    /**
     * Three consecutive blank finals, 2131361936 to 2131361938. 'se' sorts before 'sh', and
     * bottom_sheet_container precedes bottom_sheet_container_shadow as its prefix.
     */
    public static final int bottom_semitransparent_gradient;

    public static final int bottom_sheet_container;

    public static final int bottom_sheet_container_shadow;

    public static final int bottom_snippet_container = 2131361939;

    public static final int bottom_subscribe_layout = 2131361940;

    public static final int bottom_switcher_panel = 2131361941;

    public static final int bottom_width_view = 2131361942;

    public static final int bound_address_layout = 2131361943;

    public static final int brandingMoreDetailsBtn = 2131361944;

    public static final int btnCancel = 2131361945;

    public static final int btnOkay = 2131361946;

    public static final int btnRetry = 2131361947;

    public static final int btnSkip = 2131361948;

    public static final int btnSkipAll = 2131361949;

    public static final int buttonActionMenuHeader = 2131361950;

    public static final int buttonBackSpace = 2131361951;

    public static final int buttonChangePassword = 2131361952;

    public static final int buttonChangeUsername = 2131361953;

    public static final int buttonConnect = 2131361954;

    public static final int buttonDefaultCharset = 2131361955;

    public static final int buttonDefaultColor = 2131361956;

    public static final int buttonDefaultFont = 2131361957;

    public static final int buttonDiscard = 2131361958;

    /**
     * A blank final (2131361959) that fills the single slot between buttonDiscard (2131361958) and
     * buttonLogout (2131361960).
     */
    public static final int buttonForgotPassword;

    public static final int buttonLogout = 2131361960;

    /**
     * The ten digit suffixes are each one character long, so text order equals numeric order.
     * buttonNumPin0 + d gives the value of the field with suffix d: for example, 2131361961 + 7 =
     * 2131361968, the value of buttonNumPin7. The rule holds only while no suffix has two digits.
     */
    public static final int buttonNumPin0 = 2131361961;

    public static final int buttonNumPin1 = 2131361962;

    public static final int buttonNumPin2 = 2131361963;

    public static final int buttonNumPin3 = 2131361964;

    public static final int buttonNumPin4 = 2131361965;

    public static final int buttonNumPin5 = 2131361966;

    public static final int buttonNumPin6 = 2131361967;

    public static final int buttonNumPin7 = 2131361968;

    public static final int buttonNumPin8 = 2131361969;

    public static final int buttonNumPin9 = 2131361970;

    /**
     * Follows buttonNumPin9 (2131361970) because 'O' (79) is one above 'N' (78), so the digit run
     * ends just before this value, 2131361971.
     */
    public static final int buttonOk = 2131361971;

    public static final int buttonPanel = 2131361972;

    public static final int buttonUpload = 2131361973;

    public static final int button_close = 2131361974;

    public static final int button_custom_editor = 2131361975;

    public static final int button_more = 2131361976;

    public static final int button_vi = 2131361977;

    public static final int buttons_layout = 2131361978;

    public static final int buttons_switcher = 2131361979;

    public static final int buy_subscription_layout = 2131361980;

    public static final int cancel = 2131361981;

    public static final int cancel_action = 2131361982;

    /**
     * A blank final (2131361983) between cancel_action (2131361982) and cancel_snippet_execution
     * (2131361984). 'a' < 'b' < 's' at the eighth character places the three.
     */
    public static final int cancel_button;

    public static final int cancel_snippet_execution = 2131361984;

    public static final int card_black = 2131361985;

    public static final int card_ruby = 2131361986;

    public static final int center = 2131361987;

    public static final int centerCrop = 2131361988;

    public static final int centerInside = 2131361989;

    public static final int center_horizontal = 2131361990;

    public static final int center_image = 2131361991;

    public static final int center_vertical = 2131361992;

    public static final int chains = 2131361993;

    /**
     * A blank final (2131361994). It precedes change_storage_class (2131361995) because 'p' sorts
     * before 's'.
     */
    public static final int change_password_button;

    public static final int change_storage_class = 2131361995;

    public static final int change_view = 2131361996;

    public static final int charset_field_label = 2131361997;

    public static final int charset_settings_button = 2131361998;

    public static final int checkBoxForEnabled = 2131361999;

    public static final int checkBoxForSound = 2131362000;

    public static final int checkBoxForVibration = 2131362001;

    /**
     * A blank final (2131362002) between checkBoxForVibration (2131362001) and checkBoxWriteA
     * (2131362003). 'S' (83) sorts below 'W' (87), so it lands ahead of the Write trio.
     */
    public static final int checkBoxSyncSshKeyPassword;

    /**
     * The lower-case Write trio, 2131362003 to 2131362005, precedes checkBox_hide_files
     * (2131362006) because 'W' (87) is below '_' (95).
     */
    public static final int checkBoxWriteA = 2131362003;

    public static final int checkBoxWriteO = 2131362004;

    public static final int checkBoxWriteR = 2131362005;

    public static final int checkBox_hide_files = 2131362006;

    public static final int checkBox_hide_info = 2131362007;

    public static final int checkLayoutFlipAnimation = 2131362008;

    /**
     * Blank finals 2131362009 and 2131362010, since 'b' sorts before 'p' after check_. Both
     * precede checkbox (2131362011) because '_' (95) is below 'b' (98).
     */
    public static final int check_box_save_passphrase;

    public static final int check_password_hibp_events;

    public static final int checkbox = 2131362011;

    public static final int checkbox_layout = 2131362012;

    public static final int checkbox_use_agent_forwarding = 2131362013;

    public static final int checkbox_use_mosh = 2131362014;

    public static final int checked = 2131362015;

    public static final int checkerImage = 2131362016;

    public static final int checker_icon = 2131362017;

    public static final int child = 2131362018;

    public static final int choose_color_scheme_spinner = 2131362019;

    public static final int choose_completion = 2131362020;

    public static final int choose_font_size = 2131362021;

    public static final int choose_proxy_type = 2131362022;

    public static final int choose_typeface_spinner = 2131362023;

    public static final int chronometer = 2131362024;

    public static final int clearAllButton = 2131362025;

    public static final int clear_all_connections = 2131362026;

    public static final int clear_defaults_button_layout = 2131362027;

    public static final int clear_defaults_image_button = 2131362028;

    public static final int clear_selections = 2131362029;

    public static final int clickable_layout = 2131362030;

    public static final int clip_horizontal = 2131362031;

    public static final int clip_vertical = 2131362032;

    public static final int close = 2131362033;

    public static final int close_after_run_default = 2131362034;

    /**
     * A blank final (2131362035). It precedes close_all_connections (2131362036) because 'b' sorts
     * before 'c' after close_all_.
     */
    public static final int close_all_button;

    public static final int close_all_connections = 2131362036;

    public static final int close_all_sftp = 2131362037;

    /**
     * A blank final (2131362038). It comes after close_all_sftp (2131362037) because 'a' sorts
     * below 'b' right after close_.
     */
    public static final int close_button;

    public static final int close_connection = 2131362039;

    public static final int close_host = 2131362040;

    public static final int close_icon = 2131362041;

    public static final int close_promo_btn = 2131362042;

    public static final int close_x_view = 2131362043;

    public static final int collapseActionView = 2131362044;

    public static final int color_scheme_title = 2131362045;

    public static final int colored_background = 2131362046;

    public static final int command_checkbox = 2131362047;

    public static final int command_title = 2131362048;

    public static final int commands_pager = 2131362049;

    public static final int completion_table = 2131362050;

    public static final int completion_window_root = 2131362051;

    public static final int connect = 2131362052;

    public static final int connect_logs = 2131362053;

    public static final int connectionToTextView = 2131362054;

    /**
     * The layout (2131362055) and value (2131362056) pair are both blank finals and adjacent,
     * because 'l' sorts before 'v'. The same layout-then-value pairing repeats across many blank
     * finals below.
     */
    public static final int connection_time_layout;

    public static final int connection_time_value;

    public static final int connection_type_layout = 2131362057;

    public static final int container = 2131362058;

    public static final int container_bottom_panel = 2131362059;

    public static final int container_dialog_host_picker = 2131362060;

    public static final int container_log = 2131362061;

    public static final int content = 2131362062;

    public static final int contentPanel = 2131362063;

    public static final int content_frame = 2131362064;

    public static final int coordinator = 2131362065;

    public static final int copy = 2131362066;

    public static final int copy_menu = 2131362067;

    public static final int copy_path = 2131362068;

    public static final int count_unsynced_data_info = 2131362069;

    public static final int create_account_button = 2131362070;

    public static final int create_account_hint = 2131362071;

    public static final int create_account_item = 2131362072;

    public static final int create_account_reasoning = 2131362073;

    public static final int create_snippet = 2131362074;

    public static final int create_team_item = 2131362075;

    public static final int crypt_title = 2131362076;

    /**
     * A blank final (2131362077) that fills the slot before currentCharsetTV (2131362078). '_'
     * (95) sorts above 'c' (99)? No: '_' is below 'c', but 'currency' and 'current' already differ
     * at 'c' versus 't', so currency_sign comes first.
     */
    public static final int currency_sign;

    public static final int currentCharsetTV = 2131362078;

    public static final int current_keys_group = 2131362079;

    public static final int custom = 2131362080;

    public static final int customPanel = 2131362081;

    public static final int dark = 2131362082;

    public static final int dark_create_account_layout = 2131362083;

    public static final int dark_subscribe_layout = 2131362084;

    public static final int data_sync_description = 2131362085;

    public static final int data_sync_title = 2131362086;

    public static final int decor_content_parent = 2131362087;

    public static final int defaultCharsetTV = 2131362088;

    public static final int default_activity_button = 2131362089;

    public static final int default_hosts_picker = 2131362090;

    public static final int default_hosts_picker_layout = 2131362091;

    public static final int delete = 2131362092;

    /**
     * A blank final (2131362093), placed ahead of delete_group (2131362094) because 'd' sorts
     * before 'g'.
     */
    public static final int delete_data_from_device;

    public static final int delete_group = 2131362094;

    public static final int delete_key = 2131362095;

    public static final int description = 2131362096;

    public static final int design_bottom_sheet = 2131362097;

    public static final int design_menu_item_action_area = 2131362098;

    public static final int design_menu_item_action_area_stub = 2131362099;

    public static final int design_menu_item_text = 2131362100;

    public static final int design_navigation_view = 2131362101;

    public static final int detachHost = 2131362102;

    public static final int detach_group_button = 2131362103;

    public static final int detach_identity_button = 2131362104;

    public static final int detach_key_button = 2131362105;

    public static final int dialog_button = 2131362106;

    public static final int dialog_title = 2131362107;

    public static final int dimensions = 2131362108;

    public static final int direct = 2131362109;

    public static final int disableHome = 2131362110;

    /**
     * A blank final (2131362111). Its neighbours disableHome (2131362110) and divider (2131362112)
     * keep inline values.
     */
    public static final int dismiss_team_login;

    public static final int divider = 2131362112;

    public static final int divider_layout = 2131362113;

    public static final int divider_view = 2131362114;

    public static final int done_snippet_execution = 2131362115;

    public static final int dont_ask_button = 2131362116;

    /**
     * Four single-digit suffixes in order, 2131362117 to 2131362120. dotUnderline1 + (n − 1) gives
     * the field for n from 1 to 4; for example, 2131362117 + 3 = 2131362120 for dotUnderline4.
     */
    public static final int dotUnderline1 = 2131362117;

    public static final int dotUnderline2 = 2131362118;

    public static final int dotUnderline3 = 2131362119;

    public static final int dotUnderline4 = 2131362120;

    public static final int down = 2131362121;

    public static final int drag_anchor_view = 2131362122;

    public static final int drawer_layout = 2131362123;

    /**
     * The three sizes sort as text, but all have four digits, so text order matches numeric order.
     * 1024 maps to 2131362124, 2048 to 2131362125, and 4096 to 2131362126. dsa_key_type follows at
     * 2131362127 because 's' sorts before 't'.
     */
    public static final int dsa_key_size_1024 = 2131362124;

    public static final int dsa_key_size_2048 = 2131362125;

    public static final int dsa_key_size_4096 = 2131362126;

    public static final int dsa_key_type = 2131362127;

    public static final int duplicate = 2131362128;

    public static final int dynamic_keys_layout = 2131362129;

    public static final int dynamic_rule_type = 2131362130;

    /**
     * 256, 384 and 521 all have three digits, so they take 2131362131, 2131362132 and 2131362133
     * in size order. ecdsa_key_type comes next at 2131362134, and ed25519_key_type follows at
     * 2131362135 because 'c' sorts before 'd'.
     */
    public static final int ecdsa_key_size_256 = 2131362131;

    public static final int ecdsa_key_size_384 = 2131362132;

    public static final int ecdsa_key_size_521 = 2131362133;

    public static final int ecdsa_key_type = 2131362134;

    public static final int ed25519_key_type = 2131362135;

    /**
     * Blank finals 2131362136 and 2131362137. They follow ed25519_key_type because '2' (50) sorts
     * below '_' (95) after the shared 'ed'.
     */
    public static final int ed_keygen_rounds_layout;

    public static final int ed_keygen_rounds_text;

    public static final int edit = 2131362138;

    /**
     * A blank final (2131362139), the first of the editFor names. editForSecretKey further on is
     * the only other blank final among them.
     */
    public static final int editForAccessKey;

    public static final int editForAccessToken = 2131362140;

    public static final int editForBoundAddress = 2131362141;

    public static final int editForHost = 2131362142;

    public static final int editForHostOfProxy = 2131362143;

    public static final int editForKnownHostKey = 2131362144;

    public static final int editForLPort = 2131362145;

    public static final int editForLabel = 2131362146;

    public static final int editForPassPhrase = 2131362147;

    public static final int editForPassword = 2131362148;

    public static final int editForPortOfProxy = 2131362149;

    public static final int editForPrivateKey = 2131362150;

    public static final int editForPublicKey = 2131362151;

    public static final int editForRPort = 2131362152;

    /**
     * A blank final (2131362153) between editForRPort (2131362152) and editForSnippetScript
     * (2131362154). 'Se' sorts before 'Sn'.
     */
    public static final int editForSecretKey;

    public static final int editForSnippetScript = 2131362154;

    public static final int editForTitleOfKnownHost = 2131362155;

    public static final int editForTitleOfPublicKey = 2131362156;

    public static final int editForTitleOfSnippet = 2131362157;

    public static final int editSnippetTitleLayout = 2131362158;

    public static final int editTextApplication = 2131362159;

    public static final int editTextCombination = 2131362160;

    public static final int editTextDialog = 2131362161;

    /**
     * Blank finals 2131362162 and 2131362163, since 'L' sorts before 'P'. editTextPreference keeps
     * an inline value at 2131362164.
     */
    public static final int editTextLogin;

    public static final int editTextPassword;

    public static final int editTextPreference = 2131362164;

    public static final int editTextPressedKeys = 2131362165;

    public static final int editTextTagsFilter = 2131362166;

    /**
     * Follows editTextTagsFilter because '_' (95) sorts above every capital letter. Then s1, s2
     * and script take 2131362167 to 2131362169, since '1' and '2' sort below 'c'.
     */
    public static final int editText_ssh_exp_s1 = 2131362167;

    public static final int editText_ssh_exp_s2 = 2131362168;

    public static final int editText_ssh_exp_script = 2131362169;

    public static final int edit_in_terminal = 2131362170;

    public static final int edit_layout = 2131362171;

    public static final int edit_query = 2131362172;

    public static final int edit_text_custom_editor = 2131362173;

    public static final int edit_with_1st_editor = 2131362174;

    public static final int edit_with_2nd_editor = 2131362175;

    public static final int editors_radio_group = 2131362176;

    public static final int edittext_prompt = 2131362177;

    public static final int emailEditTextDialog = 2131362178;

    public static final int email_field = 2131362179;

    public static final int email_text_input_layout = 2131362180;

    public static final int empty = 2131362181;

    /**
     * A blank final (2131362182) that precedes emptyView (2131362183) because 'T' (84) sorts below
     * 'V' (86). Both precede empty_hint (2131362184), since capitals sort below '_'.
     */
    public static final int emptyTerminalView;

    public static final int emptyView = 2131362183;

    public static final int empty_hint = 2131362184;

    public static final int empty_layout = 2131362185;

    public static final int empty_preview = 2131362186;

    public static final int empty_text = 2131362187;

    public static final int empty_title = 2131362188;

    public static final int empty_view_container = 2131362189;

    public static final int enable_sync_button = 2131362190;

    public static final int end = 2131362191;

    public static final int end_padder = 2131362192;

    public static final int enterAlways = 2131362193;

    public static final int enterAlwaysCollapsed = 2131362194;

    public static final int enter_pass_title = 2131362195;

    public static final int environment_variables_label = 2131362196;

    /**
     * Blank finals 2131362197 and 2131362198, directly after environment_variables_label
     * (2131362196). 'la' sorts before 'lay', and 'lay' sorts before 'v'.
     */
    public static final int environment_variables_layout;

    public static final int environment_variables_value;

    /**
     * The layout (2131362199) and value (2131362200) are blank finals. execution_switcher
     * (2131362201) follows inline, since 'r' sorts before 'x' after the initial 'e'.
     */
    public static final int error_message_layout;

    public static final int error_message_value;

    public static final int execution_switcher = 2131362201;

    public static final int exitUntilCollapsed = 2131362202;

    public static final int exit_status = 2131362203;

    public static final int expand_activities_button = 2131362204;

    public static final int expandable_layout = 2131362205;

    public static final int expandable_ssh = 2131362206;

    public static final int expandable_telnet = 2131362207;

    public static final int expanded_menu = 2131362208;

    public static final int export = 2131362209;

    public static final int export_to_file = 2131362210;

    public static final int export_to_host = 2131362211;

    public static final int export_via_email = 2131362212;

    public static final int expression_new_key = 2131362213;

    public static final int fab_label = 2131362214;

    public static final int facebook_btn = 2131362215;

    public static final int features_grid = 2131362216;

    public static final int features_line1 = 2131362217;

    public static final int features_line2 = 2131362218;

    public static final int features_line3 = 2131362219;

    public static final int features_line4 = 2131362220;

    public static final int features_note = 2131362221;

    public static final int features_recycler_view = 2131362222;

    public static final int feedback_nav_item = 2131362223;

    public static final int file_name = 2131362224;

    public static final int fill = 2131362225;

    public static final int fill_horizontal = 2131362226;

    public static final int fill_vertical = 2131362227;

    public static final int filled = 2131362228;

    public static final int finalHost = 2131362229;

    public static final int finalHostTextView = 2131362230;

    public static final int fingerprint_container = 2131362231;

    public static final int fingerprint_description = 2131362232;

    public static final int fingerprint_error = 2131362233;

    public static final int fingerprint_icon = 2131362234;

    public static final int fingerprint_label = 2131362235;

    public static final int fingerprint_status = 2131362236;

    public static final int fingerprint_subtitle = 2131362237;

    /**
     * A blank final (2131362238), the last of the fingerprint_ names. It follows
     * fingerprint_subtitle because 's' sorts before 't'.
     */
    public static final int fingerprint_text_view;

    public static final int finish_button = 2131362239;

    public static final int first_divider = 2131362240;

    public static final int first_filesystem_fragment = 2131362241;

    public static final int first_group = 2131362242;

    public static final int fitBottomStart = 2131362243;

    public static final int fitCenter = 2131362244;

    public static final int fitEnd = 2131362245;

    public static final int fitStart = 2131362246;

    public static final int fitXY = 2131362247;

    public static final int fixed = 2131362248;

    public static final int flip_animation_identity_layout = 2131362249;

    public static final int flip_animation_key_layout = 2131362250;

    public static final int flipper = 2131362251;

    public static final int floating_action_button = 2131362252;

    public static final int floating_action_menu = 2131362253;

    public static final int flow_layouts = 2131362254;

    public static final int flow_scroll = 2131362255;

    public static final int focusCrop = 2131362256;

    public static final int folder_icon = 2131362257;

    public static final int folder_layout = 2131362258;

    public static final int folder_name = 2131362259;

    public static final int font_editor_item_layout = 2131362260;

    public static final int font_settings_button = 2131362261;

    public static final int font_size_label = 2131362262;

    public static final int font_size_layout = 2131362263;

    public static final int font_size_seek_bar = 2131362264;

    /**
     * The three numbered footers take 2131362265 to 2131362267, then footer_layout (2131362268)
     * and the blank final footer_text (2131362269). Digits sort below '_', so numbered forms come
     * first.
     */
    public static final int footer1_text = 2131362265;

    public static final int footer2_text = 2131362266;

    public static final int footer3_text = 2131362267;

    public static final int footer_layout = 2131362268;

    public static final int footer_text;

    public static final int forever = 2131362270;

    public static final int forget_aws_credentials = 2131362271;

    public static final int fragment1 = 2131362272;

    public static final int full_content_frame = 2131362273;

    public static final int full_features_layout = 2131362274;

    public static final int general_layout = 2131362275;

    public static final int generate = 2131362276;

    public static final int generate_key_floating_mini_button = 2131362277;

    /**
     * A blank final (2131362278) that follows generate_key_floating_mini_button (2131362277)
     * because 'k' sorts before 'p'.
     */
    public static final int generate_passphrase;

    public static final int gesture_key = 2131362279;

    public static final int ghost_view = 2131362280;

    public static final int gird_path_layout_parent = 2131362281;

    public static final int gone = 2131362282;

    public static final int google = 2131362283;

    public static final int google_sign_in_button;

    /**
     * A blank final (2131362285), ahead of gridStatusImageView (2131362286) because 'P' sorts
     * before 'S'.
     */
    public static final int gridProgressView;

    public static final int gridStatusImageView = 2131362286;

    public static final int gridStatusView = 2131362287;

    public static final int gridView = 2131362288;

    public static final int grid_empty_hint = 2131362289;

    public static final int grid_empty_image = 2131362290;

    public static final int grid_empty_title = 2131362291;

    public static final int grid_empty_view = 2131362292;

    /**
     * A blank final (2131362293). It precedes grid_view_layout (2131362294) because 'k' sorts
     * before 'l'.
     */
    public static final int grid_view_keys;

    public static final int grid_view_layout = 2131362294;

    public static final int group_chooser_image_button = 2131362295;

    public static final int group_divider = 2131362296;

    public static final int group_hint_text_view = 2131362297;

    public static final int group_text_view = 2131362298;

    public static final int group_underline = 2131362299;

    public static final int groups = 2131362300;

    /**
     * guideline1 and guideline2 take 2131362301 and 2131362302. guideline40 and guideline50 follow
     * at 2131362303 and 2131362304, since '2' < '4' < '5' by character code.
     */
    public static final int guideline1 = 2131362301;

    public static final int guideline2 = 2131362302;

    public static final int guideline40 = 2131362303;

    public static final int guideline50 = 2131362304;

    /**
     * Three consecutive blank finals, 2131362305 to 2131362307. 'b' < 't', and header_text
     * precedes header_title because 'e' sorts before 'i'.
     */
    public static final int header_background_view;

    public static final int header_text;

    public static final int header_title;

    public static final int help_new_pf = 2131362308;

    public static final int help_not_enough_button = 2131362309;

    public static final int help_other_button = 2131362310;

    public static final int help_subscribe_later_button = 2131362311;

    public static final int help_to_expansive_button = 2131362312;

    public static final int helpful_question_title = 2131362313;

    /**
     * Blank finals 2131362314 and 2131362315. 'c' sorts before 'i' after the shared prefix.
     */
    public static final int hibp_checking_progress;

    public static final int hibp_info;

    public static final int hiddenAdditionalProgressBarFrame = 2131362316;

    public static final int highlight = 2131362317;

    /**
     * Ordered as text: hint1 (2131362318), then hint10 to hint13 (2131362319 to 2131362322), then
     * hint2 (2131362323) through hint9 (2131362330). So hint2 is hint1 + 5, not hint1 + 1.
     */
    public static final int hint1 = 2131362318;

    public static final int hint10 = 2131362319;

    public static final int hint11 = 2131362320;

    public static final int hint12 = 2131362321;

    public static final int hint13 = 2131362322;

    public static final int hint2 = 2131362323;

    public static final int hint3 = 2131362324;

    public static final int hint4 = 2131362325;

    public static final int hint5 = 2131362326;

    public static final int hint6 = 2131362327;

    public static final int hint7 = 2131362328;

    public static final int hint8 = 2131362329;

    public static final int hint9 = 2131362330;

    public static final int histories_nav_item = 2131362331;

    public static final int home = 2131362332;

    public static final int homeAsUp = 2131362333;

    public static final int hostImageView = 2131362334;

    public static final int hostTextView = 2131362335;

    /**
     * Blank finals 2131362336 and 2131362337, between hostTextView (2131362335) and
     * host_chaining_icon_layout (2131362338). Upper-case 'T' sorts below '_'.
     */
    public static final int host_address_layout;

    public static final int host_address_value;

    public static final int host_chaining_icon_layout = 2131362338;

    public static final int host_edit_text = 2131362339;

    public static final int host_group_path_horizontal_ScrollView = 2131362340;

    public static final int host_icon = 2131362341;

    public static final int host_picker_container = 2131362342;

    public static final int host_picker_root = 2131362343;

    public static final int hostname_editor_layout = 2131362344;

    public static final int hostname_input_layout = 2131362345;

    public static final int hostname_layout = 2131362346;

    public static final int hostname_text_view = 2131362347;

    public static final int hostsLayout = 2131362348;

    public static final int hostsRecyclerView = 2131362349;

    public static final int hosts_nav_item = 2131362350;

    /**
     * Same text order as the hint names. _1 is 2131362351, _10 to _13 take 2131362352 to
     * 2131362355, and _2 to _9 follow from 2131362356 to 2131362363.
     */
    public static final int hotkey_meta_1 = 2131362351;

    public static final int hotkey_meta_10 = 2131362352;

    public static final int hotkey_meta_11 = 2131362353;

    public static final int hotkey_meta_12 = 2131362354;

    public static final int hotkey_meta_13 = 2131362355;

    public static final int hotkey_meta_2 = 2131362356;

    public static final int hotkey_meta_3 = 2131362357;

    public static final int hotkey_meta_4 = 2131362358;

    public static final int hotkey_meta_5 = 2131362359;

    public static final int hotkey_meta_6 = 2131362360;

    public static final int hotkey_meta_7 = 2131362361;

    public static final int hotkey_meta_8 = 2131362362;

    public static final int hotkey_meta_9 = 2131362363;

    /**
     * A blank final (2131362364), the first field after the hotkey_meta run. It precedes icon
     * (2131362365) because '_' sorts below 'c'.
     */
    public static final int i_am_responsible_button;

    public static final int icon = 2131362365;

    public static final int icon_crypt = 2131362366;

    public static final int icon_frame = 2131362367;

    public static final int icon_group = 2131362368;

    public static final int icon_image = 2131362369;

    public static final int icon_only = 2131362370;

    public static final int icon_os = 2131362371;

    public static final int icon_sync = 2131362372;

    public static final int identity_divider = 2131362373;

    public static final int identity_editor_layout = 2131362374;

    public static final int identity_label = 2131362375;

    public static final int identity_list_view = 2131362376;

    public static final int identity_text_view = 2131362377;

    public static final int ifRoom = 2131362378;

    public static final int image = 2131362379;

    public static final int imageButtonAdd = 2131362380;

    public static final int imageButtonClear = 2131362381;

    /**
     * Four single-digit suffixes in order, 2131362382 to 2131362385. They precede imageView
     * because 'D' sorts below 'V'.
     */
    public static final int imageDot1 = 2131362382;

    public static final int imageDot2 = 2131362383;

    public static final int imageDot3 = 2131362384;

    public static final int imageDot4 = 2131362385;

    /**
     * A blank final (2131362386). It precedes imageView1 (2131362387) as a prefix, and imageView1
     * precedes imageViewFullScreen (2131362388) because '1' (49) sorts below 'F' (70).
     */
    public static final int imageView;

    public static final int imageView1 = 2131362387;

    public static final int imageViewFullScreen = 2131362388;

    public static final int imageView_ico = 2131362389;

    public static final int imp = 2131362390;

    public static final int importAWSLinLay = 2131362391;

    public static final int importDigitalOceanLinLay = 2131362392;

    /**
     * A blank final (2131362393) placed before import_button (2131362394) because 'a' sorts before
     * 'b'.
     */
    public static final int import_action_container;

    public static final int import_button = 2131362394;

    public static final int import_key_floating_mini_button = 2131362395;

    public static final int include = 2131362396;

    public static final int indicator_container = 2131362397;

    public static final int info = 2131362398;

    /**
     * Twenty-four inherited_ names span 2131362399 to 2131362422. The *_title names come first (up
     * to 2131362410), then the inherited_title_*_layout names (2131362411 to 2131362421), then
     * inherited_username_title last. 'telnet' sorts before 'title', which sorts before 'username'.
     */
    public static final int inherited_af_title = 2131362399;

    public static final int inherited_charset_title = 2131362400;

    public static final int inherited_color_scheme_title = 2131362401;

    public static final int inherited_identity_title = 2131362402;

    public static final int inherited_key_title = 2131362403;

    public static final int inherited_mosh_title = 2131362404;

    public static final int inherited_password_title = 2131362405;

    public static final int inherited_port_title = 2131362406;

    public static final int inherited_proxy_title = 2131362407;

    public static final int inherited_proxy_title_layout = 2131362408;

    public static final int inherited_snippet_title = 2131362409;

    public static final int inherited_telnet_port_title = 2131362410;

    public static final int inherited_title_af_layout = 2131362411;

    public static final int inherited_title_charset_layout = 2131362412;

    public static final int inherited_title_color_scheme_layout = 2131362413;

    public static final int inherited_title_identity_layout = 2131362414;

    public static final int inherited_title_key_layout = 2131362415;

    public static final int inherited_title_mosh_layout = 2131362416;

    public static final int inherited_title_password_layout = 2131362417;

    public static final int inherited_title_port_layout = 2131362418;

    public static final int inherited_title_snippet_layout = 2131362419;

    public static final int inherited_title_telnet_port_layout = 2131362420;

    public static final int inherited_title_username_layout = 2131362421;

    public static final int inherited_username_title = 2131362422;

    public static final int install_update_button = 2131362423;

    public static final int invisible = 2131362424;

    public static final int invisible_view = 2131362425;

    public static final int italic = 2131362426;

    public static final int item_checkbox = 2131362427;

    public static final int item_layout = 2131362428;

    public static final int item_text = 2131362429;

    public static final int item_text2 = 2131362430;

    public static final int item_touch_helper_previous_elevation = 2131362431;

    public static final int item_view = 2131362432;

    /**
     * A blank final (2131362433) just before key1 (2131362434). 'kee' sorts before 'key'.
     */
    public static final int keep_running_and_exit_button;

    /**
     * key1 to key4 are single-digit suffixes, so they take 2131362434 to 2131362437 in order.
     * keyTextView follows at 2131362438 because digits sort below capitals.
     */
    public static final int key1 = 2131362434;

    public static final int key2 = 2131362435;

    public static final int key3 = 2131362436;

    public static final int key4 = 2131362437;

    public static final int keyTextView = 2131362438;

    public static final int key_backspace = 2131362439;

    public static final int key_directory = 2131362440;

    /**
     * Four blank finals, 2131362441 to 2131362444, in suffix order. key_directory (2131362440) and
     * key_layout (2131362445) bracket them because 'd' < 'e' < 'l'.
     */
    public static final int key_edit1;

    public static final int key_edit2;

    public static final int key_edit3;

    public static final int key_edit4;

    public static final int key_layout = 2131362445;

    public static final int key_name = 2131362446;

    public static final int key_text_view = 2131362447;

    public static final int keyboard_interactive_layout = 2131362448;

    public static final int keyboard_interactive_message = 2131362449;

    public static final int keychains_nav_item = 2131362450;

    /**
     * Blank finals 2131362451 and 2131362452. They come after keychains_nav_item (2131362450)
     * because 'c' sorts before 's' after 'key'.
     */
    public static final int keys_recycler;

    public static final int keys_swipe_refresh_layout;

    public static final int known_hosts_nav_item = 2131362453;

    public static final int known_hosts_recycler_view = 2131362454;

    public static final int labeled = 2131362455;

    public static final int largeLabel = 2131362456;

    public static final int layoutBranding = 2131362457;

    public static final int layoutDestinationPort = 2131362458;

    public static final int layoutEditPassphrase = 2131362459;

    public static final int layout_background = 2131362460;

    public static final int left = 2131362461;

    public static final int left_button = 2131362462;

    public static final int left_guidline = 2131362463;

    public static final int left_hard_button_layout = 2131362464;

    public static final int lets_go_button = 2131362465;

    public static final int lets_go_layout = 2131362466;

    public static final int lets_send_invite_message = 2131362467;

    public static final int lets_send_invite_subheader = 2131362468;

    public static final int light = 2131362469;

    public static final int line1 = 2131362470;

    public static final int line3 = 2131362471;

    public static final int linearLayout = 2131362472;

    public static final int linearLayout1 = 2131362473;

    public static final int linearLayout2 = 2131362474;

    public static final int link_preview_label = 2131362475;

    public static final int link_text_view;

    public static final int link_to_account = 2131362477;

    public static final int list = 2131362478;

    public static final int listMode = 2131362479;

    public static final int listView = 2131362480;

    public static final int listViewSupportItems = 2131362481;

    public static final int listViewWithItems = 2131362482;

    public static final int list_item = 2131362483;

    public static final int list_view_layout = 2131362484;

    public static final int llHomeScreenListViewItem = 2131362485;

    public static final int llWidgetHeader = 2131362486;

    public static final int loading_title = 2131362487;

    public static final int localTerminalSpinner = 2131362488;

    public static final int local_charset_editor_layout = 2131362489;

    public static final int local_font_editor_layout = 2131362490;

    /**
     * Blank finals 2131362491 and 2131362492, between local_font_editor_layout and
     * local_rule_type. 'f' < 'p' < 'r'.
     */
    public static final int local_properties_path_layout;

    public static final int local_properties_path_value;

    public static final int local_rule_type = 2131362493;

    public static final int lock_identity_layout = 2131362494;

    public static final int log_layout = 2131362495;

    public static final int log_scroll_view = 2131362496;

    public static final int log_text_view = 2131362497;

    public static final int login = 2131362498;

    /**
     * A blank final (2131362499). The blank final logout_button (2131362501) follows with
     * logo_layout (2131362500) between them, because 'i' < 'o' and 'lo' < 'lou'.
     */
    public static final int login_button;

    public static final int logo_layout = 2131362500;

    public static final int logout_button;

    public static final int lost_data_title = 2131362502;

    public static final int lost_data_value = 2131362503;

    public static final int lvList = 2131362504;

    public static final int main_additional_keys_container = 2131362505;

    public static final int main_content_coordinator_layout = 2131362506;

    public static final int manage_key = 2131362507;

    public static final int manager_of_team_info = 2131362508;

    public static final int manager_user_layout = 2131362509;

    public static final int managers_email_field;

    public static final int managers_email_field_layout = 2131362511;

    public static final int marquee = 2131362512;

    public static final int masked = 2131362513;

    public static final int max_font_size = 2131362514;

    public static final int media_actions = 2131362515;

    public static final int medium_blog_btn = 2131362516;

    public static final int member_email;

    public static final int member_key_confirmation_scroll_view = 2131362518;

    public static final int menu_group_individual = 2131362519;

    public static final int message = 2131362520;

    public static final int messageLayout = 2131362521;

    public static final int message_keep_data_team_login = 2131362522;

    public static final int message_prompt = 2131362523;

    public static final int message_title = 2131362524;

    public static final int middle = 2131362525;

    public static final int min_font_size = 2131362526;

    public static final int mini = 2131362527;

    public static final int monthly_price_value_title = 2131362528;

    /**
     * A blank final (2131362529) that precedes monthly_subscription_button (2131362530) as its
     * prefix. The same pair appears at yearly_subscription (2131363128) and
     * yearly_subscription_button (2131363129).
     */
    public static final int monthly_subscription;

    public static final int monthly_subscription_button = 2131362530;

    public static final int more_key = 2131362531;

    public static final int mosh_command_edit_text = 2131362532;

    /**
     * Blank finals 2131362533 and 2131362534, after mosh_command_edit_text (2131362532). 'e' < 'l'
     * < 'v'.
     */
    public static final int mosh_command_layout;

    public static final int mosh_command_value;

    public static final int mosh_editor_animated_layout = 2131362535;

    public static final int mosh_editor_layout = 2131362536;

    public static final int mosh_layout = 2131362537;

    public static final int mosh_learn_more_link = 2131362538;

    public static final int mosh_network_banner;

    public static final int mosh_title = 2131362540;

    public static final int move_to = 2131362541;

    public static final int mtrl_child_content_container = 2131362542;

    public static final int mtrl_internal_children_alpha_tag = 2131362543;

    public static final int multiply = 2131362544;

    public static final int nav_view = 2131362545;

    public static final int nav_view_bottom = 2131362546;

    public static final int navigation_header_container = 2131362547;

    public static final int never = 2131362548;

    public static final int new_host_floating_mini_button = 2131362549;

    public static final int new_identity_floating_mini_button = 2131362550;

    public static final int new_login_field = 2131362551;

    /**
     * A blank final (2131362552). It pairs with old_password (2131362569) by name only; their
     * values are far apart because ordering is alphabetic.
     */
    public static final int new_password;

    public static final int next = 2131362553;

    public static final int nfc_guide_view_hand = 2131362554;

    public static final int nfc_guide_view_phone = 2131362555;

    public static final int nfc_guide_view_progress_bar = 2131362556;

    public static final int nfc_guide_view_status_negative = 2131362557;

    public static final int nfc_guide_view_status_positive = 2131362558;

    public static final int nfc_guide_view_transaction_item_icon = 2131362559;

    public static final int none = 2131362560;

    public static final int normal = 2131362561;

    public static final int notification_background = 2131362562;

    public static final int notification_main_column = 2131362563;

    public static final int notification_main_column_container = 2131362564;

    public static final int notify_me_switch = 2131362565;

    public static final int numpad_view_group = 2131362566;

    public static final int octal_text = 2131362567;

    public static final int off = 2131362568;

    public static final int old_password;

    public static final int on = 2131362570;

    public static final int onboarding_description = 2131362571;

    public static final int onboarding_feature_info = 2131362572;

    public static final int onboarding_feedback_text = 2131362573;

    public static final int onboarding_image = 2131362574;

    public static final int onboarding_title = 2131362575;

    public static final int one_subscription_text = 2131362576;

    public static final int or_hint = 2131362577;

    public static final int os_title = 2131362578;

    public static final int outline = 2131362579;

    public static final int overhead_hint_view = 2131362580;

    public static final int owner_group_text = 2131362581;

    public static final int owner_text = 2131362582;

    public static final int ownership_layout = 2131362583;

    public static final int packed = 2131362584;

    public static final int page_description = 2131362585;

    public static final int page_number = 2131362586;

    public static final int page_title = 2131362587;

    public static final int parallax = 2131362588;

    public static final int parent = 2131362589;

    public static final int parentPanel = 2131362590;

    public static final int parent_group_editor_layout = 2131362591;

    public static final int parent_group_item_layout = 2131362592;

    public static final int parent_matrix = 2131362593;

    public static final int parent_nav_view = 2131362594;

    /**
     * A blank final (2131362595) that precedes passphrase_layout (2131362596). '_' sorts below 'p'
     * after 'pass'.
     */
    public static final int pass_lock_button;

    public static final int passphrase_layout = 2131362596;

    public static final int passwordAndLoginViews = 2131362597;

    public static final int passwordEditLayout = 2131362598;

    public static final int passwordEditTextDialog = 2131362599;

    public static final int password_and_key_layout = 2131362600;

    public static final int password_edit_text = 2131362601;

    public static final int password_field = 2131362602;

    /**
     * Seven blank finals in a row, 2131362603 to 2131362609. suggestion1 and suggestion2 differ by
     * one only because they are adjacent single-digit names.
     */
    public static final int password_layout;

    public static final int password_mutated_value;

    public static final int password_requirement_note;

    public static final int password_strength_bar;

    public static final int password_strength_suggestion1;

    public static final int password_strength_suggestion2;

    public static final int password_strength_warning;

    public static final int password_text_input_layout = 2131362610;

    public static final int paste = 2131362611;

    public static final int paste_key_floating_mini_button = 2131362612;

    public static final int paste_menu = 2131362613;

    public static final int pathLocalLayout = 2131362614;

    public static final int path_editText = 2131362615;

    public static final int path_items_lin_lay = 2131362616;

    public static final int path_local_edit_text = 2131362617;

    public static final int percent = 2131362618;

    public static final int permission = 2131362619;

    public static final int pf_help_bound_address_imgage_view = 2131362620;

    public static final int pf_help_image_view = 2131362621;

    public static final int pf_parent_layout = 2131362622;

    public static final int pf_rule_type_about = 2131362623;

    public static final int pf_rules_nav_item = 2131362624;

    public static final int pf_under_help = 2131362625;

    public static final int pin = 2131362626;

    /**
     * A blank final (2131362627), placed between pin (2131362626) and portKnockingRuleRecycler
     * (2131362628).
     */
    public static final int placeholder1;

    public static final int portKnockingRuleRecycler = 2131362628;

    public static final int portValue = 2131362629;

    public static final int port_knocking_action_container = 2131362630;

    public static final int port_knocking_host_picker_container = 2131362631;

    /**
     * Blank finals 2131362632 and 2131362633. They follow port_knocking_host_picker_container
     * because 'k' sorts before 'l'.
     */
    public static final int port_layout;

    public static final int port_value;

    /**
     * Blank finals 2131362634 and 2131362635. The shorter name sorts first as a prefix, and
     * premium_plan_group (2131362638) is a third blank final nearby.
     */
    public static final int premium_adv_price;

    public static final int premium_adv_price_minor;

    public static final int premium_attention_proxy = 2131362636;

    public static final int premium_header_learn_more = 2131362637;

    public static final int premium_plan_group;

    public static final int premium_subtitle = 2131362639;

    public static final int premium_title = 2131362640;

    public static final int preview_frame_layout = 2131362641;

    public static final int preview_image = 2131362642;

    public static final int price_period_text = 2131362643;

    public static final int progress = 2131362644;

    public static final int progressBar1 = 2131362645;

    public static final int progressBarSubscript = 2131362646;

    public static final int progress_circular = 2131362647;

    public static final int progress_horizontal = 2131362648;

    public static final int progress_view = 2131362649;

    public static final int progressbar_path_picker = 2131362650;

    public static final int promo_layout = 2131362651;

    public static final int promo_shortcut_view = 2131362652;

    public static final int prompt_layout = 2131362653;

    /**
     * Blank finals 2131362654 and 2131362655. The proxy_ pair that follows also has blank finals,
     * 2131362657 and 2131362658, with proxy_field_label (2131362656) between them.
     */
    public static final int protocol_name_layout;

    public static final int protocol_name_value;

    public static final int proxy_field_label = 2131362656;

    public static final int proxy_layout;

    public static final int proxy_value;

    public static final int public_key_label = 2131362659;

    public static final int public_key_text_view;

    public static final int put_path = 2131362661;

    public static final int qr_code_image_view;

    public static final int quickConnectLinearLayout = 2131362663;

    public static final int quick_connect_cli_layout = 2131362664;

    public static final int quick_connect_edit_text = 2131362665;

    public static final int quick_connect_initial_progress_view = 2131362666;

    public static final int quick_connect_layout = 2131362667;

    /**
     * radio (2131362668) comes first, then radio1 to radio3 (2131362669 to 2131362671), then
     * radioFirstUri (2131362672). Digits sort below upper-case letters.
     */
    public static final int radio = 2131362668;

    public static final int radio1 = 2131362669;

    public static final int radio2 = 2131362670;

    public static final int radio3 = 2131362671;

    public static final int radioFirstUri = 2131362672;

    public static final int radioSecondUri = 2131362673;

    public static final int rate_and_review_button = 2131362674;

    public static final int rate_later_button = 2131362675;

    public static final int reactivate_title = 2131362676;

    public static final int reconnect = 2131362677;

    /**
     * A blank final (2131362678), followed by the blank finals regionLayout and regionTextView at
     * 2131362679 and 2131362680. 'c' < 'g', and 'L' < 'T'.
     */
    public static final int recycler_view;

    public static final int regionLayout;

    public static final int regionTextView;

    public static final int regions_text_title = 2131362681;

    public static final int relative = 2131362682;

    /**
     * Blank finals 2131362683 and 2131362684, after relative (2131362682) as its prefix.
     */
    public static final int relative_date_layout;

    public static final int relative_date_value;

    public static final int reloadButton = 2131362685;

    public static final int remote_rule_type = 2131362686;

    public static final int removeRule = 2131362687;

    public static final int rename = 2131362688;

    public static final int restore_default = 2131362689;

    public static final int restore_previous_selection = 2131362690;

    public static final int restore_subscription = 2131362691;

    public static final int restore_subscription_button;

    public static final int return_to_termius_button;

    public static final int right = 2131362694;

    public static final int right_arrow_icon = 2131362695;

    public static final int right_button = 2131362696;

    public static final int right_guidline = 2131362697;

    public static final int right_hard_button_layout = 2131362698;

    public static final int right_icon = 2131362699;

    public static final int right_side = 2131362700;

    public static final int rootContentView = 2131362701;

    /**
     * A name's suffixed form follows it immediately, so row and row_text1 names alternate: row1
     * 2131362702, row1_text1 2131362703, row2 2131362704, and so on to row3_text1 at 2131362707.
     */
    public static final int row1 = 2131362702;

    public static final int row1_text1 = 2131362703;

    public static final int row2 = 2131362704;

    public static final int row2_text1 = 2131362705;

    public static final int row3 = 2131362706;

    public static final int row3_text1 = 2131362707;

    /**
     * Four-digit sizes in numeric order, 2131362708 to 2131362710. rsa_key_type comes at
     * 2131362711 because 's' sorts before 't'.
     */
    public static final int rsa_key_size_1024 = 2131362708;

    public static final int rsa_key_size_2048 = 2131362709;

    public static final int rsa_key_size_4096 = 2131362710;

    public static final int rsa_key_type = 2131362711;

    public static final int rule_label_layout = 2131362712;

    public static final int rule_label_title = 2131362713;

    public static final int rule_type_layout = 2131362714;

    public static final int rule_type_title = 2131362715;

    public static final int rule_type_value = 2131362716;

    public static final int run = 2131362717;

    public static final int run_port_knocking = 2131362718;

    public static final int run_snippet = 2131362719;

    /**
     * A blank final (2131362720) that precedes save_credentials_switch, another blank final at
     * 2131362721. The other save_ names keep inline values.
     */
    public static final int save;

    public static final int save_credentials_switch;

    public static final int save_image_matrix = 2131362722;

    public static final int save_key = 2131362723;

    public static final int save_non_transition_alpha = 2131362724;

    public static final int save_scale_type = 2131362725;

    public static final int save_title = 2131362726;

    public static final int scheme_grid_view = 2131362727;

    public static final int screen = 2131362728;

    public static final int screen_title = 2131362729;

    public static final int screenshot = 2131362730;

    public static final int script_path = 2131362731;

    public static final int scroll = 2131362732;

    public static final int scrollIndicatorDown = 2131362733;

    public static final int scrollIndicatorUp = 2131362734;

    public static final int scrollView = 2131362735;

    public static final int scroll_view = 2131362736;

    public static final int scrollable = 2131362737;

    public static final int search = 2131362738;

    public static final int search_badge = 2131362739;

    public static final int search_bar = 2131362740;

    public static final int search_button = 2131362741;

    public static final int search_close_btn = 2131362742;

    public static final int search_edit_frame = 2131362743;

    public static final int search_go_btn = 2131362744;

    public static final int search_hint = 2131362745;

    public static final int search_local_hosts_image_button = 2131362746;

    public static final int search_mag_icon = 2131362747;

    public static final int search_plate = 2131362748;

    public static final int search_sftp_header_lin_lay = 2131362749;

    public static final int search_src_text = 2131362750;

    public static final int search_voice_btn = 2131362751;

    public static final int second_divider = 2131362752;

    public static final int second_filesystem_fragment = 2131362753;

    public static final int seekBarMaxSize = 2131362754;

    public static final int seekbar = 2131362755;

    public static final int seekbar_value = 2131362756;

    public static final int select_all = 2131362757;

    public static final int select_dialog_listview = 2131362758;

    public static final int select_identities = 2131362759;

    public static final int select_ssh_keys = 2131362760;

    public static final int selected = 2131362761;

    public static final int selected_layout = 2131362762;

    public static final int selection_icon = 2131362763;

    public static final int send = 2131362764;

    /**
     * Blank finals 2131362765 and 2131362766. 'i' sorts before 'n' after 'send_'.
     */
    public static final int send_invite_button;

    public static final int send_notification_email;

    public static final int serverfault = 2131362767;

    public static final int settings_nav_item = 2131362768;

    public static final int sftp_file_system_frame_layout = 2131362769;

    public static final int sftp_nav_item = 2131362770;

    public static final int sftp_preferences = 2131362771;

    public static final int sftp_recyclerView = 2131362772;

    public static final int sftp_root_linear_layout = 2131362773;

    public static final int share_group = 2131362774;

    public static final int share_us_btn = 2131362775;

    public static final int sharing_head_layout = 2131362776;

    public static final int sharing_layout = 2131362777;

    public static final int sharing_message = 2131362778;

    public static final int sharing_title = 2131362779;

    public static final int shortcut = 2131362780;

    public static final int shortcut_promo_image_view = 2131362781;

    public static final int shortcuts_dialog_title = 2131362782;

    public static final int shortcuts_recycler = 2131362783;

    public static final int showCustom = 2131362784;

    public static final int showHome = 2131362785;

    public static final int showTitle = 2131362786;

    public static final int show_hide_sharing = 2131362787;

    public static final int show_hide_ssh = 2131362788;

    public static final int show_hide_telnet = 2131362789;

    public static final int skip_button = 2131362790;

    public static final int smallLabel = 2131362791;

    public static final int snackbar_action = 2131362792;

    public static final int snackbar_text = 2131362793;

    public static final int snap = 2131362794;

    public static final int snapMargins = 2131362795;

    public static final int snippet_editor_layout = 2131362796;

    public static final int snippet_field_label = 2131362797;

    public static final int snippet_summary_status = 2131362798;

    public static final int snippets_nav_item = 2131362799;

    public static final int sort_type = 2131362800;

    public static final int sort_type_by_date = 2131362801;

    public static final int sort_type_by_name = 2131362802;

    public static final int spacer = 2131362803;

    public static final int special_items_number = 2131362804;

    /**
     * A blank final (2131362805), between special_items_number and spiner_dropdown_title. 'a' <
     * 'f' < 'n'.
     */
    public static final int specific_bucket_name;

    public static final int spiner_dropdown_title = 2131362806;

    public static final int spiner_main = 2131362807;

    public static final int spinner = 2131362808;

    public static final int split_action_bar = 2131362809;

    public static final int spread = 2131362810;

    public static final int spread_inside = 2131362811;

    public static final int src_atop = 2131362812;

    public static final int src_in = 2131362813;

    public static final int src_over = 2131362814;

    public static final int ssh_attach_proxy_button = 2131362815;

    public static final int ssh_attach_snippet_button = 2131362816;

    public static final int ssh_chaining_hosts_button = 2131362817;

    public static final int ssh_chaining_hosts_editor_layout = 2131362818;

    public static final int ssh_chaining_hosts_layout = 2131362819;

    public static final int ssh_chaining_hosts_text_view = 2131362820;

    public static final int ssh_charset_editor_layout = 2131362821;

    public static final int ssh_detach_proxy_button = 2131362822;

    public static final int ssh_detach_snippet_button = 2131362823;

    public static final int ssh_env_variables_layout = 2131362824;

    public static final int ssh_environment_variables = 2131362825;

    public static final int ssh_fields_layout = 2131362826;

    public static final int ssh_flip_animation_group_layout = 2131362827;

    public static final int ssh_flip_animation_proxy_layout = 2131362828;

    public static final int ssh_flip_animation_snippet_layout = 2131362829;

    public static final int ssh_flip_animation_tag_layout = 2131362830;

    public static final int ssh_font_editor_layout = 2131362831;

    public static final int ssh_head_layout = 2131362832;

    public static final int ssh_identity_editor_layout = 2131362833;

    public static final int ssh_key_label = 2131362834;

    /**
     * Six blank finals, 2131362835 to 2131362840. The size trio precedes the type trio because 's'
     * < 't'. Within each trio, label, layout, value follow 'b' < 'y' and 'l' < 'v'.
     */
    public static final int ssh_key_size_label;

    public static final int ssh_key_size_layout;

    public static final int ssh_key_size_value;

    public static final int ssh_key_type_label;

    public static final int ssh_key_type_layout;

    public static final int ssh_key_type_value;

    public static final int ssh_layout = 2131362841;

    public static final int ssh_mosh_text_view = 2131362842;

    public static final int ssh_mosh_title = 2131362843;

    public static final int ssh_password_edit_text = 2131362844;

    public static final int ssh_port_edit_text = 2131362845;

    public static final int ssh_port_field_label = 2131362846;

    public static final int ssh_port_layout = 2131362847;

    public static final int ssh_proxy_editor_layout = 2131362848;

    public static final int ssh_proxy_layout = 2131362849;

    public static final int ssh_proxy_text_view = 2131362850;

    public static final int ssh_snippet_editor_layout = 2131362851;

    public static final int ssh_snippet_layout = 2131362852;

    public static final int ssh_snippet_text_view = 2131362853;

    public static final int ssh_username_edit_text = 2131362854;

    public static final int standard = 2131362855;

    public static final int start = 2131362856;

    public static final int start_a_free_trial_text = 2131362857;

    public static final int state = 2131362858;

    public static final int status_bar_latest_event_content = 2131362859;

    /**
     * Blank finals 2131362860 and 2131362861, after status_bar_latest_event_content. 'b' < 't' <
     * 'v'.
     */
    public static final int status_text;

    public static final int status_value;

    public static final int stay_logged_in_button = 2131362862;

    public static final int strength_bar_label = 2131362863;

    public static final int stretch = 2131362864;

    public static final int submenuarrow = 2131362865;

    public static final int submit_area = 2131362866;

    public static final int submit_feedback = 2131362867;

    public static final int subscribe_now_title = 2131362868;

    public static final int subscription_info_layout = 2131362869;

    public static final int subscription_touch_view = 2131362870;

    public static final int subtitle = 2131362871;

    public static final int subtitle_keep_data_team_login = 2131362872;

    public static final int suggestion_container = 2131362873;

    public static final int suggestion_recycler_view = 2131362874;

    /**
     * A blank final (2131362875). It precedes swipeRefreshLayoutSftp (2131362876) as its prefix,
     * and both precede swipe_refresh_layout (2131362877) because 'R' sorts below '_'.
     */
    public static final int swipeRefreshLayout;

    public static final int swipeRefreshLayoutSftp = 2131362876;

    public static final int swipe_refresh_layout = 2131362877;

    public static final int swipe_refresh_layout_grid_view = 2131362878;

    public static final int swipe_refresh_layout_list_view = 2131362879;

    public static final int switchWidget = 2131362880;

    public static final int switch_host_sftp_header_lin_lay = 2131362881;

    public static final int switch_sync = 2131362882;

    /**
     * A blank final (2131362883), between switch_sync and syncLinLay. 'i' < 'y' after 'sw', and
     * 'w' < 'y' after 's'.
     */
    public static final int swivel_check;

    public static final int syncLinLay = 2131362884;

    public static final int syncSwitch = 2131362885;

    public static final int syncTimeTextView = 2131362886;

    public static final int sync_icon = 2131362887;

    public static final int sync_image = 2131362888;

    public static final int sync_now_view = 2131362889;

    public static final int sync_title = 2131362890;

    public static final int sync_title_bottom_padding = 2131362891;

    public static final int tabLayout = 2131362892;

    public static final int tabMode = 2131362893;

    /**
     * Blank finals 2131362894 and 2131362895. tab_strip comes first because '_' sorts below 's'.
     */
    public static final int tab_strip;

    public static final int tabs_background_view;

    public static final int tag_accessibility_actions = 2131362896;

    public static final int tag_accessibility_clickable_spans = 2131362897;

    public static final int tag_accessibility_heading = 2131362898;

    public static final int tag_accessibility_pane_title = 2131362899;

    public static final int tag_chooser_image_button = 2131362900;

    public static final int tag_editor_layout = 2131362901;

    public static final int tag_hint_text_view = 2131362902;

    public static final int tag_screen_reader_focusable = 2131362903;

    public static final int tag_title = 2131362904;

    public static final int tag_title_text_view = 2131362905;

    public static final int tag_transition_group = 2131362906;

    public static final int tag_underline = 2131362907;

    public static final int tag_unhandled_key_event_manager = 2131362908;

    public static final int tag_unhandled_key_listeners = 2131362909;

    public static final int tags_chips_multi_auto_complete = 2131362910;

    public static final int tags_editor_layout = 2131362911;

    public static final int tags_fab = 2131362912;

    public static final int tags_layout = 2131362913;

    public static final int tags_recycler_view = 2131362914;

    public static final int team_landing_banner_background = 2131362915;

    public static final int team_landing_banner_dismiss_button = 2131362916;

    public static final int team_landing_banner_group = 2131362917;

    public static final int team_landing_banner_icon = 2131362918;

    public static final int team_landing_banner_learn_more = 2131362919;

    public static final int team_landing_banner_title = 2131362920;

    public static final int team_login_message = 2131362921;

    /**
     * Blank finals 2131362922 and 2131362923. team_subscription_expired_message (2131362925) is
     * the last blank final among the team_ names.
     */
    public static final int team_plan_button;

    public static final int team_plan_group;

    public static final int team_price_image = 2131362924;

    public static final int team_subscription_expired_message;

    public static final int team_subscription_manage_link = 2131362926;

    public static final int team_subscription_renewal_info_title = 2131362927;

    public static final int telnet_charset_editor_layout = 2131362928;

    public static final int telnet_font_editor_layout = 2131362929;

    public static final int telnet_head_layout = 2131362930;

    public static final int telnet_identity_editor_layout = 2131362931;

    public static final int telnet_layout = 2131362932;

    public static final int telnet_password_edit_text = 2131362933;

    public static final int telnet_port_edit_text = 2131362934;

    public static final int telnet_port_field_label = 2131362935;

    public static final int telnet_title = 2131362936;

    public static final int telnet_username_edit_text = 2131362937;

    /**
     * Blank finals 2131362938 and 2131362939. 'S' sorts before 'V', and both precede
     * terminal_action_layout because capitals sort below '_'.
     */
    public static final int terminalScroller;

    public static final int terminalView;

    public static final int terminal_action_layout = 2131362940;

    public static final int terminal_drawer_layout;

    public static final int terminal_item_background_holder = 2131362942;

    public static final int terminal_navigation = 2131362943;

    public static final int terminal_preview = 2131362944;

    /**
     * Three blank finals, 2131362945 to 2131362947. The bare name comes first as a prefix; then
     * '_layout' precedes '_shadow' because 'l' sorts before 's'.
     */
    public static final int terminal_quick_connect;

    public static final int terminal_quick_connect_layout;

    public static final int terminal_quick_connect_shadow;

    public static final int terminal_side_panel_bottom_switcher = 2131362948;

    public static final int terminal_side_panel_frame = 2131362949;

    /**
     * Blank finals 2131362950 and 2131362951. 't' sorts before 'v' after 'terminal_'.
     */
    public static final int terminal_tab_layout;

    public static final int terminal_view_pager;

    public static final int terminals_container_bottom_panel = 2131362952;

    public static final int terminals_nav_item = 2131362953;

    public static final int termius_logo = 2131362954;

    /**
     * text (2131362955), text1 and text2 (2131362956 and 2131362957), then textInPinScreen
     * (2131362958), since '1' (49) sorts below 'I' (73).
     */
    public static final int text = 2131362955;

    public static final int text1 = 2131362956;

    public static final int text2 = 2131362957;

    public static final int textInPinScreen = 2131362958;

    public static final int textSpacerNoButtons = 2131362959;

    public static final int textSpacerNoTitle = 2131362960;

    public static final int textStart = 2131362961;

    public static final int textView = 2131362962;

    public static final int textView2 = 2131362963;

    public static final int textView3 = 2131362964;

    public static final int textView4 = 2131362965;

    public static final int textView6 = 2131362966;

    public static final int textView7 = 2131362967;

    public static final int textViewCancel = 2131362968;

    public static final int textViewCombo = 2131362969;

    public static final int textViewCurrent = 2131362970;

    public static final int textViewMaxSize = 2131362971;

    public static final int textViewMessage = 2131362972;

    public static final int textViewSubLeftAt = 2131362973;

    public static final int textViewSyncTitle = 2131362974;

    public static final int textViewToday = 2131362975;

    public static final int textViewTotal = 2131362976;

    public static final int textViewUnit = 2131362977;

    public static final int text_date = 2131362978;

    public static final int text_host = 2131362979;

    public static final int text_input_layout_pass = 2131362980;

    public static final int text_input_password_toggle = 2131362981;

    public static final int text_time = 2131362982;

    public static final int textinput_counter = 2131362983;

    public static final int textinput_error = 2131362984;

    public static final int textinput_helper_text = 2131362985;

    public static final int themes_nav_item = 2131362986;

    public static final int time = 2131362987;

    public static final int title = 2131362988;

    public static final int title1 = 2131362989;

    public static final int title2 = 2131362990;

    public static final int titleDividerNoCustom = 2131362991;

    public static final int title_agent_forwarding = 2131362992;

    public static final int title_edit_text = 2131362993;

    /**
     * Blank finals 2131362994 and 2131362995. The bare name precedes the _layout form as its
     * prefix.
     */
    public static final int title_gen_key;

    public static final int title_gen_key_layout;

    public static final int title_layout = 2131362996;

    public static final int title_new_key = 2131362997;

    public static final int title_subscribe_now = 2131362998;

    public static final int title_sync = 2131362999;

    public static final int title_template = 2131363000;

    public static final int title_try_for_free = 2131363001;

    public static final int titles_layout = 2131363002;

    /**
     * A blank final (2131363003), immediately before toolbar_divider (2131363004), which it
     * prefixes.
     */
    public static final int toolbar;

    public static final int toolbar_divider = 2131363004;

    public static final int toolbar_frame = 2131363005;

    public static final int toolbar_layout = 2131363006;

    public static final int top = 2131363007;

    public static final int topLevelTextView = 2131363008;

    public static final int topPanel = 2131363009;

    public static final int top_guidline = 2131363010;

    public static final int top_part_of_preview = 2131363011;

    public static final int touch_outside = 2131363012;

    public static final int transition_current_scene = 2131363013;

    public static final int transition_layout_save = 2131363014;

    public static final int transition_position = 2131363015;

    public static final int transition_scene_layoutid_cache = 2131363016;

    public static final int transition_transform = 2131363017;

    public static final int transparentLayoutForViewKeyboard = 2131363018;

    public static final int trial_header_learn_more = 2131363019;

    public static final int trial_header_subtitle = 2131363020;

    public static final int trial_header_sync_title = 2131363021;

    public static final int trial_header_title = 2131363022;

    public static final int try_for_free_link = 2131363023;

    public static final int tvEmptyView = 2131363024;

    public static final int tvHeaderListItem = 2131363025;

    public static final int tvLocalHost = 2131363026;

    public static final int tvTransferFrom = 2131363027;

    public static final int tvTransferTo = 2131363028;

    public static final int twitter_btn = 2131363029;

    public static final int typeSpinner = 2131363030;

    public static final int typefaceLayout = 2131363031;

    public static final int unchecked = 2131363032;

    public static final int uniform = 2131363033;

    public static final int unlabeled = 2131363034;

    public static final int unlock_button = 2131363035;

    public static final int unshare_group = 2131363036;

    public static final int unsynced_data = 2131363037;

    public static final int unsynced_description = 2131363038;

    public static final int unsynced_icon = 2131363039;

    public static final int unsynced_title = 2131363040;

    public static final int up = 2131363041;

    public static final int update_description_text = 2131363042;

    public static final int update_logo = 2131363043;

    public static final int update_title = 2131363044;

    public static final int usb_black = 2131363045;

    public static final int usb_black_fidesmo = 2131363046;

    public static final int useLogo = 2131363047;

    public static final int user_2fa_layout_item = 2131363048;

    public static final int user_2fa_status = 2131363049;

    public static final int username_edit_text = 2131363050;

    /**
     * Blank finals 2131363051 and 2131363052. Like the other layout/value pairs, the layout gets
     * the lower number.
     */
    public static final int username_layout;

    public static final int username_value;

    /**
     * The uv_ names share a prefix, so they form one run of 53 values from 2131363053 to
     * 2131363105. Within that run the usual character-code order applies.
     */
    public static final int uv_action_contact = 2131363053;

    public static final int uv_action_search = 2131363054;

    public static final int uv_admin_avatar = 2131363055;

    public static final int uv_admin_name = 2131363056;

    public static final int uv_admin_response = 2131363057;

    public static final int uv_avatar = 2131363058;

    public static final int uv_comment_count = 2131363059;

    public static final int uv_comment_edit_text = 2131363060;

    public static final int uv_contact_button = 2131363061;

    public static final int uv_container = 2131363062;

    public static final int uv_creator = 2131363063;

    public static final int uv_date = 2131363064;

    public static final int uv_detail = 2131363065;

    public static final int uv_divider = 2131363066;

    public static final int uv_email = 2131363067;

    public static final int uv_email_field = 2131363068;

    public static final int uv_header_text = 2131363069;

    public static final int uv_helpful_button = 2131363070;

    public static final int uv_helpful_section = 2131363071;

    public static final int uv_icon = 2131363072;

    public static final int uv_list = 2131363073;

    public static final int uv_menu_search = 2131363074;

    public static final int uv_name = 2131363075;

    public static final int uv_name_field = 2131363076;

    public static final int uv_new_idea = 2131363077;

    public static final int uv_password = 2131363078;

    public static final int uv_post_comment = 2131363079;

    public static final int uv_response_date = 2131363080;

    public static final int uv_response_divider = 2131363081;

    public static final int uv_response_status = 2131363082;

    public static final int uv_response_text = 2131363083;

    public static final int uv_select_field = 2131363084;

    public static final int uv_signin_email = 2131363085;

    public static final int uv_signin_forgot_password = 2131363086;

    public static final int uv_signin_name = 2131363087;

    public static final int uv_signin_password = 2131363088;

    public static final int uv_signin_password_fields = 2131363089;

    public static final int uv_status = 2131363090;

    public static final int uv_subscribe = 2131363091;

    public static final int uv_subscribe_checkbox = 2131363092;

    public static final int uv_subscriber_count = 2131363093;

    public static final int uv_suggestion_details = 2131363094;

    public static final int uv_suggestion_status = 2131363095;

    public static final int uv_suggestion_status_color = 2131363096;

    public static final int uv_suggestion_title = 2131363097;

    public static final int uv_text = 2131363098;

    public static final int uv_text2 = 2131363099;

    public static final int uv_text_field = 2131363100;

    public static final int uv_title = 2131363101;

    public static final int uv_unhelpful_button = 2131363102;

    public static final int uv_version = 2131363103;

    public static final int uv_view_flipper = 2131363104;

    public static final int uv_webview = 2131363105;

    public static final int variable_name = 2131363106;

    public static final int variable_value = 2131363107;

    public static final int variables_list = 2131363108;

    public static final int verifyEmail = 2131363109;

    public static final int verifyEmailLayout = 2131363110;

    /**
     * view1 to view3 take 2131363111 to 2131363113 in suffix order, ahead of
     * view_alert_count_textview because digits sort below '_'.
     */
    public static final int view1 = 2131363111;

    public static final int view2 = 2131363112;

    public static final int view3 = 2131363113;

    public static final int view_alert_count_textview = 2131363114;

    /**
     * A blank final (2131363115). view_pager (2131363119) and we_ve_sent_instructions (2131363121)
     * are the two blank finals that follow it.
     */
    public static final int view_buckets_button;

    public static final int view_for_expired_sync = 2131363116;

    public static final int view_mode_flipper = 2131363117;

    public static final int view_offset_helper = 2131363118;

    public static final int view_pager;

    public static final int visible = 2131363120;

    public static final int we_ve_sent_instructions;

    public static final int wide = 2131363122;

    public static final int width_constrainter = 2131363123;

    public static final int withText = 2131363124;

    public static final int wrap = 2131363125;

    public static final int wrap_content = 2131363126;

    public static final int yearly_price_value_title = 2131363127;

    /**
     * A blank final (2131363128), the last of the 139 assigned in the static block.
     */
    public static final int yearly_subscription;

    public static final int yearly_subscription_button = 2131363129;

    public static final int yubikey_codes_recycler_view = 2131363130;

    public static final int yubikey_icon = 2131363131;

    public static final int yubikey_layout = 2131363132;

    /**
     * The highest value, 2131363133. 2147483647 − 2131363133 = 16120514 values remain below the
     * int limit. Nothing in the class does arithmetic on these numbers, so the class itself can't
     * overflow.
     */
    public static final int yubikey_title_text_view = 2131363133;

    static {
        // Runs once when the class is first initialized and assigns each blank final its only
        // value. None of these statements reads another field, so their order has no effect on the
        // results.
        action_button = 2131361853;
        add_data_to_team_account = 2131361867;
        additional_clickable_info = 2131361873;
        alias_value = 2131361885;
        alreadyHaveAnAccount = 2131361893;
        alreadyHaveAnAccountLayout = 2131361894;
        alreadyHaveAnAccountView = 2131361895;
        back_button = 2131361905;
        basic_plan_button = 2131361914;
        basic_plan_group = 2131361915;
        bill_monthly_footer = 2131361918;
        bill_yearly_footer = 2131361920;
        bottom_semitransparent_gradient = 2131361936;
        bottom_sheet_container = 2131361937;
        bottom_sheet_container_shadow = 2131361938;
        buttonForgotPassword = 2131361959;
        cancel_button = 2131361983;
        change_password_button = 2131361994;
        checkBoxSyncSshKeyPassword = 2131362002;
        check_box_save_passphrase = 2131362009;
        check_password_hibp_events = 2131362010;
        close_all_button = 2131362035;
        close_button = 2131362038;
        connection_time_layout = 2131362055;
        connection_time_value = 2131362056;
        currency_sign = 2131362077;
        delete_data_from_device = 2131362093;
        dismiss_team_login = 2131362111;
        ed_keygen_rounds_layout = 2131362136;
        ed_keygen_rounds_text = 2131362137;
        editForAccessKey = 2131362139;
        editForSecretKey = 2131362153;
        editTextLogin = 2131362162;
        editTextPassword = 2131362163;
        emptyTerminalView = 2131362182;
        environment_variables_layout = 2131362197;
        environment_variables_value = 2131362198;
        error_message_layout = 2131362199;
        error_message_value = 2131362200;
        fingerprint_text_view = 2131362238;
        footer_text = 2131362269;
        generate_passphrase = 2131362278;
        google_sign_in_button = 2131362284;
        gridProgressView = 2131362285;
        grid_view_keys = 2131362293;
        header_background_view = 2131362305;
        header_text = 2131362306;
        header_title = 2131362307;
        hibp_checking_progress = 2131362314;
        hibp_info = 2131362315;
        host_address_layout = 2131362336;
        host_address_value = 2131362337;
        i_am_responsible_button = 2131362364;
        imageView = 2131362386;
        import_action_container = 2131362393;
        keep_running_and_exit_button = 2131362433;
        key_edit1 = 2131362441;
        key_edit2 = 2131362442;
        key_edit3 = 2131362443;
        key_edit4 = 2131362444;
        keys_recycler = 2131362451;
        keys_swipe_refresh_layout = 2131362452;
        link_text_view = 2131362476;
        local_properties_path_layout = 2131362491;
        local_properties_path_value = 2131362492;
        login_button = 2131362499;
        logout_button = 2131362501;
        managers_email_field = 2131362510;
        member_email = 2131362517;
        monthly_subscription = 2131362529;
        mosh_command_layout = 2131362533;
        mosh_command_value = 2131362534;
        mosh_network_banner = 2131362539;
        new_password = 2131362552;
        old_password = 2131362569;
        pass_lock_button = 2131362595;
        password_layout = 2131362603;
        password_mutated_value = 2131362604;
        password_requirement_note = 2131362605;
        password_strength_bar = 2131362606;
        password_strength_suggestion1 = 2131362607;
        password_strength_suggestion2 = 2131362608;
        password_strength_warning = 2131362609;
        placeholder1 = 2131362627;
        port_layout = 2131362632;
        port_value = 2131362633;
        premium_adv_price = 2131362634;
        premium_adv_price_minor = 2131362635;
        premium_plan_group = 2131362638;
        protocol_name_layout = 2131362654;
        protocol_name_value = 2131362655;
        proxy_layout = 2131362657;
        proxy_value = 2131362658;
        public_key_text_view = 2131362660;
        qr_code_image_view = 2131362662;
        recycler_view = 2131362678;
        regionLayout = 2131362679;
        regionTextView = 2131362680;
        relative_date_layout = 2131362683;
        relative_date_value = 2131362684;
        restore_subscription_button = 2131362692;
        return_to_termius_button = 2131362693;
        save = 2131362720;
        save_credentials_switch = 2131362721;
        send_invite_button = 2131362765;
        send_notification_email = 2131362766;
        specific_bucket_name = 2131362805;
        ssh_key_size_label = 2131362835;
        ssh_key_size_layout = 2131362836;
        ssh_key_size_value = 2131362837;
        ssh_key_type_label = 2131362838;
        ssh_key_type_layout = 2131362839;
        ssh_key_type_value = 2131362840;
        status_text = 2131362860;
        status_value = 2131362861;
        swipeRefreshLayout = 2131362875;
        swivel_check = 2131362883;
        tab_strip = 2131362894;
        tabs_background_view = 2131362895;
        team_plan_button = 2131362922;
        team_plan_group = 2131362923;
        team_subscription_expired_message = 2131362925;
        terminalScroller = 2131362938;
        terminalView = 2131362939;
        terminal_drawer_layout = 2131362941;
        terminal_quick_connect = 2131362945;
        terminal_quick_connect_layout = 2131362946;
        terminal_quick_connect_shadow = 2131362947;
        terminal_tab_layout = 2131362950;
        terminal_view_pager = 2131362951;
        title_gen_key = 2131362994;
        title_gen_key_layout = 2131362995;
        toolbar = 2131363003;
        username_layout = 2131363051;
        username_value = 2131363052;
        view_buckets_button = 2131363115;
        view_pager = 2131363119;
        we_ve_sent_instructions = 2131363121;
        yearly_subscription = 2131363128;
    }
}
