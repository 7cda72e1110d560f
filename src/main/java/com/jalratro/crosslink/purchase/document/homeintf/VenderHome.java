package com.jalratro.crosslink.purchase.document.homeintf;

import com.jalratro.crosslink.purchase.document.intf.Vender;

/**
 * <small>Home interface for Vender.</small>
 */
public interface VenderHome extends Vender {
}
