/*
 * Home-interface alias of DocPrintRegister that adds no members of its own.
 */
package com.jalratro.crosslink.assistant.homeintf;

import com.jalratro.crosslink.assistant.intf.DocPrintRegister;

public interface DocPrintRegisterHome extends DocPrintRegister {
}
