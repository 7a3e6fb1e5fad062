package com.jalberix.intro;

public final class R {

    private R() {}

    public static final class styleable {

        private styleable() {}

        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0x00000000;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 0x00000001;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 0x00000002;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 0x00000003;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 0x00000004;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 0x00000005;
        public static final int[] ViewPagerIndicator = new int[]{
                attr.vpiCirclePageIndicatorStyle,
                attr.vpiIconPageIndicatorStyle,
                attr.vpiLinePageIndicatorStyle,
                attr.vpiTabPageIndicatorStyle,
                attr.vpiTitlePageIndicatorStyle,
                attr.vpiUnderlinePageIndicatorStyle
        };
        public static final int CirclePageIndicator_android_background = 0x00000001;
        public static final int CirclePageIndicator_android_orientation = 0x00000000;
        public static final int CirclePageIndicator_centered = 0x00000002;
        public static final int CirclePageIndicator_pageColor = 0x00000003;
        public static final int CirclePageIndicator_radius = 0x00000004;
        public static final int CirclePageIndicator_snap = 0x00000005;
        public static final int CirclePageIndicator_vpiFillColor = 0x00000006;
        public static final int CirclePageIndicator_vpiStrokeColor = 0x00000007;
        public static final int CirclePageIndicator_vpiStrokeWidth = 0x00000008;
        public static final int[] CirclePageIndicator = new int[]{
                android.R.attr.orientation,
                android.R.attr.background,
                attr.centered,
                attr.pageColor,
                attr.radius,
                attr.snap,
                attr.vpiFillColor,
                attr.vpiStrokeColor,
                attr.vpiStrokeWidth
        };
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 0x7f0d0025;
    }

    public static final class integer {

        private integer() {
        }

        public static final int default_circle_indicator_orientation = 0x7f0a0006;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int default_circle_indicator_radius = 0x7f070054;
        public static final int default_circle_indicator_stroke_width = 0x7f070055;
    }

    public static final class color {

        private color() {
        }

        public static final int default_circle_indicator_fill_color = 0x7f060053;
        public static final int default_circle_indicator_page_color = 0x7f060054;
        public static final int default_circle_indicator_stroke_color = 0x7f060055;
        public static final int tutorial_skip_button_color = 0x7f0600d0;
    }

    public static final class bool {

        private bool() {
        }

        public static final int default_circle_indicator_centered = 0x7f050004;
        public static final int default_circle_indicator_snap = 0x7f050005;
    }

    public static final class attr {

        private attr() {
        }

        public static final int centered = 0x7f04005c;
        public static final int pageColor = 0x7f040197;
        public static final int radius = 0x7f0401aa;
        public static final int selectedColor = 0x7f0401b9;
        public static final int snap = 0x7f0401c3;
        public static final int unselectedColor = 0x7f04021e;
        public static final int vpiCirclePageIndicatorStyle = 0x7f040225;
        public static final int vpiFillColor = 0x7f040226;
        public static final int vpiIconPageIndicatorStyle = 0x7f040227;
        public static final int vpiLinePageIndicatorStyle = 0x7f040228;
        public static final int vpiStrokeColor = 0x7f040229;
        public static final int vpiStrokeWidth = 0x7f04022a;
        public static final int vpiTabPageIndicatorStyle = 0x7f04022b;
        public static final int vpiTitlePageIndicatorStyle = 0x7f04022c;
        public static final int vpiUnderlinePageIndicatorStyle = 0x7f04022d;
    }
}
