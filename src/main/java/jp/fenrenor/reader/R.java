package jp.fenrenor.reader;

public final class R {
    public static final class array {
        public static final int setting_click=0x7f050009;
        public static final int setting_click_value=0x7f05000a;
        public static final int setting_fontsize=0x7f050002;
        public static final int setting_fontsize_value=0x7f050003;
        public static final int setting_select=0x7f050008;
        public static final int setting_theme=0x7f050000;
        public static final int setting_theme_value=0x7f050001;
        public static final int setting_update=0x7f05000b;
        public static final int setting_update_value=0x7f05000c;
        public static final int setting_widget_fontsize=0x7f050004;
        public static final int setting_widget_fontsize_value=0x7f050005;
        public static final int setting_widget_transparent=0x7f050006;
        public static final int setting_widget_transparent_value=0x7f050007;
    }
    public static final class attr {
    }
    public static final class color {
        /**  dark theme 
         */
        public static final int news_dark_bg=0x7f090000;
        public static final int news_dark_tx=0x7f090001;
        /**  light theme 
         */
        public static final int news_light_bg=0x7f090002;
        public static final int news_light_tx=0x7f090003;
    }
    public static final class dimen {
        public static final int fontsize_news_linknum=0x7f080001;
        public static final int fontsize_news_title=0x7f080000;
        public static final int fontsize_standard=0x7f080002;
    }
    public static final class drawable {
        public static final int bg_focus=0x7f020000;
        public static final int bg_widget_b50=0x7f020001;
        public static final int bg_widget_b80=0x7f020002;
        public static final int ic_foldar=0x7f020003;
        public static final int ic_menu_archive=0x7f020004;
        public static final int ic_menu_refresh=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int widget_button=0x7f020007;
        public static final int widget_down=0x7f020008;
        public static final int widget_up=0x7f020009;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f0a0012;
        public static final int ImageView01=0x7f0a0002;
        public static final int LinearLayout01=0x7f0a0001;
        public static final int LinearLayout02=0x7f0a0008;
        public static final int LinearLayout03=0x7f0a0004;
        public static final int TextView01=0x7f0a000b;
        public static final int TextView02=0x7f0a000e;
        public static final int category=0x7f0a0003;
        public static final int main=0x7f0a0000;
        public static final int news_date=0x7f0a0010;
        public static final int news_description=0x7f0a000d;
        public static final int news_l_i_n_k=0x7f0a000a;
        public static final int news_line=0x7f0a0007;
        public static final int news_link=0x7f0a0011;
        public static final int news_linknum=0x7f0a0009;
        public static final int news_list=0x7f0a0006;
        public static final int news_subject=0x7f0a000f;
        public static final int news_title=0x7f0a000c;
        public static final int update=0x7f0a0005;
        public static final int widget_background=0x7f0a0013;
        public static final int widget_down=0x7f0a0016;
        public static final int widget_up=0x7f0a0015;
        public static final int widget_updown_box=0x7f0a0014;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int news_row=0x7f030001;
        public static final int widget=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int theme_dark=0x7f070000;
        public static final int theme_light=0x7f070001;
    }
    public static final class xml {
        public static final int setting=0x7f040000;
        public static final int widget=0x7f040001;
    }
}
