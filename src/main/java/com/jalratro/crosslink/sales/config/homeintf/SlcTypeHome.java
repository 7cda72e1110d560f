/*
 * Home-side type for SlcType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.SlcType;

public interface SlcTypeHome
    extends SlcType {
}
