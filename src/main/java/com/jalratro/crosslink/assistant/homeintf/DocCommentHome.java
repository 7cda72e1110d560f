/*
 * Home-interface alias of DocComment that adds no members of its own.
 */
package com.jalratro.crosslink.assistant.homeintf;

import com.jalratro.crosslink.assistant.intf.DocComment;

public interface DocCommentHome extends DocComment {
}
