/*
 * Extends BoxVolume without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.BoxVolume;

public interface BoxVolumeHome extends BoxVolume {
    

}
