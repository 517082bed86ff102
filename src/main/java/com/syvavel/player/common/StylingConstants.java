/*
 * String keys for a nested styling map, grouped by section in nested holder classes that cannot be
 * instantiated. MainStyle names the top-level sections, and ToasterStyle, ModalStyle, LoaderStyle,
 * TextStyle and ButtonStyle name the keys inside those sections.
 */
package com.syvavel.player.common;

public interface StylingConstants {
        /**
         * Top-level keys. Some of them, such as modal, loader, toaster, text and the two buttons,
         * hold the sections keyed by the classes below.
         */
        class MainStyle {
            public static final String PRIMARY_BUTTON = "primaryButton";
            public static final String SECONDARY_BUTTON = "secondaryButton";
            public static final String FONTS = "fonts";
            public static final String FONT_FAMILY = "fontFamily";
            public static final String TEXT = "text";
            public static final String MODAL = "modal";
            public static final String COLOR_SUCCESS = "colorSuccess";
            public static final String COLOR_DANGER = "colorDanger";
            public static final String COLOR_ACCENT = "colorAccent";
            public static final String COLOR_INFO = "colorInfo";
            public static final String LOADER = "loader";
            public static final String TOASTER = "toaster";

            private MainStyle() {
            }
        }

        /**
         * Its BG_COLOR is "background", while ModalStyle.BG_COLOR is "bgColor". Constants with the
         * same name do not share a key string across sections.
         */
        class ToasterStyle {
            public static final String BG_COLOR = "background";
            public static final String BORDER_RADIUS = "borderRadius";
            public static final String HEADING = "heading";
            public static final String MAX_TIME = "maxTime";
            public static final String TEXT = "text";

            private ToasterStyle() {
            }
        }

        class ModalStyle {
            public static final String BG_COLOR = "bgColor";
            public static final String BORDER_WIDTH = "borderWidth";
            public static final String HEADING = "heading";
            public static final String TEXT = "text";

            private ModalStyle() {
            }
        }

        /**
         * Loader keys cover background blur, masking, image and tips.
         */
        class LoaderStyle {
            public static final String BG_BLUR_RADIUS = "bgBlurRadius";
            public static final String COVER_RADIUS = "coverRadius";
            public static final String BG_MASK_COLOR = "bgMaskColor";
            public static final String BG_IMAGE = "bgImage";
            public static final String TIPS = "tips";

            private LoaderStyle() {
            }
        }

        /**
         * Text keys hold separate SIZE and SIZE_L entries next to family, weight and color.
         */
        class TextStyle {
            public static final String FONT_FAMILY = "fontFamily";
            public static final String SIZE = "size";
            public static final String SIZE_L = "size_l";
            public static final String WEIGHT = "weight";
            public static final String COLOR = "color";

            private TextStyle() {
            }
        }

        /**
         * Button colours come in inactive, active and hover variants, with a border width shared
         * by all states.
         */
        class ButtonStyle {
            public static final String INACTIVE_BACKGROUND = "inactiveBackground";
            public static final String ACTIVE_BACKGROUND = "activeBackground";
            public static final String HOVER_BACKGROUND = "hoverBackground";
            public static final String INACTIVE_BORDER_COLOR = "inactiveBorderColor";
            public static final String ACTIVE_BORDER_COLOR = "activeBorderColor";
            public static final String BORDER_WIDTH = "borderWidth";
            public static final String INACTIVE_COLOR = "inactiveColor";
            public static final String ACTIVE_COLOR = "activeColor";

            private ButtonStyle() {
            }
        }
    }
