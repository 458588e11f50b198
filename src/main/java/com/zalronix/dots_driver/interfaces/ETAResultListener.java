/*
 * Receives an arrival estimate and a distance, both passed as strings.
 */
package com.zalronix.dots_driver.interfaces;

public interface ETAResultListener {
    void onETAResult(String eta,String distance);
}
