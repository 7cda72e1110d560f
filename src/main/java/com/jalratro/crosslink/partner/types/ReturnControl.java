/*
 * Return control codes for RTN_CTRL: N none, Q quantity, V value and C customized.
 */
package com.jalratro.crosslink.partner.types;

public interface ReturnControl {
    String ID_STRING = "RTN_CTRL";

    final String NONE = "N";

    final String QUANTITY = "Q";

    final String VALUE = "V";

    final String CUSTOMIZED = "C";
}
