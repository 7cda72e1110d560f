package com.jalratro.crosslink.maintenance.homeintf;

import com.jalratro.crosslink.maintenance.intf.AccountBookArchive;

/**
 * This is the AccountBookArchiveHome interface.
 */
public interface AccountBookArchiveHome extends AccountBookArchive {

}
