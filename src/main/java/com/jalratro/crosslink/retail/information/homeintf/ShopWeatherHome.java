/*
 * Marker interface that adds nothing to ShopWeather.
 */
package com.jalratro.crosslink.retail.information.homeintf;

import com.jalratro.crosslink.retail.information.intf.ShopWeather;

public interface ShopWeatherHome extends ShopWeather {
    
}
