package com.jalratro.crosslink.purchase.document.homeintf;

import com.jalratro.crosslink.purchase.document.intf.VenderLoad;

/**
 * <small>Home interface for VenderLoad.</small>
 */
public interface VenderLoadHome extends VenderLoad {
}
