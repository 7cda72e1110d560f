/*
 * Home-side type that adds no members to the BarcodeResource operations.
 */
package com.jalratro.crosslink.product.barcode.homeintf;

import com.jalratro.crosslink.product.barcode.intf.BarcodeResource;

public interface BarcodeResourceHome extends BarcodeResource {
}
