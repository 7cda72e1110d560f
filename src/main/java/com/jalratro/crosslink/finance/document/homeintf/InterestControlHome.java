package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.InterestControl;

/**
 * <p>
 * Title: InterestControl
 * </p>
 */
public interface InterestControlHome extends InterestControl {
	
}
