/*
 * Event classes for EventBus, each carrying one recording, or nothing for a refresh.
 */
package com.fenletia.event

import com.fenletia.bean.FileBean

class FileBeanEvent(val fileBean: FileBean)

class DeleteFileEvent(val fileBean: FileBean)

class RefreshListEvent
