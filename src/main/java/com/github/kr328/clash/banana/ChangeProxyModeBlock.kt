/*
 * Switches the tunnel mode by reading the session override from the manager, setting only its
 * mode, and writing the whole override back.
 */
package com.github.kr328.clash.banana

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.remote.IClashManager

class ChangeProxyModeBlock(private val mode: TunnelState.Mode) {
    suspend operator fun invoke(manager: IClashManager) {
        val override = manager.queryOverride(Clash.OverrideSlot.Session)
        override.mode = mode
        manager.patchOverride(Clash.OverrideSlot.Session, override)
    }
}
