package pl.welnezo.teyrox

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * A SeekBar drawn and dragged vertically: the bottom is 0 and the top is max. It measures and
 * draws itself rotated by -90 degrees, so the track runs along its height. A drag reaches the
 * listener with fromUser true, as on a plain SeekBar; progress set from code reports false.
 */
class VerticalSeekBar(context: Context) : SeekBar(context) {

    private var changeListener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        super.setOnSeekBarChangeListener(l)
        changeListener = l
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // The thumb is placed for the rotated size, as when the view was sized.
        onSizeChanged(width, height, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                changeListener?.onStartTrackingTouch(this)
                trackTouch(event)
            }
            MotionEvent.ACTION_MOVE -> trackTouch(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.action == MotionEvent.ACTION_UP) trackTouch(event)
                isPressed = false
                changeListener?.onStopTrackingTouch(this)
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun trackTouch(event: MotionEvent) {
        // The track's start padding lies at the bottom once rotated.
        val available = (height - paddingLeft - paddingRight).coerceAtLeast(1)
        val value = (max * (height - paddingLeft - event.y) / available).roundToInt().coerceIn(0, max)
        if (value != progress) {
            progress = value
            changeListener?.onProgressChanged(this, value, true)
        }
    }
}
