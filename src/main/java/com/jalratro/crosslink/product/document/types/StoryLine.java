package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Story Line
 * </p>
 */
public interface StoryLine {

    /** Id String: STORY_LINE*/
    public static final String ID_STRING = "STORY_LINE";

}
