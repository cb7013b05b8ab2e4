package com.talrotra.pos.plugins

import com.getcapacitor.JSObject

import kotlin.comparisons.compareValues

class ScanLanPrintersAddressComparator : Comparator<JSObject> {
    override fun compare(a: JSObject, b: JSObject): Int =
        compareValues(a.optString("address"), b.optString("address"))
}
