/*
 * Empty interface that inherits every ShopRestock operation unchanged.
 */
package com.jalratro.crosslink.retail.restock.homeintf;

import com.jalratro.crosslink.retail.restock.intf.ShopRestock;

public interface ShopRestockHome extends ShopRestock
{
}
