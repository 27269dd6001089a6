/*
 * Callback that reports a click by the clicked item's position.
 */
package com.melritix.claro.mybeat.interfaces

interface OnClickListener {
    fun onClick(position: Int)
}
