/*
 * Re-exposes UnboxNote unchanged and declares no members of its own.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.UnboxNote;

public interface UnboxNoteHome extends UnboxNote {
}
