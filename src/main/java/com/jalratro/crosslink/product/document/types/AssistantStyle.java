package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Assistant Style
 * </p>
 */
public interface AssistantStyle {

    /** Id String: ASSIS_STYLE*/
    public static final String ID_STRING = "ASSIS_STYLE";

}
