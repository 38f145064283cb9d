/*
 * Holds int constants for resource identifiers, grouped in nested classes named after resource
 * kinds, the way the generated R class is laid out. Every value is a literal: drawable and id
 * entries are written in decimal and the others in hexadecimal. Each constant is a static final
 * primitive, so the compiler copies its value into every class that references it, and changing a
 * value means recompiling those classes. A file that also imports the platform's
 * android.content.res.Resources has to qualify one of the two names, because they share the simple
 * name.
 */
package com.evdefen.android.apps.evdefen;

public class Resources {
    /**
     * Image resource ids. The names here, such as priority and project, also appear in the id
     * class without clashing, because each nested class is its own namespace.
     */
    public static final class drawable {
        public static final int all = 2130837504;
        public static final int assigned = 2130837505;
        public static final int attachment = 2130837506;
        public static final int evdefen = 2130837507;
        public static final int evdefen_medium = 2130837508;
        public static final int component = 2130837509;
        public static final int create = 2130837510;
        public static final int due = 2130837511;
        public static final int filter = 2130837512;
        public static final int ic_dialog_time = 2130837513;
        public static final int ic_menu_attachment = 2130837514;
        public static final int ic_menu_refresh = 2130837515;
        public static final int ic_menu_star = 2130837516;
        public static final int priority = 2130837517;
        public static final int project = 2130837518;
        public static final int reported = 2130837519;
        public static final int resolved = 2130837520;
        public static final int star = 2130837521;
        public static final int star_big = 2130837522;
        public static final int unread = 2130837523;
        public static final int updated = 2130837524;
        public static final int user = 2130837525;
        public static final int version = 2130837526;
        public static final int vote = 2130837527;
        public static final int watch = 2130837528;
    }
    /**
     * Layout ids, one per screen or list-row layout, kept in sequence by value.
     */
    public static final class layout {
        public static final int bug = 0x7f030000;
        public static final int bug_item = 0x7f030001;
        public static final int comment_item = 0x7f030002;
        public static final int config = 0x7f030003;
        public static final int container = 0x7f030004;
        public static final int dialog_login = 0x7f030005;
        public static final int divider_item = 0x7f030006;
        public static final int header_item = 0x7f030007;
        public static final int home_item = 0x7f030008;
        public static final int issue_details = 0x7f030009;
        public static final int new_comment_item = 0x7f03000a;
        public static final int progress = 0x7f03000b;
        public static final int project_item = 0x7f03000c;
        public static final int search_item = 0x7f03000d;
        public static final int user_item = 0x7f03000e;
        public static final int worklog = 0x7f03000f;
        public static final int worklog_item = 0x7f030010;
    }
    /**
     * View ids for lookups such as findViewById. Several names repeat names in drawable, layout
     * and string (container, progress, updated, priority), and code picks the right one through
     * the nested class it qualifies with.
     */
    public static final class id {
        public static final int img = 2131296256;
        public static final int img_star = 2131296257;
        public static final int img_attachment = 2131296258;
        public static final int img_type = 2131296259;
        public static final int key = 2131296260;
        public static final int assigned = 2131296261;
        public static final int summary = 2131296262;
        public static final int list = 2131296263;
        public static final int img_priority = 2131296264;
        public static final int priority = 2131296265;
        public static final int img_status = 2131296266;
        public static final int resolution = 2131296267;
        public static final int body = 2131296268;
        public static final int panel = 2131296269;
        public static final int done = 2131296270;
        public static final int cancel = 2131296271;
        public static final int img_project = 2131296272;
        public static final int updated = 2131296273;
        public static final int color = 2131296274;
        public static final int container = 2131296275;
        public static final int extra = 2131296276;
        public static final int author = 2131296277;
        public static final int when = 2131296278;
        public static final int name = 2131296279;
        public static final int which = 2131296280;
        public static final int detail = 2131296281;
        public static final int filter = 2131296282;
        public static final int icon = 2131296283;
        public static final int ok = 2131296284;
        public static final int username = 2131296285;
        public static final int password = 2131296286;
        public static final int server = 2131296287;
        public static final int text = 2131296288;
        public static final int counts = 2131296289;
        public static final int unread = 2131296290;
        public static final int total = 2131296291;
        public static final int project = 2131296292;
        public static final int type = 2131296293;
        public static final int parent = 2131296294;
        public static final int assignee = 2131296295;
        public static final int environment = 2131296296;
        public static final int components = 2131296297;
        public static final int affects = 2131296298;
        public static final int fix = 2131296299;
        public static final int due = 2131296300;
        public static final int custom = 2131296301;
        public static final int description = 2131296302;
        public static final int comment = 2131296303;
        public static final int spent = 2131296304;
        public static final int progress = 2131296305;
        public static final int id = 2131296306;
        public static final int lead = 2131296307;
        public static final int jql = 2131296308;
        public static final int img_user = 2131296309;
        public static final int track = 2131296310;
        public static final int date = 2131296311;
        public static final int time = 2131296312;
        public static final int estimate = 2131296313;
        public static final int already = 2131296314;
        public static final int remaining = 2131296315;
    }
    /**
     * String ids. The declarations are not in value order (comment comes before reporter, basic
     * before advanced) and the values skip numbers, so nothing may rely on declaration order or on
     * the values being contiguous.
     */
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int username = 0x7f070001;
        public static final int password = 0x7f070002;
        public static final int server = 0x7f070003;
        public static final int refresh = 0x7f070004;
        public static final int search = 0x7f070005;
        public static final int refreshing = 0x7f070006;
        public static final int already_refreshing = 0x7f070007;
        public static final int done = 0x7f070008;
        public static final int loading = 0x7f070009;
        public static final int update = 0x7f07000d;
        public static final int edit = 0x7f07000e;
        public static final int progress = 0x7f07000f;
        public static final int type = 0x7f070010;
        public static final int status = 0x7f070011;
        public static final int resolution = 0x7f070012;
        public static final int priority = 0x7f070013;
        public static final int assignee = 0x7f070014;
        public static final int reporter = 0x7f070016;
        public static final int comment = 0x7f070015;
        public static final int reassign = 0x7f070017;
        public static final int add_comment = 0x7f070018;
        public static final int mark_all_as_read = 0x7f070019;
        public static final int mark_as_unread = 0x7f07001a;
        public static final int settings = 0x7f07001b;
        public static final int advanced = 0x7f07001d;
        public static final int basic = 0x7f07001c;
        public static final int misc = 0x7f07001e;
        public static final int about_title = 0x7f07001f;
        public static final int info_details = 0x7f070020;
        public static final int about_details = 0x7f070021;
        public static final int no_fav_filters = 0x7f070022;
        public static final int accept = 0x7f070023;
        public static final int cancel = 0x7f070024;
        public static final int preferences_login = 0x7f07002c;
        public static final int welcome_details = 0x7f070032;
        public static final int preferences_version_text = 0x7f070034;
    }
    /**
     * Single XML resource id; it shares the name settings with string.settings without conflict.
     */
    public static final class xml {
        public static final int settings = 0x7f040000;
    }
}
