/*
 * Checks GoogleFont's derived strings on fonts built by the font helper. The helper gives every
 * font the same two file URLs, so only the family, the flag and the subsets vary.
 */
package com.valnovan.fontasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleFontTest {

    private static GoogleFont font(String family, boolean isJapanese, String... subsets) {
        GoogleFont font = new GoogleFont();
        font.setFamily(family, isJapanese);
        HashMap<String, String> files = new HashMap<>();
        files.put("700italic", "http://127.0.0.1/files/RobotoMono-BoldItalic.ttf?v=2");
        files.put("regular", "http://127.0.0.1/files/RobotoMono.otf");
        font.setFiles(files);
        font.setSubsets(new ArrayList<>(List.of(subsets)));
        return font;
    }

    @Test
    public void displayNamesFileNamesAndSubsetTexts() {
        GoogleFont roboto = font("Roboto", false, "latin");
        assertEquals("Roboto Regular", roboto.getDisplayName("regular"));
        // The bare "italic" variant has an empty weight, so no weight word is added.
        assertEquals("Roboto Italic", roboto.getDisplayName("italic"));
        assertEquals("Roboto Bold Italic", roboto.getDisplayName("700italic"));
        assertEquals("Roboto Thin", roboto.getDisplayName("100"));
        assertEquals("Roboto ExtraBold", roboto.getDisplayName("800"));
        assertEquals("Roboto SemiBold Italic", roboto.getDisplayName("600italic"));

        GoogleFont mono = font("Roboto Mono", false, "latin");
        // "?v=2" is dropped before the extension is read, and "regular" takes the .otf of its own
        // URL.
        assertEquals("RobotoMono-700italic.ttf", mono.getPreferredFileName("700italic"));
        assertEquals("RobotoMono-regular.otf", mono.getPreferredFileName("regular"));
        // Different families with the same variant get different names because the family's
        // letters lead the name.
        assertNotEquals(mono.getPreferredFileName("regular"), font("Roboto Slab", false).getPreferredFileName("regular"));

        assertNull(roboto.getSubsetText());
        String arabic = font("A", false, "latin", "arabic").getSubsetText();
        String japanese = font("J", false, "japanese").getSubsetText();
        // Without the japanese flag, the first known subset in the font's order wins. With the
        // flag, japanese wins when present, and otherwise order decides, as font D shows.
        assertEquals(arabic, font("B", false, "arabic", "japanese").getSubsetText());
        assertEquals(japanese, font("C", true, "arabic", "japanese").getSubsetText());
        assertEquals(arabic, font("D", true, "arabic", "korean").getSubsetText());
        assertNotEquals(arabic, japanese);
    }
}
