/*
 * Initializes line data by delegating to showLineInfo with a false flag.
 */
package com.github.kr328.clash.banana

internal suspend fun LinesActivity.initDataLines() {
    showLineInfo(false)
}
