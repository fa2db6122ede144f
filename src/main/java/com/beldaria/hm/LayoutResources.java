package com.beldaria.hm;

/**
 * The attribute arrays that the app's layouts read, under the names their code uses. They are the
 * arrays aapt makes in {@link R.styleable}.
 */
public final class LayoutResources {

    private LayoutResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** 0 duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
