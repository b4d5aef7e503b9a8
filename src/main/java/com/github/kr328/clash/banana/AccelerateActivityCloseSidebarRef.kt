package com.github.kr328.clash.banana

/**
 * Same behaviour as AccelerateActivityCloseSidebar: invoking it only closes the sidebar.
 */
class AccelerateActivityCloseSidebarRef(
    private val activity: AccelerateActivity
) : () -> Unit {
    override fun invoke() {
        activity.closeSidebar()
    }
}
