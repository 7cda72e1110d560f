/*
 * Extends EgnStrUtil with getResolveListener, marked TxMode.READ and allowed to throw any
 * Exception.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.EgnStrUtil;
import com.jalratro.econnect.db.ResolveListener;
import com.jalratro.econnect.plant.TxMode;

public interface EgnStrUtilHome extends EgnStrUtil {

	@TxMode(TxMode.READ)
	ResolveListener getResolveListener() throws Exception;

}
