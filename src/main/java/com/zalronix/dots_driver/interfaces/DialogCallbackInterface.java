/*
 * Declares one action with no arguments and no result, invoked through run().
 */
package com.zalronix.dots_driver.interfaces;

public interface DialogCallbackInterface {
    void run();
}
