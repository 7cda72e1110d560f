/*
 * Home-side type that adds nothing to the BarcodeControl operations.
 */
package com.jalratro.crosslink.product.barcode.homeintf;

import com.jalratro.crosslink.product.barcode.intf.BarcodeControl;

public interface BarcodeControlHome extends BarcodeControl {
}
