package com.elvonia.iTutor2;

public final class R {  
  
  private R() {}  
  
  public static final class string {
    private string() {}
    public static int hello_world = 2131886187;
    public static int splash_tag = 2131886392;
    public static int action_settings = 2131886107;
    public static int keystore_no_alias_error = 2131886195;
    public static int google_app_id = 2131886184;
    public static int google_crash_reporting_api_key = 2131886185;
    public static int google_api_key = 2131886183;
    public static int gcm_defaultSenderId = 2131886181;
    public static int default_web_client_id = 2131886160;
    public static int project_id = 2131886363;
    public static int google_storage_bucket = 2131886186;
    public static int firebase_database_url = 2131886178;
    public static int app_name = 2131886111;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131951632;
    public static int CustomAlertDialogStyle = 2131951914;
    public static int SplashScreenTheme = 2131952037;
    public static int MyTheme = 2131951941;
    public static int AppBaseTheme = 2131951631;
  }
  public static final class color {
    private color() {}
    public static int background = 2131034142;
    public static int colorAccent = 2131034168;
    public static int solid_green = 2131034934;
    public static int ic_launcher_background = 2131034239;
    public static int solid_blue = 2131034933;
    public static int colorPrimary = 2131034171;
    public static int white = 2131034969;
    public static int darkblue = 2131034189;
    public static int colorPrimaryDark = 2131034172;
    public static int solid_red = 2131034935;
  }
  public static final class raw {
    private raw() {}
    public static int loader = 2131820547;
  }
  public static final class dimen {
    private dimen() {}
    public static int activity_horizontal_margin = 2131099729;
    public static int activity_vertical_margin = 2131099730;
  }
  public static final class drawable {
    private drawable() {}
    public static int loading_background = 2131165584;
    public static int landing_page_logo = 2131165581;
    public static int background = 2131165309;
    public static int image_loader = 2131165579;
    public static int ic_stat_ic_launcher = 2131165565;
    public static int splashscreen = 2131165709;
    public static int splash_screen_background = 2131165708;
    public static int ic_launcher = 2131165412;
    public static int dialog = 2131165355;
    public static int ic_stat_notification = 2131165566;
  }
  public static final class layout {
    private layout() {}
    public static int keystore_usage = 2131492931;
    public static int system_menu = 2131493029;
    public static int toolbar = 2131493030;
    public static int splash_screen = 2131493025;
    public static int activity_main = 2131492894;
    public static int user_menu = 2131493038;
  }
  public static final class menu {
    private menu() {}
    public static int main = 2131623937;
  }
  public static final class id {
    private id() {}
    public static int verify_button = 2131296995;
    public static int action_bootstrap = 2131296317;
    public static int entry_name = 2131296497;
    public static int tableRow1 = 2131296921;
    public static int loading_dialog_box = 2131296605;
    public static int action_user_profile = 2131296336;
    public static int imageView1 = 2131296562;
    public static int sign_button = 2131296871;
    public static int toolbar = 2131296966;
    public static int ui_text = 2131296987;
    public static int progress_bar = 2131296801;
    public static int delete_button = 2131296444;
    public static int action_settings = 2131296334;
    public static int reportBtn = 2131296813;
    public static int action_drop_db = 2131296325;
    public static int ciphertext = 2131296408;
    public static int action_mail_db = 2131296328;
    public static int plaintext = 2131296795;
    public static int entries_list = 2131296496;
    public static int generate_button = 2131296529;
    public static int action_clear_cache = 2131296318;
    public static int action_app_version = 2131296309;
    public static int action_logs = 2131296327;
  }
  public static final class xml {
    private xml() {}
    public static int app_tracker = 2132082688;
    public static int file_paths = 2132082689;
    public static int network_security_config = 2132082690;
    public static int preference_dependencies = 2132082691;
    public static int provider_paths = 2132082692;
  }
}
