package com.lorralio.nadirjardi;

/**
 * The attribute arrays that custom views read.
 */
final class Attributes {
    private Attributes() {
    }

    static final class Styleable {
        /**
         * adjust, heightRatio, ratioViewId, widthRatio: aapt keeps them in this order (attrs.xml
         * declares them so), which is the order AspectRatioImageView reads.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
