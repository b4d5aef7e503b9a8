// Stand-in for the proxy service's profile model (not served by any registry).
package com.github.kr328.clash.service.model

import java.util.UUID

/** A subscription profile: imported once its source has been downloaded, active when in use. */
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    var source: String,
    val interval: Long,
    val active: Boolean,
    val imported: Boolean,
) {
    enum class Type { File, Url, External }
}
