/*
 * Adapts AccelerateActivity.closeSidebar into a no-argument function value that callers can
 * invoke.
 */
package com.github.kr328.clash.banana

class AccelerateActivityCloseSidebar(
    private val activity: AccelerateActivity
) : () -> Unit {
    override fun invoke() {
        this.activity.closeSidebar()
    }
}
