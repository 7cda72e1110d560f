/*
 * Home interface for goods moving notes; it declares nothing beyond GoodsMovingNote.
 */
package com.jalratro.crosslink.logistics.moving.homeintf;

import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingNote;

public interface GoodsMovingNoteHome extends GoodsMovingNote {
}
