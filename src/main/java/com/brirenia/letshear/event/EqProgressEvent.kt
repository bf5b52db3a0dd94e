package com.brirenia.letshear.event

class EqProgressEvent {
    /**
     * Band index, 0 to 9.
     */
    var position: Int = 0

    /**
     * Signed gain of that band in dB.
     */
    var progress: Int = 0
}
