package com.beldaria.hm;

/**
 * The attribute arrays that the app's views read, under the names their code uses. They are the
 * arrays aapt makes in {@link R.styleable}; the order of their entries is fixed by attrs.xml.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class styleable {

        private styleable() {
        }

        /** 0 aspectMatch (flags), 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
