/*
 * Home-side interface that only inherits the BrowserDispatch contract.
 */
package com.jalratro.crosslink.victor.config.homeintf;

import com.jalratro.crosslink.victor.config.intf.BrowserDispatch;

public interface BrowserDispatchHome extends BrowserDispatch {}
