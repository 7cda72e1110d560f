package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.InterestControlReadme;

/**
 * <p>
 * Title: InterestControlReadme
 * </p>
 */
public interface InterestControlReadmeHome extends InterestControlReadme {

}
