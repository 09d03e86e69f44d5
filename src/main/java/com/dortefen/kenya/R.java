package com.dortefen.kenya;

public final class R {
  private R() {
  }

  public static final class color {
    public static int amber = 2131034139;

    public static int amber_dark = 2131034140;

    public static int badge_blue_bg = 2131034147;

    public static int badge_blue_text = 2131034148;

    public static int badge_gray_bg = 2131034149;

    public static int badge_gray_text = 2131034150;

    public static int badge_green_bg = 2131034151;

    public static int badge_green_text = 2131034152;

    public static int badge_red_bg = 2131034153;

    public static int badge_red_text = 2131034154;

    public static int badge_yellow_bg = 2131034155;

    public static int badge_yellow_text = 2131034156;

    public static int bg_card = 2131034157;

    public static int bg_card_border = 2131034158;

    public static int bg_primary = 2131034159;

    public static int colorBackground = 2131034174;

    public static int colorError = 2131034175;

    public static int colorOnBackground = 2131034176;

    public static int colorOnError = 2131034177;

    public static int colorOnPrimary = 2131034178;

    public static int colorOnSecondary = 2131034179;

    public static int colorOnSurface = 2131034180;

    public static int colorPrimary = 2131034181;

    public static int colorPrimaryContainer = 2131034182;

    public static int colorPrimaryVariant = 2131034183;

    public static int colorSecondary = 2131034184;

    public static int colorSecondaryVariant = 2131034185;

    public static int colorSurface = 2131034186;

    public static int danger = 2131034198;

    public static int danger_dark = 2131034199;

    public static int info = 2131034248;

    public static int navy = 2131034903;

    public static int navy_dark = 2131034904;

    public static int navy_light = 2131034905;

    public static int role_btn_text_color = 2131034918;

    public static int success = 2131034923;

    public static int success_dark = 2131034924;

    public static int text_hint = 2131034931;

    public static int text_on_amber = 2131034932;

    public static int text_on_navy = 2131034933;

    public static int text_primary = 2131034934;

    public static int text_secondary = 2131034935;

    public static int warning = 2131034938;

    private color() {
    }
  }

  public static final class drawable {
    public static int badge_blue = 2131165305;

    public static int badge_gray = 2131165306;

    public static int badge_green = 2131165307;

    public static int badge_red = 2131165308;

    public static int badge_yellow = 2131165309;

    public static int bg_gradient_navy = 2131165310;

    public static int circle_amber = 2131165319;

    public static int circle_navy_light = 2131165320;

    public static int dot_green = 2131165345;

    public static int ic_launcher_background = 2131165358;

    public static int ic_launcher_foreground = 2131165359;

    public static int ic_notification = 2131165367;

    public static int ic_stop = 2131165369;

    public static int role_btn_background = 2131165443;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnAction = 2131230820;

    public static int btnCopyReferral = 2131230821;

    public static int btnLogin = 2131230822;

    public static int btnLogout = 2131230823;

    public static int btnRefresh = 2131230824;

    public static int btnRoleAdmin = 2131230825;

    public static int btnRoleDriver = 2131230826;

    public static int btnRoleParent = 2131230827;

    public static int btnRoleSchool = 2131230828;

    public static int btnSOS = 2131230829;

    public static int btnStartPrivate = 2131230830;

    public static int btnStartPublic = 2131230831;

    public static int btnStopTrip = 2131230832;

    public static int btnSubmitPayment = 2131230833;

    public static int cardIdle = 2131230838;

    public static int cardLive = 2131230839;

    public static int cardReferral = 2131230840;

    public static int cardStale = 2131230841;

    public static int dotStep1 = 2131230898;

    public static int dotStep2 = 2131230899;

    public static int etExtra = 2131230923;

    public static int etPassword = 2131230924;

    public static int etTxCode = 2131230925;

    public static int etUsername = 2131230926;

    public static int layoutDashboard = 2131230982;

    public static int layoutOverview = 2131230983;

    public static int progressBar = 2131231107;

    public static int rvContent = 2131231121;

    public static int rvStudents = 2131231122;

    public static int rvTrips = 2131231123;

    public static int tabLayout = 2131231185;

    public static int tilExtra = 2131231216;

    public static int tilPassword = 2131231217;

    public static int tilUsername = 2131231218;

    public static int tvAdmission = 2131231238;

    public static int tvAvatar = 2131231239;

    public static int tvBadge = 2131231240;

    public static int tvBoardingBadge = 2131231241;

    public static int tvBusPlate = 2131231242;

    public static int tvDriverName = 2131231243;

    public static int tvDriverPhone = 2131231244;

    public static int tvExpiry = 2131231245;

    public static int tvForgotPassword = 2131231246;

    public static int tvGrade = 2131231247;

    public static int tvHint = 2131231248;

    public static int tvLastUpdated = 2131231249;

    public static int tvLiveCoords = 2131231250;

    public static int tvLocation = 2131231251;

    public static int tvLogo = 2131231252;

    public static int tvMode = 2131231253;

    public static int tvName = 2131231254;

    public static int tvParentName = 2131231255;

    public static int tvPathPoints = 2131231256;

    public static int tvPayAmount = 2131231257;

    public static int tvPendingPayments = 2131231258;

    public static int tvReferralCode = 2131231259;

    public static int tvReferralCount = 2131231260;

    public static int tvRevenue = 2131231261;

    public static int tvSchoolId = 2131231262;

    public static int tvSchoolName = 2131231263;

    public static int tvStaleCoords = 2131231264;

    public static int tvStatActive = 2131231265;

    public static int tvStatBuses = 2131231266;

    public static int tvStatDrivers = 2131231267;

    public static int tvStatExpired = 2131231268;

    public static int tvStatLive = 2131231269;

    public static int tvStatSchools = 2131231270;

    public static int tvStatStudents = 2131231271;

    public static int tvStatusBadge = 2131231272;

    public static int tvStepDesc = 2131231273;

    public static int tvStepIcon = 2131231274;

    public static int tvStepIndicator = 2131231275;

    public static int tvStepTitle = 2131231276;

    public static int tvStudentCount = 2131231277;

    public static int tvStudentName = 2131231278;

    public static int tvSubtitle = 2131231279;

    public static int tvTillNumber = 2131231280;

    public static int tvTripMode = 2131231281;

    public static int webMap = 2131231296;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_admin = 2131427356;

    public static int activity_driver = 2131427357;

    public static int activity_login = 2131427358;

    public static int activity_parent = 2131427359;

    public static int activity_permission_onboarding = 2131427360;

    public static int activity_school = 2131427361;

    public static int dialog_payment = 2131427378;

    public static int item_person = 2131427381;

    public static int item_trip = 2131427382;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int app_tagline = 2131689501;

    public static int btn_login = 2131689509;

    public static int btn_logout = 2131689510;

    public static int btn_refresh = 2131689511;

    public static int btn_start_private = 2131689512;

    public static int btn_start_school_run = 2131689513;

    public static int btn_stop_trip = 2131689514;

    public static int btn_submit_payment = 2131689515;

    public static int demo_admin = 2131689545;

    public static int demo_driver = 2131689546;

    public static int demo_parent = 2131689547;

    public static int demo_school = 2131689548;

    public static int forgot_password = 2131689554;

    public static int lbl_active = 2131689558;

    public static int lbl_all_buses = 2131689559;

    public static int lbl_announcements = 2131689560;

    public static int lbl_bus_location = 2131689561;

    public static int lbl_bus_plate = 2131689562;

    public static int lbl_copy = 2131689563;

    public static int lbl_distance = 2131689564;

    public static int lbl_driver = 2131689565;

    public static int lbl_drivers = 2131689566;

    public static int lbl_gps_tracking = 2131689567;

    public static int lbl_inactive = 2131689568;

    public static int lbl_last_seen = 2131689569;

    public static int lbl_live = 2131689570;

    public static int lbl_loading = 2131689571;

    public static int lbl_location = 2131689572;

    public static int lbl_my_buses = 2131689573;

    public static int lbl_no_data = 2131689574;

    public static int lbl_no_trip = 2131689575;

    public static int lbl_not_tracking = 2131689576;

    public static int lbl_overview = 2131689577;

    public static int lbl_payment = 2131689578;

    public static int lbl_payments = 2131689579;

    public static int lbl_pending = 2131689580;

    public static int lbl_recent_trips = 2131689581;

    public static int lbl_referral = 2131689582;

    public static int lbl_revenue = 2131689583;

    public static int lbl_school = 2131689584;

    public static int lbl_schools = 2131689585;

    public static int lbl_student = 2131689586;

    public static int lbl_students = 2131689587;

    public static int lbl_students_on_bus = 2131689588;

    public static int lbl_subscription = 2131689589;

    public static int lbl_till_number = 2131689590;

    public static int lbl_trips = 2131689591;

    public static int role_admin = 2131689697;

    public static int role_driver = 2131689698;

    public static int role_parent = 2131689699;

    public static int role_school = 2131689700;

    private string() {
    }
  }

  public static final class style {
    public static int AlertDialog_Navy = 2131755010;

    public static int Theme_SchoolBusKenya = 2131755637;

    public static int Widget_App_Button_Amber = 2131755752;

    public static int Widget_App_Button_Danger = 2131755753;

    public static int Widget_App_Button_Primary = 2131755754;

    public static int Widget_App_Card = 2131755755;

    public static int Widget_App_RoleButton = 2131755756;

    public static int Widget_App_TabLayout = 2131755757;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {
    }
  }
}
