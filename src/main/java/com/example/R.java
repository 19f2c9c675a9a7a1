package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    private drawable() {}
  }

  public static final class font {
    public static int montserrat = 0x7f050000;

    public static int open_sans = 0x7f050001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int age_any = 0x7f0a0000;

    public static int app_name = 0x7f0a0002;

    public static int call_again_btn = 0x7f0a0003;

    public static int default_web_client_id = 0x7f0a000f;

    public static int delete_match_cd = 0x7f0a0010;

    public static int done_btn = 0x7f0a0011;

    public static int feed_tab_live = 0x7f0a0013;

    public static int feed_tab_matches = 0x7f0a0014;

    public static int filter_i_am = 0x7f0a0015;

    public static int filter_looking_for = 0x7f0a0016;

    public static int firestore_database_id = 0x7f0a0017;

    public static int gcm_defaultSenderId = 0x7f0a0018;

    public static int gender_any = 0x7f0a0019;

    public static int gender_female = 0x7f0a001a;

    public static int gender_male = 0x7f0a001b;

    public static int google_api_key = 0x7f0a001c;

    public static int google_app_id = 0x7f0a001d;

    public static int google_crash_reporting_api_key = 0x7f0a001e;

    public static int google_storage_bucket = 0x7f0a001f;

    public static int incoming_call_accept = 0x7f0a0021;

    public static int incoming_call_decline = 0x7f0a0022;

    public static int incoming_call_title = 0x7f0a0023;

    public static int like_partner_cd = 0x7f0a0025;

    public static int matches_empty_subtitle = 0x7f0a005f;

    public static int matches_empty_title = 0x7f0a0060;

    public static int mic_permission_allow = 0x7f0a0061;

    public static int mic_permission_banner = 0x7f0a0062;

    public static int mute_mic_cd = 0x7f0a0063;

    public static int mutual_match_banner = 0x7f0a0064;

    public static int my_gender_female = 0x7f0a0065;

    public static int my_gender_male = 0x7f0a0066;

    public static int my_profile_sheet_subtitle = 0x7f0a0067;

    public static int my_profile_sheet_title = 0x7f0a0068;

    public static int next_partner_btn = 0x7f0a006a;

    public static int next_topic_btn = 0x7f0a006b;

    public static int project_id = 0x7f0a006d;

    public static int speaker_toggle_cd = 0x7f0a0071;

    public static int status_connected = 0x7f0a0076;

    public static int status_connecting = 0x7f0a0077;

    public static int status_partner_speaking = 0x7f0a0078;

    public static int status_you_speaking = 0x7f0a0079;

    public static int swipe_up_hint = 0x7f0a007a;

    public static int topic_card_label = 0x7f0a0080;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {}
  }
}
