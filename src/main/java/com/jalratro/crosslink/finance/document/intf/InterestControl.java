package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * <p>
 * Title: InterestControl
 * </p>
 */
public interface InterestControl extends EntityMonoReadable, EntityListable {

}
