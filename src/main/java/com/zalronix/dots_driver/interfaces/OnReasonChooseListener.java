/*
 * select carries a ReasonModel with an item count; unSelect carries nothing.
 */
package com.zalronix.dots_driver.interfaces;

import com.zalronix.dots_driver.models.ReasonModel;

public interface OnReasonChooseListener {
    void select(ReasonModel reason, int itemCount);
    void unSelect();
}
