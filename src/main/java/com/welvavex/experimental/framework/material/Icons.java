package com.welvavex.experimental.framework.material;

import de.jensd.fx.glyphs.GlyphIcons;

/**
 * The glyphs of the material icons font (MaterialIcons-Regular.ttf, which widgets/Icon.kt loads)
 * that the screens show, with their code points in that font. A Java enum, because its name()
 * is what GlyphIcons asks for.
 */
public enum Icons implements GlyphIcons {
    add("\ue145"),
    android("\ue859"),
    arrow_back("\ue5c4"),
    chevron_right("\ue5cc"),
    close("\ue5cd"),
    date_range("\ue916"),
    expand_less("\ue5ce"),
    expand_more("\ue5cf"),
    file_download("\ue2c4"),
    more_vert("\ue5d4"),
    search("\ue8b6"),
    undo("\ue166"),
    visibility("\ue8f4"),
    visibility_off("\ue8f5");

    private final String unicode;

    Icons(String unicode) {
        this.unicode = unicode;
    }

    @Override
    public String unicode() {
        return unicode;
    }

    @Override
    public String fontFamily() {
        return "'Material Icons'";
    }
}
