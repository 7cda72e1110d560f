/*
 * Home interface that inherits every Competitor operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.Competitor;

public interface CompetitorHome extends Competitor {
    // Home interface
}
