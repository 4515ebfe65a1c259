package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296290;
        public static final int action_divider = 2131296292;
        public static final int action_image = 2131296293;
        public static final int action_text = 2131296299;
        public static final int actions = 2131296300;
        public static final int async = 2131296384;
        public static final int blocking = 2131296459;
        public static final int chronometer = 2131296660;
        public static final int forever = 2131297123;
        public static final int ghost_view = 2131297158;
        public static final int icon = 2131297243;
        public static final int icon_group = 2131297253;
        public static final int info = 2131297366;
        public static final int italic = 2131297446;
        public static final int line1 = 2131297522;
        public static final int line3 = 2131297528;
        public static final int normal = 2131297798;
        public static final int notification_background = 2131297810;
        public static final int notification_main_column = 2131297811;
        public static final int notification_main_column_container = 2131297812;
        public static final int parent_matrix = 2131297867;
        public static final int right_icon = 2131298138;
        public static final int right_side = 2131298139;
        public static final int save_image_matrix = 2131298167;
        public static final int save_non_transition_alpha = 2131298168;
        public static final int save_scale_type = 2131298169;
        public static final int tag_transition_group = 2131298508;
        public static final int text = 2131298528;
        public static final int text2 = 2131298530;
        public static final int time = 2131298604;
        public static final int title = 2131298609;
        public static final int transition_current_scene = 2131298655;
        public static final int transition_layout_save = 2131298656;
        public static final int transition_position = 2131298657;
        public static final int transition_scene_layoutid_cache = 2131298658;
        public static final int transition_transform = 2131298659;
    }
}
