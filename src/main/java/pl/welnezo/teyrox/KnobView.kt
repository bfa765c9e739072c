/*
 * Draws a rotary volume knob and lets the user turn it by dragging around its centre, keeping an
 * integer value from -50 to 50. onSizeChanged must run before drawing or touch handling, because
 * it sets the centre and radius that onDraw and getAngle both read. A drag turns the finger's
 * angle change into value steps and redraws, and onDraw maps the same value to a coloured arc from
 * the top and an indicator line.
 */
package pl.welnezo.teyrox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2

/**
 * Custom VolumeKnob view with rotary control
 * Draws a volume knob with indicator that rotates with touch
 */
class KnobView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Paint objects for drawing
    private val paintOuter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
        color = Color.parseColor("#333333")
    }

    /**
     * Its colour is not set here; onDraw copies knobColor into it on each frame that draws the
     * arc.
     */
    private val paintTrack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
    }

    private val paintKnob = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#1A1A2E")
    }

    private val paintIndicator = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }

    private val paintCenter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#0D0D0D")
    }
    private val paintTicks = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#444444")
    }

    // Volume: -50 (left) to 50 (right)
    private var value = 0
    var knobColor = Color.parseColor("#cb0000")
        set(value) {
            field = value
            invalidate()
        }

    // Center coordinates
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    // Touch tracking
    private var previousAngle = 0f

    /**
     * Listener for knob value changes
     */
    interface OnKnobChangeListener {
        fun onValueChanged(value: Int)
    }

    /**
     * Called only from onTouchEvent when a drag changes the value; setValue never notifies it.
     */
    var listener: OnKnobChangeListener? = null

    /**
     * Clamps to -50..50, so setValue(80) stores 50, and repaints without calling the listener.
     */
    fun setValue(value: Int) {
        this.value = value.coerceIn(-50, 50)
        invalidate()
    }

    fun getValue(): Int = value

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // Uses the shorter side so the circle fits, and pulls in by 12 px so the 8 px ring stroke,
        // which reaches 4 px past the radius, stays inside the view; 200×300 gives radius 88.
        radius = (w.coerceAtMost(h) / 2f) - 12f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paintOuter.color = Color.parseColor("#333333")

        // Draw outer ring (background)
        canvas.drawCircle(centerX, centerY, radius, paintOuter)

        // Draw volume track (from top to current position)
        val sweepAngle = (value * 7.2f) // 7.2° per unit
        // Zero is skipped because there is no arc to draw; value 25 sweeps 180° clockwise from the
        // top to the bottom, and -50 sweeps -360°, a full circle counter-clockwise.
        if (value != 0) {
            paintTrack.color = knobColor
            val trackRect = RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
            )
            canvas.drawArc(trackRect, -90f, sweepAngle, false, paintTrack)
        }

        val tickRadius = radius
        for (i in 0..10) {
            // Eleven ticks every 30° from -150° to +150°, measured clockwise from the right
            // because screen y grows downward, which leaves the 60° gap on the left side.
            val angle = Math.toRadians((i * 30 - 150).toDouble()) // -150° to +150°
            val innerRadius = tickRadius - 20f
            val outerRadius = tickRadius - 10f

            val startX = centerX + (innerRadius * Math.cos(angle)).toFloat()
            val startY = centerY + (innerRadius * Math.sin(angle)).toFloat()
            val endX = centerX + (outerRadius * Math.cos(angle)).toFloat()
            val endY = centerY + (outerRadius * Math.sin(angle)).toFloat()

            canvas.drawLine(startX, startY, endX, endY, paintTicks)
        }

        // Draw center knob with gradient effect
        val knobGradient = RadialGradient(
            centerX, centerY - radius * 0.3f,
            radius * 0.8f,
            intArrayOf(
                Color.parseColor("#2A2A3E"),
                Color.parseColor("#1A1A2E"),
                Color.parseColor("#0D0D1A")
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // The gradient centre sits 0.3 radius above the knob centre, so the first colour stop
        // lands toward the top of the 0.75-radius disc.
        paintKnob.shader = knobGradient
        canvas.drawCircle(centerX, centerY, radius * 0.75f, paintKnob)

        // Draw center dot
        canvas.drawCircle(centerX, centerY, radius * 0.15f, paintCenter)

        // Draw indicator line
        val indicatorAngle = (value * 7.2f) - 90f
        // Subtracting 90° points the line straight up at value 0; value 25 gives 90°, pointing
        // down, where the arc ends.
        val angleRad = Math.toRadians(indicatorAngle.toDouble())
        val indicatorLength = radius * 0.65f
        val indicatorStartRadius = radius * 0.35f

        paintIndicator.color = knobColor

        val startX = centerX + (indicatorStartRadius * Math.cos(angleRad)).toFloat()
        val startY = centerY + (indicatorStartRadius * Math.sin(angleRad)).toFloat()
        val endX = centerX + (indicatorLength * Math.cos(angleRad)).toFloat()
        val endY = centerY + (indicatorLength * Math.sin(angleRad)).toFloat()

        canvas.drawLine(startX, startY, endX, endY, paintIndicator)

        // Draw glow effect on indicator
        paintIndicator.alpha = 80
        paintIndicator.strokeWidth = 8f
        canvas.drawLine(
            centerX + (indicatorStartRadius * Math.cos(angleRad)).toFloat(),
            centerY + (indicatorStartRadius * Math.sin(angleRad)).toFloat(),
            centerX + (indicatorLength * Math.cos(angleRad)).toFloat(),
            centerY + (indicatorLength * Math.sin(angleRad)).toFloat(),
            paintIndicator
        )
        // Restores the width and alpha that the glow pass changed, because this paint is reused on
        // the next frame.
        paintIndicator.alpha = 255
        paintIndicator.strokeWidth = 4f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag, and returning true claims
                // the gesture so the MOVE and UP events arrive here.
                parent?.requestDisallowInterceptTouchEvent(true)
                previousAngle = getAngle(event.x, event.y)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val currentAngle = getAngle(event.x, event.y)
                var deltaAngle = currentAngle - previousAngle

                // Handle angle wraparound
                if (deltaAngle > 180f) deltaAngle -= 360f
                // atan2 angles run from -180° to 180°, so crossing the left side jumps by about
                // 360°: going from 170° to -170° gives -340°, which these checks turn into +20°.
                if (deltaAngle < -180f) deltaAngle += 360f

                val valueDelta = (deltaAngle / 3.6f).toInt() // 3.6 degrees per unit
                // Each whole 3.6° of drag is one unit, counted toward zero: from value 10 a 5° turn
                // gives 11, and clamping keeps the result in -50..50.
                val newValue = (value + valueDelta).coerceIn(-50, 50)

                if (newValue != value) {
                    value = newValue
                    listener?.onValueChanged(value)
                    invalidate()
                }

                // The reference angle moves by the whole units taken, so the rest of the turn
                // (1.4° of that 5° turn) counts toward the next event.
                previousAngle = currentAngle - (deltaAngle - valueDelta * 3.6f)
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Calculate angle from touch position to center
     */
    private fun getAngle(x: Float, y: Float): Float {
        val dx = x - centerX
        val dy = y - centerY
        // Returns degrees from -180 to 180, with 0 to the right of centre and 90 below it because
        // screen y grows downward.
        return Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    }
}
