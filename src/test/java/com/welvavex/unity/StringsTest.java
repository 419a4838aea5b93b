/*
 * Checks the platform's string lookup against the program's resources: plain and formatted strings
 * looked up by resource id, and plural forms chosen by quantity. TestApp starts the program once
 * for the class, before these lookups go through Platform.getInstance.
 */
package com.welvavex.unity;

import com.welvavex.common.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringsTest {

    /** The program's own platform, as it starts: a second one would replace the running program's managers. */
    @BeforeAll
    static void startProgram() {
        TestApp.INSTANCE.start();
    }

    @Test
    void getStringReturnsTheTextWithAndWithoutArguments() {
        assertEquals("Cancel", Platform.getInstance().getString(R.string.cancel));
        assertEquals("Attachments (3)", Platform.getInstance().getString(R.string.attachments_title, 3));
    }

    @Test
    void getQuantityStringReturnsTheTextForOneAndForMany() {
        // The second argument picks the plural form and the third fills it in: 1 gives the
        // singular text, 5 the plural.
        assertEquals("1 item added", Platform.getInstance().getQuantityString(R.plurals.message_items_added, 1, 1));
        assertEquals("5 items added", Platform.getInstance().getQuantityString(R.plurals.message_items_added, 5, 5));
    }
}
