package com.fenletia.widgets

import android.content.Context
import android.util.AttributeSet

/**
 * The play screen's wave: the bars played so far and the flags, drawn as the record screen's.
 */
class AudioPlayWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AudioWaveView(context, attrs)
