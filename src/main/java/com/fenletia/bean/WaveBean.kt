/*
 * Mutable holder pairing a list of heights with a sample string; both start null.
 */
package com.fenletia.bean

class WaveBean {
    var list: List<Double>? = null
    var sample: String? = null
}
