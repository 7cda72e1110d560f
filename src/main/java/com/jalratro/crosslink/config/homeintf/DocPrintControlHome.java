/*
 * Interface adding nothing to DocPrintControl; it only inherits its methods.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.DocPrintControl;

public interface DocPrintControlHome extends DocPrintControl {
}
