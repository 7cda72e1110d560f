/*
 * Declares no members of its own and inherits every WorkGroup operation.
 */
package com.jalratro.crosslink.manufacture.document.homeintf;

import com.jalratro.crosslink.manufacture.document.intf.WorkGroup;

public interface WorkGroupHome extends WorkGroup {

}
