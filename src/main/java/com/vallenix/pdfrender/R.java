package com.vallenix.pdfrender;

public final class R {
    public static final class animator {
        public static final int info = 2131034112;
    }
    public static final class color {
        public static final int busy_indicator = 2131230753;
        public static final int button_normal = 2131230754;
        public static final int button_pressed = 2131230755;
        public static final int canvas = 2131230756;
        public static final int page_indicator = 2131230783;
        public static final int seek_progress = 2131230791;
        public static final int seek_thumb = 2131230792;
        public static final int text_border_focused = 2131230808;
        public static final int text_border_normal = 2131230809;
        public static final int text_border_pressed = 2131230810;
        public static final int text_normal = 2131230834;
        public static final int text_pressed = 2131230835;
        public static final int toolbar = 2131230850;
    }
    public static final class drawable {
        public static final int busy = 2130837640;
        public static final int button = 2130837641;
        public static final int darkdenim3 = 2130837649;
        public static final int ic_annot = 2130837666;
        public static final int ic_annotation = 2130837667;
        public static final int ic_arrow_left = 2130837668;
        public static final int ic_arrow_right = 2130837669;
        public static final int ic_arrow_up = 2130837670;
        public static final int ic_cancel = 2130837671;
        public static final int ic_check = 2130837672;
        public static final int ic_clipboard = 2130837673;
        public static final int ic_dir = 2130837675;
        public static final int ic_doc = 2130837676;
        public static final int ic_highlight = 2130837677;
        public static final int ic_launcher = 2130837678;
        public static final int ic_link = 2130837679;
        public static final int ic_list = 2130837680;
        public static final int ic_magnifying_glass = 2130837681;
        public static final int ic_more = 2130837683;
        public static final int ic_pen = 2130837684;
        public static final int ic_print = 2130837685;
        public static final int ic_reflow = 2130837686;
        public static final int ic_select = 2130837687;
        public static final int ic_share = 2130837688;
        public static final int ic_strike = 2130837689;
        public static final int ic_trash = 2130837690;
        public static final int ic_underline = 2130837691;
        public static final int ic_updir = 2130837692;
        public static final int icon = 2130837693;
        public static final int page_num = 2130837719;
        public static final int search = 2130837738;
        public static final int seek_progress = 2130837739;
        public static final int seek_thumb = 2130837740;
        public static final int tiled_background = 2130837780;
    }
    public static final class id {
        public static final int acceptButton = 2131296453;
        public static final int annotType = 2131296452;
        public static final int cancelAcceptButton = 2131296451;
        public static final int cancelAnnotButton = 2131296436;
        public static final int cancelDeleteButton = 2131296442;
        public static final int cancelMoreButton = 2131296446;
        public static final int cancelSearch = 2131296431;
        public static final int copyTextButton = 2131296448;
        public static final int deleteButton = 2131296444;
        public static final int deleteLabel = 2131296443;
        public static final int docNameText = 2131296424;
        public static final int editAnnotButton = 2131296449;
        public static final int highlightButton = 2131296437;
        public static final int icon = 2131296513;
        public static final int info = 2131296457;
        public static final int inkButton = 2131296440;
        public static final int linkButton = 2131296425;
        public static final int lowerButtons = 2131296454;
        public static final int moreButton = 2131296429;
        public static final int name = 2131296514;
        public static final int outlineButton = 2131296427;
        public static final int page = 2131296490;
        public static final int pageNumber = 2131296456;
        public static final int pageSlider = 2131296455;
        public static final int printButton = 2131296447;
        public static final int reflowButton = 2131296426;
        public static final int searchBack = 2131296433;
        public static final int searchButton = 2131296428;
        public static final int searchForward = 2131296434;
        public static final int searchText = 2131296432;
        public static final int strikeOutButton = 2131296439;
        public static final int switcher = 2131296422;
        public static final int title = 2131296367;
        public static final int topBar0Main = 2131296423;
        public static final int topBar1Search = 2131296430;
        public static final int topBar2Annot = 2131296435;
        public static final int topBar3Delete = 2131296441;
        public static final int topBar4More = 2131296445;
        public static final int topBar5Accept = 2131296450;
        public static final int underlineButton = 2131296438;
        public static final int webview = 2131296364;
    }
    public static final class layout {
        public static final int buttons = 2130903081;
        public static final int main = 2130903091;
        public static final int outline_entry = 2130903092;
        public static final int picker_entry = 2130903094;
        public static final int print_dialog = 2130903095;
        public static final int textentry = 2130903104;
    }
    public static final class string {
        public static final int accept = 2131492877;
        public static final int app_name = 2131492892;
        public static final int cancel = 2131492899;
        public static final int cannot_open_buffer = 2131492900;
        public static final int cannot_open_document = 2131492901;
        public static final int cannot_open_document_Reason = 2131492902;
        public static final int cannot_open_file_Path = 2131492903;
        public static final int choose_value = 2131492913;
        public static final int copied_to_clipboard = 2131492918;
        public static final int copy = 2131492919;
        public static final int copy_text = 2131492920;
        public static final int copy_text_to_the_clipboard = 2131492921;
        public static final int delete = 2131492923;
        public static final int dismiss = 2131492924;
        public static final int document_has_changes_save_them_ = 2131492927;
        public static final int draw_annotation = 2131492941;
        public static final int edit_annotations = 2131492942;
        public static final int enter_password = 2131492951;
        public static final int entering_reflow_mode = 2131492952;
        public static final int fill_out_text_field = 2131492961;
        public static final int format_currently_not_supported = 2131492962;
        public static final int highlight = 2131492963;
        public static final int ink = 2131492966;
        public static final int leaving_reflow_mode = 2131492970;
        public static final int more = 2131493025;
        public static final int no = 2131493036;
        public static final int no_further_occurrences_found = 2131493037;
        public static final int no_media_hint = 2131493038;
        public static final int no_media_warning = 2131493039;
        public static final int no_text_selected = 2131493040;
        public static final int not_supported = 2131493042;
        public static final int nothing_to_save = 2131493043;
        public static final int okay = 2131493046;
        public static final int outline_title = 2131493048;
        public static final int parent_directory = 2131493049;
        public static final int picker_title_App_Ver_Dir = 2131493070;
        public static final int print = 2131493071;
        public static final int print_failed = 2131493072;
        public static final int save = 2131493109;
        public static final int search = 2131493110;
        public static final int search_backwards = 2131493111;
        public static final int search_document = 2131493112;
        public static final int search_forwards = 2131493113;
        public static final int searching_ = 2131493114;
        public static final int select = 2131493115;
        public static final int select_text = 2131493116;
        public static final int strike_out = 2131493133;
        public static final int text_not_found = 2131493139;
        public static final int toggle_links = 2131493192;
        public static final int toggle_reflow_mode = 2131493193;
        public static final int underline = 2131493194;
        public static final int version = 2131493196;
        public static final int yes = 2131493198;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131558406;
    }
}
