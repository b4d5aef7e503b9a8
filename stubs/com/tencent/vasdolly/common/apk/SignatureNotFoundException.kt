// Replacement for a channel-reading library's exception (not served by any registry).
package com.tencent.vasdolly.common.apk

class SignatureNotFoundException(message: String) : Exception(message)
