/*
 * Home interface for print log listing; declares nothing beyond DocPrintLog.
 */
package com.jalratro.crosslink.business.homeintf;

import com.jalratro.crosslink.business.intf.DocPrintLog;

public interface DocPrintLogHome extends DocPrintLog {	
}
