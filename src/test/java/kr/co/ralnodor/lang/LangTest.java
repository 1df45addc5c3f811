/*
 * Checks Lang's translation table with English as the device locale. Shipped Korean sentences
 * translate even with extra spaces and line breaks, unknown text passes through unchanged, and a
 * chosen language survives a new init.
 */
package kr.co.ralnodor.lang;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangTest {

    @Test
    public void translatesShippedSentencesIgnoringWhitespace() {
        Locale.setDefault(Locale.ENGLISH);
        Lang.init(RuntimeEnvironment.getApplication());

        assertEquals("en", Lang.getCurrentLang());
        assertEquals("Hello", Lang.trans("안녕하세요"));
        // Leading, trailing and inner whitespace, including a newline, are ignored when matching.
        assertEquals("Enter device number", Lang.trans(" 기기 번호\n입력 "));
        assertEquals("no entry", Lang.trans("no entry"));

        // an entry without the current language gives the sentence as it was
        Lang.setCurrentLang("fr");
        assertEquals("기기 번호 입력", Lang.trans("기기 번호 입력"));
    }

    @Test
    public void theChosenLanguageHoldsAtTheNextStart() {
        Locale.setDefault(Locale.ENGLISH);
        Lang.init(RuntimeEnvironment.getApplication());
        // Chosen after the first init; the second init must keep it instead of falling back to the
        // English locale.
        Lang.setCurrentLang("ko");
        Lang.init(RuntimeEnvironment.getApplication());
        assertEquals("ko", Lang.getCurrentLang());
    }
}
