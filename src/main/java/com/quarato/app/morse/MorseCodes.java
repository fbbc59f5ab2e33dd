/*
 * Turns text into a timed sequence of on and off steps for blinking a light in Morse code. Each
 * MorseElement carries an active flag, meaning the light is on, and a duration in milliseconds
 * derived from a 500 ms unit; the nested Dot, Dash and gap classes preset both values in their
 * constructors. Per-letter lists of those elements are built once, and encode concatenates them in
 * text order. It adds a character gap after each non-space character and a word gap for each
 * space.
 */
package com.quarato.app.morse;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MorseCodes class: represents all of the morse codes for the 26 letters of the English alphabet.
 * Provides an encode method for turning an English-alphabet String into a list of flashes and
 * gaps (Morse-code) that the app can use to blink the flashlight.
 */

public class MorseCodes {

    // Time definitions
    private static final Long UNIT_MS = 500L;
    /**
     * With UNIT_MS at 500, dots and intra-character gaps last 500 ms, dashes and character gaps
     * 1500 ms, and word gaps 3500 ms; changing UNIT_MS scales them all together.
     */
    private static final Long DOT_MS = UNIT_MS;
    private static final Long DASH_MS = UNIT_MS * 3;
    private static final Long INTRA_CHAR_GAP_MS = UNIT_MS;
    private static final Long CHAR_GAP_MS = UNIT_MS * 3;
    private static final Long WORD_GAP_MS = UNIT_MS * 7;

    // MorseElement Letter constants
    private static final ArrayList<MorseElement> LETTER_A = /* Dot, Dash */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash()));

    /**
     * Letter lists alternate flashes with intra-character gaps and never end with a gap, since
     * encode adds the character gap itself. B lasts 1500 + 3 × 500 + 3 × 500 = 4500 ms.
     */
    private static final ArrayList<MorseElement> LETTER_B = /* Dash, Dot, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    /**
     * These lists are built once and shared, and encode adds the same element objects on every
     * call, so calling setActive or setDuration on an element taken from a result changes that
     * letter for every later encode.
     */
    private static final ArrayList<MorseElement> LETTER_C = /* Dash, Dot, Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_D = /* Dash, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    /**
     * E and T are single elements, not lists, so encode adds them with add instead of addAll; E is
     * one 500 ms flash.
     */
    private static final MorseElement LETTER_E = new Dot();

    private static final ArrayList<MorseElement> LETTER_F = /* Dot, Dot, Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_G = /* Dash, Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot()));

    /**
     * Four dots and three gaps: 4 × 500 + 3 × 500 = 3500 ms.
     */
    private static final ArrayList<MorseElement> LETTER_H = /* Dot, Dot, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_I = /* Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_J = /* Dot, Dash, Dash, Dash */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_K = /* Dash, Dot, Dash */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_L = /* Dot, Dash, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_M = /* Dash, Dash */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_N = /* Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot()));

    /**
     * Three dashes and two gaps: 3 × 1500 + 2 × 500 = 5500 ms.
     */
    private static final ArrayList<MorseElement> LETTER_O = /* Dash, Dash, Dash */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_P = /* Dot, Dash, Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot()));

    /**
     * Three dashes, one dot and three gaps: 4500 + 500 + 1500 = 6500 ms, the same length as J and
     * Y.
     */
    private static final ArrayList<MorseElement> LETTER_Q = /* Dash, Dash, Dot, Dash*/
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_R = /* Dot, Dash, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot()));

    private static final ArrayList<MorseElement> LETTER_S = /* Dot, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    /**
     * One 1500 ms flash, added with add like E.
     */
    private static final MorseElement LETTER_T = new Dash();

    private static final ArrayList<MorseElement> LETTER_U = /* Dot, Dot, Dash */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_V = /* Dot, Dot, Dot, Dash */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_W = /* Dot, Dash, Dash */
            new ArrayList<>(Arrays.asList(new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_X = /* Dash, Dot, Dot, Dash */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash()));

    private static final ArrayList<MorseElement> LETTER_Y = /* Dash, Dot, Dash, Dash */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dash()));

    /**
     * Two dashes, two dots and three gaps: 3000 + 1000 + 1500 = 5500 ms.
     */
    private static final ArrayList<MorseElement> LETTER_Z = /* Dash, Dash, Dot, Dot */
            new ArrayList<>(Arrays.asList(new Dash(), new IntraCharGap(),
                    new Dash(), new IntraCharGap(),
                    new Dot(), new IntraCharGap(),
                    new Dot()));

    /**
     * Dot object
     */
    private static class Dot extends MorseElement {

        /**
         * Active, so the light is on for DOT_MS, 500 ms.
         */
        public Dot() {
            this.setActive(true);
            this.setDuration(DOT_MS);
        }
    }

    /**
     * Dash object
     */
    private static class Dash extends MorseElement {

        /**
         * Active for DASH_MS, three times a dot, 1500 ms.
         */
        public Dash() {
            this.setActive(true);
            this.setDuration(DASH_MS);
        }
    }

    /**
     * Intra-character gap object
     */
    private static class IntraCharGap extends MorseElement {

        /**
         * Inactive for 500 ms; it separates the flashes inside one letter.
         */
        public IntraCharGap() {
            this.setActive(false);
            this.setDuration(INTRA_CHAR_GAP_MS);
        }
    }

    /**
     * Character gap object
     */
    private static class CharGap extends MorseElement {

        /**
         * Inactive for 1500 ms; encode adds one after every non-space character, including
         * characters it does not encode.
         */
        public CharGap() {
            this.setActive(false);
            this.setDuration(CHAR_GAP_MS);
        }
    }

    /**
     * Word gap object
     */
    private static class WordGap extends MorseElement {

        /**
         * Inactive for 3500 ms and added alone for each space. With the CharGap left by the letter
         * before it, the light stays off 1500 + 3500 = 5000 ms between words.
         */
        public WordGap() {
            this.setActive(false);
            this.setDuration(WORD_GAP_MS);
        }
    }

    /**
     * Method for turning an English phrase into a Morse-code phrase
     *
     * @param englishPhrase English phrase to encode to Morse-code version
     * @return ArrayList Morse-code equivalent to input phrase
     */
    public static ArrayList<MorseElement> encode(String englishPhrase) {
        // An empty string returns an empty list; a null argument throws NullPointerException at
        // the length call.
        ArrayList<MorseElement> morsePhrase = new ArrayList<>();

        // For each character of the string (only uppercase letters and spaces are encoded)...
        for (int i = 0; i < englishPhrase.length(); i++) {

            // Find and save the Morse-code -equivalent arraylist, with a gap after
            char letter = englishPhrase.charAt(i);
            // Only the space character itself counts; tabs and other whitespace fall to the switch
            // default.
            if (Character.toString(letter).equals(" ")) {
                morsePhrase.add(new WordGap());
            } else {
                // Only uppercase 'A' to 'Z' match. Lowercase letters, digits and punctuation reach
                // default and add no flash, though a CharGap still follows, so callers must
                // uppercase text before encoding it.
                switch (letter) {
                    case 'A':
                        // addAll appends the letter's shared element references, not new elements.
                        morsePhrase.addAll(LETTER_A);
                        break;
                    case 'B':
                        morsePhrase.addAll(LETTER_B);
                        break;
                    case 'C':
                        morsePhrase.addAll(LETTER_C);
                        break;
                    case 'D':
                        morsePhrase.addAll(LETTER_D);
                        break;
                    case 'E':
                        morsePhrase.add(LETTER_E);
                        break;
                    case 'F':
                        morsePhrase.addAll(LETTER_F);
                        break;
                    case 'G':
                        morsePhrase.addAll(LETTER_G);
                        break;
                    case 'H':
                        morsePhrase.addAll(LETTER_H);
                        break;
                    case 'I':
                        morsePhrase.addAll(LETTER_I);
                        break;
                    case 'J':
                        morsePhrase.addAll(LETTER_J);
                        break;
                    case 'K':
                        morsePhrase.addAll(LETTER_K);
                        break;
                    case 'L':
                        morsePhrase.addAll(LETTER_L);
                        break;
                    case 'M':
                        morsePhrase.addAll(LETTER_M);
                        break;
                    case 'N':
                        morsePhrase.addAll(LETTER_N);
                        break;
                    case 'O':
                        morsePhrase.addAll(LETTER_O);
                        break;
                    case 'P':
                        morsePhrase.addAll(LETTER_P);
                        break;
                    case 'Q':
                        morsePhrase.addAll(LETTER_Q);
                        break;
                    case 'R':
                        morsePhrase.addAll(LETTER_R);
                        break;
                    case 'S':
                        morsePhrase.addAll(LETTER_S);
                        break;
                    case 'T':
                        morsePhrase.add(LETTER_T);
                        break;
                    case 'U':
                        morsePhrase.addAll(LETTER_U);
                        break;
                    case 'V':
                        morsePhrase.addAll(LETTER_V);
                        break;
                    case 'W':
                        morsePhrase.addAll(LETTER_W);
                        break;
                    case 'X':
                        morsePhrase.addAll(LETTER_X);
                        break;
                    case 'Y':
                        morsePhrase.addAll(LETTER_Y);
                        break;
                    case 'Z':
                        morsePhrase.addAll(LETTER_Z);
                        break;
                    // An unmatched character adds nothing here, so it shows up only as the 1500 ms
                    // CharGap added below.
                    default:
                        break;
                }
                // Trace for "ET": Dot 500, CharGap 1500, Dash 1500, CharGap 1500, for 5000 ms in
                // total.
                morsePhrase.add(new CharGap());
            }
        }
        // When the text does not end in a space, the result ends with a 1500 ms CharGap, so the
        // light finishes off.
        return morsePhrase;
    }
}
