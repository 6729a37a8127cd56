package com.velnenor.smartwear.swr30;

public final class R {
    public static final class attr {
        /** The minimum API version of the extension. */
        public static final int swr30ExtensionMinApiVersion = 0x7f010000;
        /** The extension name. */
        public static final int swr30ControlName = 0x7f010001;
        /** The extension preview image. */
        public static final int swr30ControlPreviewImage = 0x7f010002;
        /** The name shown for controls provided by this extension. */
        public static final int swr30ControlLabel = 0x7f010003;
    }
    public static final class dimen {
        public static final int swr30_display_size_longest = 0x7f060000;
        public static final int swr30_display_size_shortest = 0x7f060001;
        public static final int swr30_text_size_small = 0x7f060002;
        public static final int swr30_text_size_medium = 0x7f060003;
        public static final int swr30_text_size_large = 0x7f060004;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
    }
    public static final class styleable {
        /** Attribute declaration for SWR30 attributes. */
        public static final int[] SWR30Attrs = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link com.velnenor.smartwear.swr30.R.attr#swr30ExtensionMinApiVersion}
          attribute's value can be found in the {@link #SWR30Attrs} array.
         */
        public static final int SWR30Attrs_swr30ExtensionMinApiVersion = 0;
        /**
          <p>This symbol is the offset where the {@link com.velnenor.smartwear.swr30.R.attr#swr30ControlName}
          attribute's value can be found in the {@link #SWR30Attrs} array.
         */
        public static final int SWR30Attrs_swr30ControlName = 1;
        /**
          <p>This symbol is the offset where the {@link com.velnenor.smartwear.swr30.R.attr#swr30ControlPreviewImage}
          attribute's value can be found in the {@link #SWR30Attrs} array.
         */
        public static final int SWR30Attrs_swr30ControlPreviewImage = 2;
        /**
          <p>This symbol is the offset where the {@link com.velnenor.smartwear.swr30.R.attr#swr30ControlLabel}
          attribute's value can be found in the {@link #SWR30Attrs} array.
         */
        public static final int SWR30Attrs_swr30ControlLabel = 3;
    };
}
