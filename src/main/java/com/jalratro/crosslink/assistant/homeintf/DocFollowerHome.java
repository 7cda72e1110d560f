/*
 * Home-interface alias of DocFollower that adds no members of its own.
 */
package com.jalratro.crosslink.assistant.homeintf;

import com.jalratro.crosslink.assistant.intf.DocFollower;

public interface DocFollowerHome extends DocFollower {
}
