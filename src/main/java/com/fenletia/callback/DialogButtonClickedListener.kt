/*
 * Callback for two-button dialogs; CommandDialog calls either side with a null entity.
 */
package com.fenletia.callback

interface DialogButtonClickedListener {
    fun onLeftButtonClick(entity: Any?)
    fun onRightButtonClick(entity: Any?)
}
