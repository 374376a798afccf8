/*
 * Tests TranslitAlgorithm directly: how multi-letter output is capitalized, unmapped characters,
 * "№", and ultra mode together with "w".
 */
package fenlera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslitAlgorithmTest {
    @Test
    public void multiLetterCapitalsFollowTheCaseOfTheirNeighbours() {
        // In an all-caps word, "Щ" and "Ё" come out all caps; before lowercase letters, only the
        // first letter is capitalized.
        assertEquals("SCHI Schi VSYO Yozh", TranslitAlgorithm.transliterate("ЩИ Щи ВСЁ Ёж"));
    }

    @Test
    public void unmappedCharactersBecomeTildeAndNumeroBecomesHash() {
        assertEquals("~ #5 a~b", TranslitAlgorithm.transliterate("\u0454 №5 а\u00abб"));
    }

    @Test
    public void ultraModeKeepsTheLetterAfterWCommaLowercase() {
        TranslitAlgorithm.setUseW(true);
        TranslitAlgorithm.setUltraMode(true);
        try {
            assertEquals("borw,iIWi", TranslitAlgorithm.transliterate("борщи и ши"));
        } finally {
            TranslitAlgorithm.setUseW(false);
            TranslitAlgorithm.setUltraMode(false);
        }
    }
}
