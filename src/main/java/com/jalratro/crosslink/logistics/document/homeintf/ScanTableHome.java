/*
 * Extends ScanTable without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.ScanTable;

public interface ScanTableHome extends ScanTable {
    

}
