/*
 * Base URL plus bootstrap image and URL strings; only bootstrap_url is read-only.
 */
package com.github.kr328.clash.banana.model

data class InitInfo(var base_url:String,
                    var bootstrap_img:String,
                    val bootstrap_url:String)
