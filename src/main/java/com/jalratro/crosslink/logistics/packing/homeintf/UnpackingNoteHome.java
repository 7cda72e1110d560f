/*
 * Adds no members; gives UnpackingNote's operations a separate home type.
 */
package com.jalratro.crosslink.logistics.packing.homeintf;

import com.jalratro.crosslink.logistics.packing.intf.UnpackingNote;

public interface UnpackingNoteHome extends UnpackingNote {
}
