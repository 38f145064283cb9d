package com.evdefen.android.apps.jira.lite;

public final class R {
    public static final class array {
        public static final int blacklist_bug_limit_values=0x7f050003;
        public static final int bug_limit_values=0x7f050002;
        public static final int updates_frequency_options=0x7f050000;
        public static final int updates_frequency_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int almost_white=0x7f06000b;
        public static final int black=0x7f060006;
        public static final int blue=0x7f060004;
        public static final int dark_background=0x7f06000c;
        public static final int dark_blue=0x7f060005;
        public static final int dark_gray=0x7f060002;
        public static final int fadeout=0x7f06000d;
        public static final int gray=0x7f060001;
        public static final int light_gray=0x7f060007;
        public static final int light_yellow=0x7f060008;
        public static final int transparent=0x7f060000;
        public static final int very_light_gray=0x7f060009;
        public static final int very_very_light_gray=0x7f06000a;
        public static final int white=0x7f060003;
    }
    public static final class drawable {
        public static final int all=0x7f020000;
        public static final int assigned=0x7f020001;
        public static final int attachment=0x7f020002;
        public static final int evdefen=0x7f020003;
        public static final int evdefen_medium=0x7f020004;
        public static final int component=0x7f020005;
        public static final int create=0x7f020006;
        public static final int due=0x7f020007;
        public static final int filter=0x7f020008;
        public static final int ic_dialog_time=0x7f020009;
        public static final int ic_menu_attachment=0x7f02000a;
        public static final int ic_menu_refresh=0x7f02000b;
        public static final int ic_menu_star=0x7f02000c;
        public static final int priority=0x7f02000d;
        public static final int project=0x7f02000e;
        public static final int reported=0x7f02000f;
        public static final int resolved=0x7f020010;
        public static final int star=0x7f020011;
        public static final int star_big=0x7f020012;
        public static final int unread=0x7f020013;
        public static final int updated=0x7f020014;
        public static final int user=0x7f020015;
        public static final int version=0x7f020016;
        public static final int vote=0x7f020017;
        public static final int watch=0x7f020018;
    }
    public static final class id {
        public static final int affects=0x7f09002a;
        public static final int already=0x7f09003a;
        public static final int assigned=0x7f090005;
        public static final int assignee=0x7f090027;
        public static final int author=0x7f090015;
        public static final int body=0x7f09000c;
        public static final int cancel=0x7f09000f;
        public static final int color=0x7f090012;
        public static final int comment=0x7f09002f;
        public static final int components=0x7f090029;
        public static final int container=0x7f090013;
        public static final int counts=0x7f090021;
        public static final int custom=0x7f09002d;
        public static final int date=0x7f090037;
        public static final int description=0x7f09002e;
        public static final int detail=0x7f090019;
        public static final int done=0x7f09000e;
        public static final int due=0x7f09002c;
        public static final int environment=0x7f090028;
        public static final int estimate=0x7f090039;
        public static final int extra=0x7f090014;
        public static final int filter=0x7f09001a;
        public static final int fix=0x7f09002b;
        public static final int icon=0x7f09001b;
        public static final int id=0x7f090032;
        public static final int img=0x7f090000;
        public static final int img_attachment=0x7f090002;
        public static final int img_priority=0x7f090008;
        public static final int img_project=0x7f090010;
        public static final int img_star=0x7f090001;
        public static final int img_status=0x7f09000a;
        public static final int img_type=0x7f090003;
        public static final int img_user=0x7f090035;
        public static final int jql=0x7f090034;
        public static final int key=0x7f090004;
        public static final int lead=0x7f090033;
        public static final int list=0x7f090007;
        public static final int name=0x7f090017;
        public static final int ok=0x7f09001c;
        public static final int panel=0x7f09000d;
        public static final int parent=0x7f090026;
        public static final int password=0x7f09001e;
        public static final int priority=0x7f090009;
        public static final int progress=0x7f090031;
        public static final int project=0x7f090024;
        public static final int remaining=0x7f09003b;
        public static final int resolution=0x7f09000b;
        public static final int server=0x7f09001f;
        public static final int spent=0x7f090030;
        public static final int summary=0x7f090006;
        public static final int text=0x7f090020;
        public static final int time=0x7f090038;
        public static final int total=0x7f090023;
        public static final int track=0x7f090036;
        public static final int type=0x7f090025;
        public static final int unread=0x7f090022;
        public static final int updated=0x7f090011;
        public static final int username=0x7f09001d;
        public static final int when=0x7f090016;
        public static final int which=0x7f090018;
    }
    public static final class layout {
        public static final int bug=0x7f030000;
        public static final int bug_item=0x7f030001;
        public static final int comment_item=0x7f030002;
        public static final int config=0x7f030003;
        public static final int container=0x7f030004;
        public static final int dialog_login=0x7f030005;
        public static final int divider_item=0x7f030006;
        public static final int header_item=0x7f030007;
        public static final int home_item=0x7f030008;
        public static final int issue_details=0x7f030009;
        public static final int new_comment_item=0x7f03000a;
        public static final int progress=0x7f03000b;
        public static final int project_item=0x7f03000c;
        public static final int search_item=0x7f03000d;
        public static final int user_item=0x7f03000e;
        public static final int worklog=0x7f03000f;
        public static final int worklog_item=0x7f030010;
    }
    public static final class string {
        public static final int about_details=0x7f070021;
        public static final int about_title=0x7f07001f;
        public static final int accept=0x7f070023;
        public static final int add_comment=0x7f070018;
        public static final int advanced=0x7f07001d;
        public static final int already_refreshing=0x7f070007;
        public static final int app_name=0x7f070000;
        public static final int assignee=0x7f070014;
        public static final int basic=0x7f07001c;
        public static final int cancel=0x7f070024;
        public static final int comment=0x7f070015;
        public static final int done=0x7f070008;
        public static final int edit=0x7f07000e;
        public static final int info_details=0x7f070020;
        public static final int loading=0x7f070009;
        public static final int mark_all_as_read=0x7f070019;
        public static final int mark_as_unread=0x7f07001a;
        public static final int misc=0x7f07001e;
        public static final int no_fav_filters=0x7f070022;
        public static final int password=0x7f070002;
        public static final int preferences_about_text=0x7f070033;
        public static final int preferences_blacklist_bug_limit=0x7f070030;
        public static final int preferences_blacklist_bug_limit_summary=0x7f070031;
        public static final int preferences_bug_limit=0x7f07002e;
        public static final int preferences_bug_limit_summary=0x7f07002f;
        public static final int preferences_login=0x7f07002c;
        public static final int preferences_login_summary=0x7f07002d;
        public static final int preferences_notifications_enable=0x7f07002b;
        public static final int preferences_notifications_ringtone=0x7f070035;
        public static final int preferences_notifications_vibrate_enable=0x7f070036;
        public static final int preferences_signature_enable=0x7f070027;
        public static final int preferences_signature_enable_summary=0x7f070028;
        public static final int preferences_updates_enable=0x7f070025;
        public static final int preferences_updates_enable_summary=0x7f070026;
        public static final int preferences_updates_frequency=0x7f070029;
        public static final int preferences_updates_frequency_summary=0x7f07002a;
        public static final int preferences_version_text=0x7f070034;
        public static final int priority=0x7f070013;
        public static final int progress=0x7f07000f;
        public static final int reassign=0x7f070017;
        public static final int refresh=0x7f070004;
        public static final int refreshing=0x7f070006;
        public static final int reporter=0x7f070016;
        public static final int resolution=0x7f070012;
        public static final int search=0x7f070005;
        public static final int server=0x7f070003;
        public static final int settings=0x7f07001b;
        public static final int status=0x7f070011;
        public static final int toggle_view=0x7f07000a;
        public static final int toggle_viewing_all=0x7f07000c;
        public static final int toggle_viewing_unread=0x7f07000b;
        public static final int type=0x7f070010;
        public static final int update=0x7f07000d;
        public static final int username=0x7f070001;
        public static final int welcome_details=0x7f070032;
    }
    public static final class style {
        public static final int ColorCode=0x7f080005;
        public static final int Heading=0x7f080004;
        public static final int HomeItem=0x7f080000;
        public static final int LightThemeTallTitle=0x7f080003;
        public static final int TotalCount=0x7f080002;
        public static final int UnreadCount=0x7f080001;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
