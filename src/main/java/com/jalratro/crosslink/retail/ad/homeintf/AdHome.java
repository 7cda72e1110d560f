package com.jalratro.crosslink.retail.ad.homeintf;

import com.jalratro.crosslink.retail.ad.intf.Ad;

/**
 * <code>Ad</code>的本地Home接口.
 */
public interface AdHome extends Ad {
}
