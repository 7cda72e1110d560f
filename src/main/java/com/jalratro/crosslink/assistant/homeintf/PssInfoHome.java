/*
 * Home-interface alias of PssInfo that adds no members of its own.
 */
package com.jalratro.crosslink.assistant.homeintf;

import com.jalratro.crosslink.assistant.intf.PssInfo;

public interface PssInfoHome extends PssInfo {
}
