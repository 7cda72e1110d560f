/*
 * Adds no members; its whole contract is inherited from RegulationOqNote.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationOqNote;

public interface RegulationOqNoteHome extends
		RegulationOqNote {

}
