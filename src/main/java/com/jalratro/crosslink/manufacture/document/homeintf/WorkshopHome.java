/*
 * Declares no members of its own and inherits every Workshop operation.
 */
package com.jalratro.crosslink.manufacture.document.homeintf;

import com.jalratro.crosslink.manufacture.document.intf.Workshop;

public interface WorkshopHome extends Workshop {

}
