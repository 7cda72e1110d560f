/*
 * Extends ProductVolume without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.ProductVolume;

public interface ProductVolumeHome extends ProductVolume {
    

}
