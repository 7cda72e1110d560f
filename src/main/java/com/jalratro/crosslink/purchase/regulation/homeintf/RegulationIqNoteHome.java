/*
 * Adds no members; its whole contract is inherited from RegulationIqNote.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationIqNote;

public interface RegulationIqNoteHome extends
		RegulationIqNote {

}
