package androidx.core;

/**
 * The R an Android build generates for the androidx.core library: the attribute and view-tag ids
 * that its NestedScrollView (CodeCard's base) and ViewCompat read. The resources behind them are
 * declared in res/values (attrs.xml, ids.xml) and pinned to these values by public.xml.
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int nestedScrollViewStyle = 0x7f010000;
    }

    public static final class id {
        private id() {}

        public static int accessibility_custom_action_0 = 0x7f0a0000;

        public static int accessibility_custom_action_1 = 0x7f0a0001;

        public static int accessibility_custom_action_2 = 0x7f0a0002;

        public static int accessibility_custom_action_3 = 0x7f0a0003;

        public static int accessibility_custom_action_4 = 0x7f0a0004;

        public static int accessibility_custom_action_5 = 0x7f0a0005;

        public static int accessibility_custom_action_6 = 0x7f0a0006;

        public static int accessibility_custom_action_7 = 0x7f0a0007;

        public static int accessibility_custom_action_8 = 0x7f0a0008;

        public static int accessibility_custom_action_9 = 0x7f0a0009;

        public static int accessibility_custom_action_10 = 0x7f0a000a;

        public static int accessibility_custom_action_11 = 0x7f0a000b;

        public static int accessibility_custom_action_12 = 0x7f0a000c;

        public static int accessibility_custom_action_13 = 0x7f0a000d;

        public static int accessibility_custom_action_14 = 0x7f0a000e;

        public static int accessibility_custom_action_15 = 0x7f0a000f;

        public static int accessibility_custom_action_16 = 0x7f0a0010;

        public static int accessibility_custom_action_17 = 0x7f0a0011;

        public static int accessibility_custom_action_18 = 0x7f0a0012;

        public static int accessibility_custom_action_19 = 0x7f0a0013;

        public static int accessibility_custom_action_20 = 0x7f0a0014;

        public static int accessibility_custom_action_21 = 0x7f0a0015;

        public static int accessibility_custom_action_22 = 0x7f0a0016;

        public static int accessibility_custom_action_23 = 0x7f0a0017;

        public static int accessibility_custom_action_24 = 0x7f0a0018;

        public static int accessibility_custom_action_25 = 0x7f0a0019;

        public static int accessibility_custom_action_26 = 0x7f0a001a;

        public static int accessibility_custom_action_27 = 0x7f0a001b;

        public static int accessibility_custom_action_28 = 0x7f0a001c;

        public static int accessibility_custom_action_29 = 0x7f0a001d;

        public static int accessibility_custom_action_30 = 0x7f0a001e;

        public static int accessibility_custom_action_31 = 0x7f0a001f;

        public static int accessibility_action_clickable_span = 0x7f0a0020;

        public static int tag_accessibility_actions = 0x7f0a0021;

        public static int tag_accessibility_clickable_spans = 0x7f0a0022;

        public static int tag_accessibility_heading = 0x7f0a0023;

        public static int tag_accessibility_pane_title = 0x7f0a0024;

        public static int tag_on_receive_content_listener = 0x7f0a0025;

        public static int tag_on_receive_content_mime_types = 0x7f0a0026;

        public static int tag_screen_reader_focusable = 0x7f0a0027;

        public static int tag_state_description = 0x7f0a0028;

        public static int tag_unhandled_key_listeners = 0x7f0a0029;
    }
}
