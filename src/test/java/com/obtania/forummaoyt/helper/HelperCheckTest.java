/*
 * Robolectric tests of HelperCheck's e-mail, nickname and password validators, using values just
 * inside and just outside each rule.
 */
package com.obtania.forummaoyt.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperCheckTest {

    private final HelperCheck check = HelperCheck.getInstance();

    @Test
    public void emailNeedsNameAtAndDottedDomain() {
        assertTrue(check.checkEmail("li.ming@mail.example.com"));
        // A domain without a dot is rejected. A null address returns false rather than throwing.
        assertFalse(check.checkEmail("li.ming@example"));
        assertFalse(check.checkEmail("li ming@example.com"));
        assertFalse(check.checkEmail(null));
    }

    @Test
    public void nicknameStartsWithLetterAndHas6To16WordCharacters() {
        // Trader_01 has nine characters. Trade, at five, is below the minimum, and
        // Trader_0123456789, at seventeen, is above the maximum. The hyphen is not a word
        // character.
        assertTrue(check.checkNickName("Trader_01"));
        assertFalse(check.checkNickName("1trader"));
        assertFalse(check.checkNickName("Trade"));
        assertFalse(check.checkNickName("Trader_0123456789"));
        assertFalse(check.checkNickName("Trader-01"));
    }

    @Test
    public void passwordHas6To16CharactersWithoutBlanks() {
        assertTrue(check.checkPassword("aB3$x9"));
        // Sixteen characters is the inclusive upper bound, while seventeen is rejected. A space
        // anywhere fails the check.
        assertTrue(check.checkPassword("abcdefghijklmnop"));
        assertFalse(check.checkPassword("abc12"));
        assertFalse(check.checkPassword("abcdefghijklmnopq"));
        assertFalse(check.checkPassword("abc 123"));
    }
}
