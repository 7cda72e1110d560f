/*
 * Home-side type that adds no members to the Barcode operations.
 */
package com.jalratro.crosslink.product.barcode.homeintf;

import com.jalratro.crosslink.product.barcode.intf.Barcode;

public interface BarcodeHome extends Barcode {
}
