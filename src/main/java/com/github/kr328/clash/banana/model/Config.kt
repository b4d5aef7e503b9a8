/*
 * Mutable holder for bootstrap size, level descriptions and navigation entries, held in nested
 * beans. Every field starts as null, or zero for the bootstrap width and height, until it is
 * filled in.
 */
package com.github.kr328.clash.banana.model

class Config {
    var bootstrap: com.github.kr328.clash.banana.model.Config.BootstrapBean? = null
    var levelDesc: com.github.kr328.clash.banana.model.Config.LevelDescBean? = null
    var nav: List<com.github.kr328.clash.banana.model.Config.NavBean>? = null

    class LevelDescBean {
        var l0: String? = null
        var l1: String? = null
        var l2: String? = null
        var l3: String? = null
    }

    class BootstrapBean {
        var height = 0
        var width = 0
    }

    class NavBean {
        var color: String? = null
        var desc: String? = null
        var link: String? = null
    }
}
