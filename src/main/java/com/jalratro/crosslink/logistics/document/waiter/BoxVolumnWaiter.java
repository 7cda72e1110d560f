package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.BoxVolumnHome;

/**
 * Serves BoxVolumnHome (the home's own spelling) with BoxVolumeWaiter: both homes are BoxVolume.
 */
public class BoxVolumnWaiter extends BoxVolumeWaiter implements BoxVolumnHome {
}
