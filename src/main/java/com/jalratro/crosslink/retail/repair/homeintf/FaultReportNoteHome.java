/*
 * Adds no members of its own and exposes exactly the FaultReportNote operations.
 */
package com.jalratro.crosslink.retail.repair.homeintf;

import com.jalratro.crosslink.retail.repair.intf.FaultReportNote;

public interface FaultReportNoteHome extends FaultReportNote {
}
