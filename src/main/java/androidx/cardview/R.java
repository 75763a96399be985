package androidx.cardview;

public final class R {
    private R() {

    }

    public static final class attr {
        private attr() {
        }

        /** Default card view style.
         */
        public static final int cardViewStyle = 0x7f04004e;

        /**
         * The radius of card corners.
         */
        public static final int cardCornerRadius = 0x7f040049;

        /**
         * Background color of the card.
         */
        public static final int cardBackgroundColor = 0x7f040048;

        /**
         * Default padding for the card content, in pixels.
         */
        public static final int contentPadding = 0x7f04006a;

        /**
         * Left padding for the card content, in pixels.
         */
        public static final int contentPaddingLeft = 0x7f04006c;

        /**
         * Right padding for the card content, in pixels.
         */
        public static final int contentPaddingRight = 0x7f04006d;

        /**
         * Top padding for the card content, in pixels.
         */
        public static final int contentPaddingTop = 0x7f04006e;

        /**
         * Bottom padding for the card content, in pixels.
         */
        public static final int contentPaddingBottom = 0x7f04006b;

        /**
         * Card elevation.
         */
        public static final int cardElevation = 0x7f04004a;

        /**
         * Card max elevation.
         */
        public static final int cardMaxElevation = 0x7f04004b;

        /**
         * Card's preventing corner overlap feature.
         */
        public static final int cardPreventCornerOverlap = 0x7f04004c;

        /**
         * Card's adding compat padding feature.
         */
        public static final int cardUseCompatPadding = 0x7f04004d;
    }

    public static final class dimen {
        private dimen() {
        }

        /**
         * Compat shadow size
         */
        public static final int cardview_compat_inset_shadow = 0x7f070053;

        /**
         * default elevation attribute value
         */
        public static final int cardview_default_elevation = 0x7f070054;

        /**
         * default radius attribute value
         */
        public static final int cardview_default_radius = 0x7f070055;
    }

    public static final class style {
        private style() {
        }

        /**
         * Light card style.
         */
        public static final int CardView_Light = 0x7f1100a5;

        /**
         * Dark card style.
         */
        public static final int CardView_Dark = 0x7f1100a4;

        /**
         * Base configuration of card views.
         */
        public static final int Base_CardView = 0x7f11000b;

        /** Default card view style.
         */
        public static final int CardView = 0x7f1100a3;
    }

    public static final class styleable {
        private styleable() {
        }

        /**
         * Attribute mapping.
         */
      public static final int[] CardView = {
	0x0101013f, 0x01010140, 0x7f040048, 0x7f040049,
	0x7f04004a, 0x7f04004b, 0x7f04004c, 0x7f04004d,
	0x7f04006a, 0x7f04006b, 0x7f04006c, 0x7f04006d,
	0x7f04006e
};

        /**
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;

        /**
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;

        /**
         * The background color of the card.
         *
         * @attr name cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor = 2;

        /**
         * The radius of card corners.
         *
         * @attr name cardCornerRadius
         */
        public static final int CardView_cardCornerRadius = 3;

        /**
         * Default padding for the card content, in pixels.
         *
         * @attr name contentPadding
         */
        public static final int CardView_contentPadding = 8;

        /**
         * Bottom padding for the card content, in pixels.
         *
         * @attr name contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom = 9;

        /**
         * Left padding for the card content, in pixels.
         *
         * @attr name contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft = 10;

        /**
         * Right padding for the card content, in pixels.
         *
         * @attr name contentPaddingRight
         */
        public static final int CardView_contentPaddingRight = 11;

        /**
         * Top padding for the card content, in pixels.
         *
         * @attr name contentPaddingTop
         */
        public static final int CardView_contentPaddingTop = 12;

        /**
         * Card elevation.
         *
         * @attr name cardElevation
         */
        public static final int CardView_cardElevation = 4;

        /**
         * Card max elevation.
         *
         * @attr name cardMaxElevation
         */
        public static final int CardView_cardMaxElevation = 5;

        /**
         * Card's preventing corner overlap feature.
         *
         * @attr name cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap = 6;

        /**
         * Card's adding compat padding feature.
         *
         * @attr name cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding = 7;
    }

    public static final class color {
        private color() {
        }

        /** Card background colors.
         */
        public static final int cardview_dark_background = 0x7f06002d;
        public static final int cardview_light_background = 0x7f06002e;

        /** Shadow colors.
         */
        public static final int cardview_shadow_end_color = 0x7f06002f;
        public static final int cardview_shadow_start_color = 0x7f060030;
    }
}
