package ir.pelvidor.android;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_surface_bottom = 0x7f050002;

    public static int brand_surface_top = 0x7f050003;

    private color() {}
  }

  public static final class drawable {
    public static int brand_surface = 0x7f070001;

    public static int ic_copy = 0x7f07001d;

    public static int ic_google = 0x7f07001e;

    public static int ic_launcher_background = 0x7f07001f;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn_bold = 0x7f080000;

    public static int vazirmatn_regular = 0x7f080001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_monochrome = 0x7f0c0002;

    public static int ic_launcher_round = 0x7f0c0003;

    private mipmap() {}
  }

  public static final class plurals {
    public static int quotes_listing_rooms = 0x7f0d0000;

    public static int subscription_pass_days = 0x7f0d0001;

    private plurals() {}
  }

  public static final class raw {
    public static int certum_trusted_root_ca = 0x7f0e0000;

    public static int sectigo_public_server_authentication_root_r46 = 0x7f0e0001;

    private raw() {}
  }

  public static final class string {
    public static int about_title = 0x7f0f0000;

    public static int action_cancel = 0x7f0f0001;

    public static int action_copied = 0x7f0f0002;

    public static int action_copy = 0x7f0f0003;

    public static int action_later = 0x7f0f0004;

    public static int action_share = 0x7f0f0005;

    public static int agent_channel_description = 0x7f0f0006;

    public static int agent_channel_name = 0x7f0f0007;

    public static int agent_notification_text = 0x7f0f0008;

    public static int agent_notification_title = 0x7f0f0009;

    public static int alerts_channel_description = 0x7f0f000a;

    public static int alerts_channel_name = 0x7f0f000b;

    public static int app_name = 0x7f0f000f;

    public static int app_tagline = 0x7f0f0010;

    public static int attachment_untitled = 0x7f0f0011;

    public static int auth_did_you_mean = 0x7f0f0012;

    public static int auth_email = 0x7f0f0013;

    public static int auth_error_exists = 0x7f0f0014;

    public static int auth_error_generic = 0x7f0f0015;

    public static int auth_error_invalid_email = 0x7f0f0016;

    public static int auth_error_password_long = 0x7f0f0017;

    public static int auth_error_password_short = 0x7f0f0018;

    public static int auth_error_rate_limited = 0x7f0f0019;

    public static int auth_error_wrong = 0x7f0f001a;

    public static int auth_error_wrong_gmail = 0x7f0f001b;

    public static int auth_forgot_password = 0x7f0f001c;

    public static int auth_google = 0x7f0f001d;

    public static int auth_google_failed = 0x7f0f001e;

    public static int auth_have_account = 0x7f0f001f;

    public static int auth_name = 0x7f0f0020;

    public static int auth_no_account = 0x7f0f0021;

    public static int auth_or = 0x7f0f0022;

    public static int auth_password = 0x7f0f0023;

    public static int auth_password_hint = 0x7f0f0024;

    public static int auth_phone_optional = 0x7f0f0025;

    public static int auth_reset_action = 0x7f0f0026;

    public static int auth_reset_gmail_hint = 0x7f0f0027;

    public static int auth_reset_sent = 0x7f0f0028;

    public static int auth_reset_subtitle = 0x7f0f0029;

    public static int auth_reset_title = 0x7f0f002a;

    public static int auth_sign_in_action = 0x7f0f002b;

    public static int auth_sign_in_subtitle = 0x7f0f002c;

    public static int auth_sign_in_title = 0x7f0f002d;

    public static int auth_sign_up_action = 0x7f0f002e;

    public static int auth_sign_up_subtitle = 0x7f0f002f;

    public static int auth_sign_up_title = 0x7f0f0030;

    public static int batch_no_result = 0x7f0f0031;

    public static int batch_processing = 0x7f0f0032;

    public static int batch_results_summary = 0x7f0f0033;

    public static int batch_results_title = 0x7f0f0034;

    public static int chat_empty_subtitle = 0x7f0f003c;

    public static int chat_empty_title = 0x7f0f003d;

    public static int chat_new = 0x7f0f003e;

    public static int chat_placeholder = 0x7f0f003f;

    public static int chat_send = 0x7f0f0040;

    public static int chat_sending = 0x7f0f0041;

    public static int chat_sidebar_empty = 0x7f0f0042;

    public static int chat_sidebar_loading = 0x7f0f0043;

    public static int chat_sidebar_title = 0x7f0f0044;

    public static int chat_starter_advice_label = 0x7f0f0045;

    public static int chat_starter_advice_prompt = 0x7f0f0046;

    public static int chat_starter_car_label = 0x7f0f0047;

    public static int chat_starter_car_prompt = 0x7f0f0048;

    public static int chat_starter_list_label = 0x7f0f0049;

    public static int chat_starter_list_prompt = 0x7f0f004a;

    public static int chat_starter_phones_label = 0x7f0f004b;

    public static int chat_starter_phones_prompt = 0x7f0f004c;

    public static int chat_starter_property_label = 0x7f0f004d;

    public static int chat_starter_property_prompt = 0x7f0f004e;

    public static int chat_starter_services_label = 0x7f0f004f;

    public static int chat_starter_services_prompt = 0x7f0f0050;

    public static int chat_starter_watch_label = 0x7f0f0051;

    public static int chat_starter_watch_prompt = 0x7f0f0052;

    public static int chat_stop = 0x7f0f0053;

    public static int condition_like_new = 0x7f0f0068;

    public static int condition_new = 0x7f0f0069;

    public static int condition_used = 0x7f0f006a;

    public static int crawl_done = 0x7f0f006b;

    public static int crawl_error = 0x7f0f006c;

    public static int crawl_searching = 0x7f0f006d;

    public static int crawl_stores = 0x7f0f006e;

    public static int crawl_title = 0x7f0f006f;

    public static int currency_eur = 0x7f0f0070;

    public static int currency_irr = 0x7f0f0071;

    public static int currency_irt = 0x7f0f0072;

    public static int currency_usd = 0x7f0f0073;

    public static int error_cancel = 0x7f0f0077;

    public static int error_credits_too_large_short = 0x7f0f0078;

    public static int error_credits_too_large_week = 0x7f0f0079;

    public static int error_credits_wait_short = 0x7f0f007a;

    public static int error_credits_wait_week = 0x7f0f007b;

    public static int error_empty_answer = 0x7f0f007c;

    public static int error_generic = 0x7f0f007d;

    public static int error_interrupted = 0x7f0f007e;

    public static int error_load = 0x7f0f007f;

    public static int error_no_agent = 0x7f0f0080;

    public static int error_offline = 0x7f0f0081;

    public static int error_quota_tokens = 0x7f0f0082;

    public static int error_send = 0x7f0f0083;

    public static int first_run_later = 0x7f0f0084;

    public static int first_run_rate_action = 0x7f0f0085;

    public static int first_run_rate_body = 0x7f0f0086;

    public static int first_run_rate_title = 0x7f0f0087;

    public static int first_run_setup_action = 0x7f0f0088;

    public static int first_run_setup_body = 0x7f0f0089;

    public static int first_run_setup_title = 0x7f0f008a;

    public static int freshness_old = 0x7f0f008b;

    public static int freshness_up_to_date = 0x7f0f008c;

    public static int locale_ar = 0x7f0f008f;

    public static int locale_en = 0x7f0f0090;

    public static int locale_fa = 0x7f0f0091;

    public static int match_exact = 0x7f0f00cb;

    public static int match_related = 0x7f0f00cc;

    public static int match_variant = 0x7f0f00cd;

    public static int media_daily_limit_free = 0x7f0f00ce;

    public static int media_daily_limit_paid = 0x7f0f00cf;

    public static int media_failed = 0x7f0f00d0;

    public static int media_from_gallery = 0x7f0f00d1;

    public static int media_hold_hint = 0x7f0f00d2;

    public static int media_interpreting = 0x7f0f00d3;

    public static int media_mic_denied = 0x7f0f00d4;

    public static int media_no_camera = 0x7f0f00d5;

    public static int media_photo = 0x7f0f00d6;

    public static int media_photo_source = 0x7f0f00d7;

    public static int media_pick = 0x7f0f00d8;

    public static int media_pick_none = 0x7f0f00d9;

    public static int media_record = 0x7f0f00da;

    public static int media_recording = 0x7f0f00db;

    public static int media_release_to_cancel = 0x7f0f00dc;

    public static int media_slide_to_cancel = 0x7f0f00dd;

    public static int media_stop = 0x7f0f00de;

    public static int media_take_photo = 0x7f0f00df;

    public static int media_unavailable = 0x7f0f00e0;

    public static int media_unreadable = 0x7f0f00e1;

    public static int message_assistant = 0x7f0f00e2;

    public static int message_stopped = 0x7f0f00e3;

    public static int message_stopped_body = 0x7f0f00e4;

    public static int message_you = 0x7f0f00e5;

    public static int nav_exit_confirm = 0x7f0f00e6;

    public static int nav_profile = 0x7f0f00e7;

    public static int nav_sign_out = 0x7f0f00e8;

    public static int notifications_empty = 0x7f0f00eb;

    public static int notifications_offline = 0x7f0f00ec;

    public static int notifications_open = 0x7f0f00ed;

    public static int notifications_title = 0x7f0f00ee;

    public static int onboarding_autostart_action = 0x7f0f00ef;

    public static int onboarding_autostart_coloros = 0x7f0f00f0;

    public static int onboarding_autostart_emui = 0x7f0f00f1;

    public static int onboarding_autostart_funtouch = 0x7f0f00f2;

    public static int onboarding_autostart_generic = 0x7f0f00f3;

    public static int onboarding_autostart_miui = 0x7f0f00f4;

    public static int onboarding_autostart_note_title = 0x7f0f00f5;

    public static int onboarding_autostart_oneui = 0x7f0f00f6;

    public static int onboarding_autostart_title = 0x7f0f00f7;

    public static int onboarding_battery_action = 0x7f0f00f8;

    public static int onboarding_battery_body = 0x7f0f00f9;

    public static int onboarding_battery_title = 0x7f0f00fa;

    public static int onboarding_intro = 0x7f0f00fb;

    public static int onboarding_notifications_action = 0x7f0f00fc;

    public static int onboarding_notifications_body = 0x7f0f00fd;

    public static int onboarding_notifications_title = 0x7f0f00fe;

    public static int onboarding_privacy_link = 0x7f0f00ff;

    public static int onboarding_section = 0x7f0f0100;

    public static int onboarding_start = 0x7f0f0101;

    public static int onboarding_step_done = 0x7f0f0102;

    public static int onboarding_title = 0x7f0f0103;

    public static int privacy_back = 0x7f0f0104;

    public static int privacy_body = 0x7f0f0105;

    public static int privacy_title = 0x7f0f0106;

    public static int profile_check_failed = 0x7f0f0107;

    public static int profile_check_update = 0x7f0f0108;

    public static int profile_credits_hint = 0x7f0f0109;

    public static int profile_credits_idle = 0x7f0f010a;

    public static int profile_credits_pair = 0x7f0f010b;

    public static int profile_credits_plan = 0x7f0f010c;

    public static int profile_credits_plan_free = 0x7f0f010d;

    public static int profile_credits_plan_paid = 0x7f0f010e;

    public static int profile_credits_plan_until = 0x7f0f010f;

    public static int profile_credits_resets = 0x7f0f0110;

    public static int profile_credits_short_window = 0x7f0f0111;

    public static int profile_credits_title = 0x7f0f0112;

    public static int profile_credits_uncapped = 0x7f0f0113;

    public static int profile_credits_week_window = 0x7f0f0114;

    public static int profile_email = 0x7f0f0115;

    public static int profile_language = 0x7f0f0116;

    public static int profile_more = 0x7f0f0117;

    public static int profile_name = 0x7f0f0118;

    public static int profile_phone = 0x7f0f0119;

    public static int profile_save = 0x7f0f011a;

    public static int profile_saved = 0x7f0f011b;

    public static int profile_subscription_active = 0x7f0f011c;

    public static int profile_subscription_buy = 0x7f0f011d;

    public static int profile_subscription_ends = 0x7f0f011e;

    public static int profile_subscription_error_claimed = 0x7f0f011f;

    public static int profile_subscription_error_failed = 0x7f0f0120;

    public static int profile_subscription_error_invalid = 0x7f0f0121;

    public static int profile_subscription_error_unavailable = 0x7f0f0122;

    public static int profile_subscription_error_unknown_sku = 0x7f0f0123;

    public static int profile_subscription_extend = 0x7f0f0124;

    public static int profile_subscription_hint = 0x7f0f0125;

    public static int profile_subscription_no_store = 0x7f0f0126;

    public static int profile_subscription_none = 0x7f0f0127;

    public static int profile_subscription_nothing_to_restore = 0x7f0f0128;

    public static int profile_subscription_operator = 0x7f0f0129;

    public static int profile_subscription_purchased = 0x7f0f012a;

    public static int profile_subscription_renews = 0x7f0f012b;

    public static int profile_subscription_restore = 0x7f0f012c;

    public static int profile_subscription_restored = 0x7f0f012d;

    public static int profile_subscription_title = 0x7f0f012e;

    public static int profile_theme = 0x7f0f012f;

    public static int profile_title = 0x7f0f0130;

    public static int profile_up_to_date = 0x7f0f0131;

    public static int profile_version_title = 0x7f0f0132;

    public static int profile_version_value = 0x7f0f0133;

    public static int quotes_bait = 0x7f0f0134;

    public static int quotes_bait_reason_catalogue = 0x7f0f0135;

    public static int quotes_bait_reason_elsewhere = 0x7f0f0136;

    public static int quotes_bait_reason_other = 0x7f0f0137;

    public static int quotes_bait_reason_price = 0x7f0f0138;

    public static int quotes_bait_reason_teaser = 0x7f0f0139;

    public static int quotes_call = 0x7f0f013a;

    public static int quotes_cheapest = 0x7f0f013b;

    public static int quotes_deposit = 0x7f0f013c;

    public static int quotes_full_deposit = 0x7f0f013d;

    public static int quotes_in_person = 0x7f0f013e;

    public static int quotes_installment = 0x7f0f013f;

    public static int quotes_listing_agency = 0x7f0f0140;

    public static int quotes_listing_area = 0x7f0f0141;

    public static int quotes_listing_built = 0x7f0f0142;

    public static int quotes_listing_floor = 0x7f0f0143;

    public static int quotes_listing_floor_of = 0x7f0f0144;

    public static int quotes_listing_ground_floor = 0x7f0f0145;

    public static int quotes_listing_photos_not_of_property = 0x7f0f0146;

    public static int quotes_listing_price_per_m2 = 0x7f0f0147;

    public static int quotes_listing_private_seller = 0x7f0f0148;

    public static int quotes_listing_studio = 0x7f0f0149;

    public static int quotes_listing_verified = 0x7f0f014a;

    public static int quotes_monthly_rent = 0x7f0f014b;

    public static int quotes_offers = 0x7f0f014c;

    public static int quotes_out_of_stock = 0x7f0f014d;

    public static int quotes_partial = 0x7f0f014e;

    public static int quotes_partner = 0x7f0f014f;

    public static int quotes_per_month_suffix = 0x7f0f0150;

    public static int quotes_price_updated = 0x7f0f0151;

    public static int quotes_searched_for = 0x7f0f0152;

    public static int quotes_shop_city_maybe = 0x7f0f0153;

    public static int quotes_title = 0x7f0f0154;

    public static int quotes_unusual_price = 0x7f0f0155;

    public static int services_band = 0x7f0f0159;

    public static int services_guide_by = 0x7f0f015a;

    public static int services_guide_caveat = 0x7f0f015b;

    public static int services_no_price_note = 0x7f0f015c;

    public static int services_partial = 0x7f0f015d;

    public static int services_title = 0x7f0f015e;

    public static int session_delete_confirm = 0x7f0f015f;

    public static int session_delete_title = 0x7f0f0160;

    public static int stage_filtering = 0x7f0f0161;

    public static int stage_searching = 0x7f0f0162;

    public static int stage_thinking = 0x7f0f0163;

    public static int stage_translating = 0x7f0f0164;

    public static int stage_writing = 0x7f0f0165;

    public static int subscription_awaiting_payment = 0x7f0f016a;

    public static int subscription_checkout_failed = 0x7f0f016b;

    public static int subscription_checkout_unavailable = 0x7f0f016c;

    public static int subscription_discount_applied = 0x7f0f016d;

    public static int subscription_discount_apply = 0x7f0f016e;

    public static int subscription_discount_expired = 0x7f0f016f;

    public static int subscription_discount_invalid = 0x7f0f0170;

    public static int subscription_discount_label = 0x7f0f0171;

    public static int subscription_discount_not_applicable = 0x7f0f0172;

    public static int subscription_discount_other = 0x7f0f0173;

    public static int subscription_discount_remove = 0x7f0f0174;

    public static int subscription_discount_toggle = 0x7f0f0175;

    public static int subscription_discount_used_up = 0x7f0f0176;

    public static int subscription_error_discount = 0x7f0f0177;

    public static int subscription_error_renewing = 0x7f0f0178;

    public static int subscription_offer_loading = 0x7f0f0179;

    public static int subscription_pass_choose = 0x7f0f017a;

    public static int subscription_pass_pay = 0x7f0f017b;

    public static int subscription_pass_price = 0x7f0f017c;

    public static int subscription_title = 0x7f0f017d;

    public static int support_action = 0x7f0f017e;

    public static int support_email = 0x7f0f017f;

    public static int support_email_body = 0x7f0f0180;

    public static int support_email_subject = 0x7f0f0181;

    public static int support_hint = 0x7f0f0182;

    public static int support_no_mail_app = 0x7f0f0183;

    public static int support_title = 0x7f0f0184;

    public static int theme_dark = 0x7f0f0188;

    public static int theme_light = 0x7f0f0189;

    public static int theme_system = 0x7f0f018a;

    public static int time_hours_ago = 0x7f0f018b;

    public static int time_just_now = 0x7f0f018c;

    public static int time_minutes_ago = 0x7f0f018d;

    public static int update_available_body = 0x7f0f0190;

    public static int update_available_text = 0x7f0f0191;

    public static int update_available_title = 0x7f0f0192;

    public static int update_get = 0x7f0f0193;

    public static int watch_add = 0x7f0f0194;

    public static int watch_add_hint = 0x7f0f0195;

    public static int watch_add_title = 0x7f0f0196;

    public static int watch_already = 0x7f0f0197;

    public static int watch_created = 0x7f0f0198;

    public static int watch_created_page = 0x7f0f0199;

    public static int watch_days_label = 0x7f0f019a;

    public static int watch_drop_hint = 0x7f0f019b;

    public static int watch_err_duplicate = 0x7f0f019c;

    public static int watch_err_free_used = 0x7f0f019d;

    public static int watch_err_limit = 0x7f0f019e;

    public static int watch_err_limit_unknown = 0x7f0f019f;

    public static int watch_err_page_no_price = 0x7f0f01a0;

    public static int watch_err_page_unreadable = 0x7f0f01a1;

    public static int watch_err_requires_plan = 0x7f0f01a2;

    public static int watch_err_target = 0x7f0f01a3;

    public static int watch_err_unknown = 0x7f0f01a4;

    public static int watch_mode_chip_market = 0x7f0f01a5;

    public static int watch_mode_chip_page = 0x7f0f01a6;

    public static int watch_mode_legend = 0x7f0f01a7;

    public static int watch_mode_market_body = 0x7f0f01a8;

    public static int watch_mode_market_note = 0x7f0f01a9;

    public static int watch_mode_market_title = 0x7f0f01aa;

    public static int watch_mode_page_body = 0x7f0f01ab;

    public static int watch_mode_page_body_at = 0x7f0f01ac;

    public static int watch_mode_page_body_pick = 0x7f0f01ad;

    public static int watch_mode_page_note = 0x7f0f01ae;

    public static int watch_mode_page_title = 0x7f0f01af;

    public static int watch_mode_page_unavailable = 0x7f0f01b0;

    public static int watch_mode_seller_legend = 0x7f0f01b1;

    public static int watch_submit = 0x7f0f01b2;

    public static int watch_target_label = 0x7f0f01b3;

    public static int watch_url_found = 0x7f0f01b4;

    public static int watch_url_hint = 0x7f0f01b5;

    public static int watch_url_label = 0x7f0f01b6;

    public static int watch_url_look = 0x7f0f01b7;

    public static int watch_url_name_hint = 0x7f0f01b8;

    public static int watch_url_name_hint_page = 0x7f0f01b9;

    public static int watch_url_name_label = 0x7f0f01ba;

    public static int watch_url_name_label_page = 0x7f0f01bb;

    public static int watch_url_reset = 0x7f0f01bc;

    public static int watch_url_title = 0x7f0f01bd;

    public static int watches_cancel = 0x7f0f01be;

    public static int watches_cancel_body = 0x7f0f01bf;

    public static int watches_cancel_confirm = 0x7f0f01c0;

    public static int watches_cancel_title = 0x7f0f01c1;

    public static int watches_count = 0x7f0f01c2;

    public static int watches_empty = 0x7f0f01c3;

    public static int watches_how_1 = 0x7f0f01c4;

    public static int watches_how_2 = 0x7f0f01c5;

    public static int watches_how_3 = 0x7f0f01c6;

    public static int watches_how_note = 0x7f0f01c7;

    public static int watches_how_title = 0x7f0f01c8;

    public static int watches_last = 0x7f0f01c9;

    public static int watches_not_checked = 0x7f0f01ca;

    public static int watches_offline = 0x7f0f01cb;

    public static int watches_stalled_market = 0x7f0f01cc;

    public static int watches_stalled_page = 0x7f0f01cd;

    public static int watches_status_active = 0x7f0f01ce;

    public static int watches_status_cancelled = 0x7f0f01cf;

    public static int watches_status_expired = 0x7f0f01d0;

    public static int watches_status_fired = 0x7f0f01d1;

    public static int watches_subtitle = 0x7f0f01d2;

    public static int watches_target = 0x7f0f01d3;

    public static int watches_title = 0x7f0f01d4;

    public static int watches_until = 0x7f0f01d5;

    public static int watches_was = 0x7f0f01d6;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Pelvidor = 0x7f100000;

    public static int Theme_Pelvidor = 0x7f10000b;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    public static int network_security_config = 0x7f120001;

    private xml() {}
  }
}
