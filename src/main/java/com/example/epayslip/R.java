package com.example.epayslip;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int bottom_nav_icon_selector = 2131034146;

    public static int bottom_nav_text_selector = 2131034147;

    public static int colorError = 2131034166;

    public static int colorOnSecondaryContainer = 2131034167;

    public static int colorOnSurface = 2131034168;

    public static int colorOnSurfaceVariant = 2131034169;

    public static int colorOutline = 2131034170;

    public static int colorPrimary = 2131034171;

    public static int colorSecondaryContainer = 2131034172;

    public static int drawer_icon_selector = 2131034226;

    public static int drawer_item_background_selector = 2131034227;

    public static int drawer_text_selector = 2131034228;

    public static int green = 2131034233;

    public static int green_alpha_10 = 2131034234;

    public static int purple_200 = 2131034898;

    public static int purple_500 = 2131034899;

    public static int white = 2131034914;
  }

  public static final class drawable {
    private drawable() {}

    public static int admin_avatar_background = 2131165304;

    public static int admin_badge_background = 2131165305;

    public static int admin_role_background = 2131165306;

    public static int admin_role_badge = 2131165307;

    public static int avatar_background = 2131165308;

    public static int bottom_nav_background = 2131165311;

    public static int bottom_nav_ripple = 2131165312;

    public static int cell_background = 2131165321;

    public static int circle_background = 2131165322;

    public static int detailed_breakdown_background = 2131165347;

    public static int ic_admin = 2131165350;

    public static int ic_arrow_back = 2131165351;

    public static int ic_arrow_forward = 2131165353;

    public static int ic_assessment = 2131165354;

    public static int ic_badge = 2131165355;

    public static int ic_business = 2131165356;

    public static int ic_dashboard = 2131165365;

    public static int ic_download = 2131165366;

    public static int ic_email = 2131165367;

    public static int ic_help = 2131165368;

    public static int ic_home_modern = 2131165369;

    public static int ic_launcher_background = 2131165371;

    public static int ic_launcher_foreground = 2131165372;

    public static int ic_list = 2131165373;

    public static int ic_logout = 2131165374;

    public static int ic_logs = 2131165375;

    public static int ic_menu = 2131165379;

    public static int ic_more_vert = 2131165380;

    public static int ic_notifications = 2131165385;

    public static int ic_payslip = 2131165386;

    public static int ic_payslip_modern = 2131165387;

    public static int ic_people = 2131165388;

    public static int ic_person = 2131165389;

    public static int ic_person_add = 2131165390;

    public static int ic_profile_modern = 2131165391;

    public static int ic_reports = 2131165392;

    public static int ic_search = 2131165393;

    public static int ic_settings = 2131165395;

    public static int nav_header_gradient = 2131165454;

    public static int notification_empty_background = 2131165463;

    public static int professional_cell_data_background = 2131165470;

    public static int professional_cell_header_background = 2131165471;

    public static int professional_header_background = 2131165472;

    public static int professional_header_row_background = 2131165473;

    public static int professional_table_background = 2131165474;

    public static int role_background = 2131165475;

    public static int role_badge_background = 2131165476;

    public static int rounded_badge_background = 2131165477;

    public static int rounded_error_background = 2131165478;

    public static int rounded_success_background = 2131165479;

    public static int simple_payslip_background = 2131165480;

    public static int simple_stats_background = 2131165481;

    public static int unread_indicator = 2131165485;

    public static int user_details_background = 2131165486;

    public static int workforceph = 2131165487;
  }

  public static final class id {
    private id() {}

    public static int accountCode = 2131230768;

    public static int accountDescription = 2131230769;

    public static int actionButtonsLayout = 2131230770;

    public static int action_download = 2131230784;

    public static int action_more = 2131230791;

    public static int action_notifications = 2131230792;

    public static int action_search = 2131230793;

    public static int adminEmailText = 2131230800;

    public static int adminFragmentContainer = 2131230801;

    public static int adminNameText = 2131230802;

    public static int adminProfileImage = 2131230803;

    public static int adminRoleText = 2131230804;

    public static int amount = 2131230810;

    public static int appBarLayout = 2131230815;

    public static int approveButton = 2131230816;

    public static int bottomNavigation = 2131230831;

    public static int confirmPasswordEditText = 2131230865;

    public static int confirmPasswordLayout = 2131230866;

    public static int contentContainer = 2131230871;

    public static int dataRowsContainer = 2131230884;

    public static int deleteAllButton = 2131230890;

    public static int drawerLayout = 2131230914;

    public static int emailEditText = 2131230924;

    public static int emailLayout = 2131230925;

    public static int emailText = 2131230926;

    public static int employeeNameText = 2131230928;

    public static int employeesRecyclerView = 2131230929;

    public static int emptyStateLayout = 2131230930;

    public static int emptyStateText = 2131230931;

    public static int fieldNameText = 2131230940;

    public static int fieldValueText = 2131230941;

    public static int firstNameEditText = 2131230946;

    public static int firstNameLayout = 2131230947;

    public static int fragmentContainer = 2131230957;

    public static int headerLayout = 2131230969;

    public static int hours = 2131230977;

    public static int idNoEditText = 2131230981;

    public static int idNoLayout = 2131230982;

    public static int idNoText = 2131230983;

    public static int lastNameEditText = 2131230999;

    public static int lastNameLayout = 2131231000;

    public static int loginButton = 2131231011;

    public static int loginLink = 2131231012;

    public static int logoutButton = 2131231013;

    public static int middleNameEditText = 2131231042;

    public static int middleNameLayout = 2131231043;

    public static int nav_dashboard = 2131231076;

    public static int nav_help = 2131231077;

    public static int nav_logout = 2131231078;

    public static int nav_notifications = 2131231079;

    public static int nav_profile = 2131231080;

    public static int nav_reports = 2131231081;

    public static int nav_settings = 2131231082;

    public static int nav_system_logs = 2131231083;

    public static int nav_system_settings = 2131231084;

    public static int nav_users = 2131231085;

    public static int nav_view_employees = 2131231086;

    public static int nav_view_payslips = 2131231087;

    public static int navigationView = 2131231088;

    public static int netPayText = 2131231096;

    public static int notificationCard = 2131231105;

    public static int notificationMessage = 2131231106;

    public static int notificationTime = 2131231107;

    public static int notificationTitle = 2131231108;

    public static int notificationsRecyclerView = 2131231112;

    public static int passwordEditText = 2131231139;

    public static int passwordLayout = 2131231140;

    public static int payrollTableRows = 2131231144;

    public static int payslipDetailsRecyclerView = 2131231145;

    public static int payslipIdText = 2131231146;

    public static int payslipsRecyclerView = 2131231147;

    public static int periodIdText = 2131231150;

    public static int periodText = 2131231151;

    public static int profileCard = 2131231156;

    public static int profileTitle = 2131231157;

    public static int progressBar = 2131231158;

    public static int rate = 2131231162;

    public static int registerButton = 2131231165;

    public static int registerLink = 2131231166;

    public static int rejectButton = 2131231167;

    public static int roleText = 2131231174;

    public static int sectionTitleText = 2131231197;

    public static int statusText = 2131231234;

    public static int subtitleText = 2131231239;

    public static int swipeRefreshLayout = 2131231241;

    public static int syncProgressBar = 2131231242;

    public static int syncStatusLayout = 2131231243;

    public static int syncStatusText = 2131231244;

    public static int titleText = 2131231278;

    public static int toolbar = 2131231281;

    public static int type1530Text = 2131231293;

    public static int typeLabelText = 2131231294;

    public static int unreadIndicator = 2131231298;

    public static int userAvatar = 2131231301;

    public static int userDepartment = 2131231302;

    public static int userDepartmentText = 2131231303;

    public static int userEmail = 2131231304;

    public static int userEmailText = 2131231305;

    public static int userIdNo = 2131231306;

    public static int userIdNoText = 2131231307;

    public static int userName = 2131231308;

    public static int userNameText = 2131231309;

    public static int viewDetailsButton = 2131231311;

    public static int welcomeText = 2131231320;

    public static int workingDaysText = 2131231326;
  }

  public static final class layout {
    private layout() {}

    public static int activity_admin = 2131427356;

    public static int activity_admin_profile = 2131427357;

    public static int activity_login = 2131427358;

    public static int activity_main = 2131427359;

    public static int activity_payslip_details = 2131427360;

    public static int activity_registration = 2131427361;

    public static int activity_reports = 2131427362;

    public static int activity_system_logs = 2131427363;

    public static int activity_system_settings = 2131427364;

    public static int activity_user = 2131427365;

    public static int activity_user_management = 2131427366;

    public static int activity_view_employees = 2131427367;

    public static int activity_view_payslips = 2131427368;

    public static int fragment_dashboard = 2131427387;

    public static int fragment_notifications = 2131427388;

    public static int fragment_profile = 2131427389;

    public static int fragment_view_payslips = 2131427390;

    public static int item_detailed_breakdown = 2131427393;

    public static int item_employee = 2131427394;

    public static int item_notification = 2131427395;

    public static int item_payroll_table = 2131427396;

    public static int item_payroll_table_row = 2131427397;

    public static int item_payslip = 2131427398;

    public static int item_payslip_detail = 2131427399;

    public static int item_section_header = 2131427400;

    public static int item_simple_payslip = 2131427401;

    public static int nav_header_admin = 2131427453;

    public static int nav_header_user = 2131427454;
  }

  public static final class menu {
    private menu() {}

    public static int admin_drawer_menu = 2131558400;

    public static int admin_navigation_menu = 2131558401;

    public static int admin_toolbar_menu = 2131558402;

    public static int bottom_navigation_menu = 2131558403;

    public static int payslip_details_menu = 2131558404;

    public static int user_navigation_menu = 2131558405;

    public static int user_toolbar_menu = 2131558406;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int gcm_defaultSenderId = 2131820619;

    public static int google_api_key = 2131820620;

    public static int google_app_id = 2131820621;

    public static int google_crash_reporting_api_key = 2131820622;

    public static int google_storage_bucket = 2131820623;

    public static int navigation_drawer_close = 2131820727;

    public static int navigation_drawer_open = 2131820728;

    public static int project_id = 2131820734;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_EPayslip = 2131886169;

    public static int Theme_EPayslip = 2131886632;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;
  }
}
