/*
 * Draws a round vehicle-control dashboard on a fixed 450×450 design grid and maps taps back onto
 * that same grid. Assigning state triggers a redraw; onDraw scales the canvas by width/450 and
 * paints ten layers in a fixed order, so later layers cover earlier ones. All drawing helpers
 * share the fill, line, text and numbers Paint objects, so each helper sets what it needs and puts
 * back the alpha, alignment, cap or shader it changed. Touches are handled only on ACTION_UP. The
 * point is tested against the four buttons, then the mic, then treated as a background tap, and
 * each case goes to a callback chosen by linked and busy.
 */
package com.galmetec.jarvis.wear.hud

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.galmetec.jarvis.wear.R
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Wear OS HUD — 450x450 설계 좌표로 그리고 현재 폭에 맞춰 배율을 적용한다.
 * 버튼(잠금/해제/공조/트렁크) + 호출 마이크. 탭은 ACTION_UP 단발로만 처리.
 */
class WatchHudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Receives the Btn.action string of the tapped button, and only while state.linked is true and
     * state.busy is false.
     */
    var onAction: ((String) -> Unit)? = null      // lock | unlock | climate | trunk
    /**
     * Fired for a tap within 38 design units of the mic centre, under the same linked and not-busy
     * gate as onAction.
     */
    var onVoice: (() -> Unit)? = null
    /**
     * Fired for a tap that hits no button and not the mic while linked, even when busy.
     */
    var onRefresh: (() -> Unit)? = null           // 새로고침
    /**
     * Fired for any tap, button, mic or background, while state.linked is false.
     */
    var onRequestConfig: (() -> Unit)? = null     // 미연동 시 호출

    /**
     * Every assignment calls invalidate(), so one onDraw follows even when the new state equals
     * the old one.
     */
    var state: HudState = HudState.unlinked()
        set(value) { field = value; invalidate() }

    // density: 최소 터치 반경(dp)을 설계 단위로 환산할 때 사용
    private val density = resources.displayMetrics.density

    /** 차체 이미지 — 디코딩 실패 시 null(차체 그리기 생략) */
    private val carBitmap: Bitmap? by lazy {
        // Runs on the first drawCar call. Both a thrown exception and a null result leave
        // carBitmap null, and the car layer is then skipped.
        runCatching { BitmapFactory.decodeResource(resources, R.drawable.watch_car) }.getOrNull()
    }

    /**
     * Shared solid or shader fill. Helpers that set a shader clear it afterward, because a shader
     * overrides the paint colour in later fills.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared stroke paint. Callers set color before alpha, because setting the colour also
     * replaces the alpha with the colour's own.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Used for labels and the footer. drawTitle and the button and mic helpers switch its
     * typeface, and that typeface stays in place for later draws.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    /**
     * Used for the large metric numbers and their small % suffix.
     */
    private val numbers = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    /**
     * Bitmap filtering smooths the car image when it is drawn into a destination rectangle of a
     * different size.
     */
    private val carPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }

    /**
     * Centre of the 450 design grid. polar() and the ring, arcs, title and car layout are all
     * measured from here.
     */
    private val cx = 225f
    private val cy = 225f
    /** 호출 마이크 버튼 중심 */
    private val voiceCx = 225f
    /**
     * At y 346 the mic sits between the two lower buttons; its 38-unit tap radius is larger than
     * the drawn radius.
     */
    private val voiceCy = 346f
    /** 마이크 원 반경 */
    private val voiceRadius = 32f

    /**
     * The measure mode is ignored: an AT_MOST size is taken in full, and a zero size (for example
     * from UNSPECIFIED) becomes 450 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: 450
        val h = MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 } ?: 450
        setMeasuredDimension(w, h)
    }

    /** 설계(450) → 현재 px 배율 */
    private fun scale(): Float = (if (width > 0) width else 450) / 450f

    // --- draw ---

    override fun onDraw(canvas: Canvas) {
        // Before layout, width is 0 and scale() returns 1, so drawing then happens at design size.
        val u = scale()
        canvas.save()
        // From here on every coordinate is in design units. For example, at width 390 px, u is
        // about 0.867 and point 225 lands at 195 px.
        canvas.scale(u, u)

        // The order sets the stacking: the hint panel comes last so it covers the car and metrics,
        // and the background comes first.
        drawBackground(canvas)
        drawRing(canvas)
        drawArcs(canvas)
        drawTitle(canvas)
        drawCar(canvas)
        drawMetrics(canvas)
        drawButtons(canvas)
        drawVoiceButton(canvas)
        drawFooter(canvas)
        drawHintPanel(canvas)

        // Pairs with save() above so the scale does not carry over to whatever draws on this
        // canvas next.
        canvas.restore()
    }

    // 배경: 전체 방사형 그라디언트 + 중앙 원형 글로우

    private fun drawBackground(canvas: Canvas) {
        // The first gradient fills the whole square; its centre is 13 units above cy and its
        // radius of 300 reaches past the corners.
        fill.shader = RadialGradient(
            cx, 212f, 300f,
            intArrayOf(0xFF0B2A27.toInt(), 0xFF061A1C.toInt(), 0xFF030C10.toInt(), 0xFF01060A.toInt()),
            floatArrayOf(0f, .34f, .64f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, 450f, 450f, fill)
        // A second, translucent glow limited to a 210-unit circle around the centre.
        fill.shader = RadialGradient(
            cx, cy, 210f,
            intArrayOf(0x2E1D6F74, 0x0C0C3B44, 0x0002090C),
            floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, 210f, fill)
        // Clears the shader so later fill.color draws use solid colour.
        fill.shader = null
    }

    // 120개 눈금(3° 간격, 10칸마다 굵게, 5칸마다 중간)

    private fun polar(deg: Float, r: Float): FloatArray {
        // Subtracting 90 puts 0° at the top; because screen y grows downward, angles then run
        // clockwise.
        val a = Math.toRadians((deg - 90).toDouble())
        return floatArrayOf(
            (cx + r * Math.cos(a)).toFloat(),
            (cy + r * Math.sin(a)).toFloat()
        )
    }

    private fun drawRing(canvas: Canvas) {
        // 120 ticks × 3° cover the full circle.
        for (i in 0 until 120) {
            val deg = i * 3f
            val major = i % 10 == 0
            val mid = i % 5 == 0
            // major is tested first because every major index is also a multiple of 5. So i = 10
            // gets radii 201.3 to 213.6, not the mid ones.
            val r1 = when { major -> 201.3f; mid -> 203.9f; else -> 206.5f }
            val r2 = when { major -> 213.6f; mid -> 211.0f; else -> 209.6f }
            val p1 = polar(deg, r1); val p2 = polar(deg, r2)
            line.color = if (major) 0xFFA8F2FF.toInt() else 0xFF5CCDDF.toInt()
            // Alpha is set after color because the color assignment resets alpha to 255.
            line.alpha = if (major) 178 else if (mid) 97 else 46
            line.strokeWidth = if (major) .97f else if (mid) .66f else .44f
            canvas.drawLine(p1[0], p1[1], p2[0], p2[1], line)
        }
        // 0/90/180/270 마커
        line.color = 0xFFCDF9FF.toInt(); line.alpha = 140; line.strokeWidth = 1.14f
        // These degrees go through polar(), so 0 is the top tick and 90 is the right tick.
        for (d in intArrayOf(0, 90, 180, 270)) {
            val p1 = polar(d.toFloat(), 198.6f); val p2 = polar(d.toFloat(), 215.3f)
            canvas.drawLine(p1[0], p1[1], p2[0], p2[1], line)
        }
        line.color = 0xFF57D8F2.toInt(); line.alpha = 51; line.strokeWidth = .88f
        // An outer hairline ring, then a fainter one at 206.5, which is the inner edge of the
        // minor ticks.
        canvas.drawCircle(cx, cy, 219.7f, line)
        line.alpha = 23
        canvas.drawCircle(cx, cy, 206.5f, line)
    }

    // 장식 호 2개: 하단 좌측 / 상단 우측
    private fun drawArcs(canvas: Canvas) {
        // drawArc measures start from the 3 o'clock direction, unlike polar(). Here the sweep is
        // 208° to 314°.
        arc(canvas, 208f, 106f, 215.3f, 3.95f, 0xFF8DF4FF.toInt())
        arc(canvas, 26f, 42f, 215.3f, 3.5f, 0xFFF0D492.toInt())
    }

    /**
     * Draws the same arc three times, widest and faintest first, to build a glow under a solid
     * core.
     */
    private fun arc(canvas: Canvas, start: Float, sweep: Float, r: Float, w: Float, color: Int) {
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        line.style = Paint.Style.STROKE
        line.strokeCap = Paint.Cap.ROUND
        line.color = color
        // With w = 3.95, the glow pass is about 13.4 wide, the middle pass 7.1, and the core 3.95.
        line.alpha = 46; line.strokeWidth = w * 3.4f    // glow
        canvas.drawArc(rect, start, sweep, false, line)
        line.alpha = 60; line.strokeWidth = w * 1.8f
        canvas.drawArc(rect, start, sweep, false, line)
        line.alpha = 255; line.strokeWidth = w
        canvas.drawArc(rect, start, sweep, false, line)
        // Restores the butt cap, because other helpers draw straight lines with line and assume
        // the cap is not rounded.
        line.strokeCap = Paint.Cap.BUTT
    }

    // 타이틀: 4꼭짓점 별 + SEALION 6

    private fun drawTitle(canvas: Canvas) {
        // 4꼭짓점 별
        val r = 16.3f
        // A four-point star centred at (cx, 62.9). Each curve passes through a control point only
        // 18% of r off centre, which pinches the sides inward.
        val star = Path()
        // With r = 16.3, k is about 2.93, so the waist of the star is only a few units wide.
        val k = r * .18f
        star.moveTo(cx, 62.9f - r)
        star.quadTo(cx + k, 62.9f - k, cx + r, 62.9f)
        star.quadTo(cx + k, 62.9f + k, cx, 62.9f + r)
        star.quadTo(cx - k, 62.9f + k, cx - r, 62.9f)
        star.quadTo(cx - k, 62.9f - k, cx, 62.9f - r)
        star.close()
        // The vertical gradient spans y 46 to 80, which covers the star's extent of 62.9 ± 16.3.
        fill.shader = LinearGradient(
            cx, 46f, cx, 80f,
            intArrayOf(0xFFFFF6DA.toInt(), 0xFFE6C675.toInt()), null, Shader.TileMode.CLAMP
        )
        canvas.drawPath(star, fill)
        fill.shader = null
        // SEALION 6
        text.color = 0xFFF2FBF8.toInt(); text.textSize = 22f; text.letterSpacing = .16f
        text.textAlign = Paint.Align.CENTER
        text.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        canvas.drawText("SEALION 6", cx, 102.8f, text)
        // Resets letter spacing so later text on this shared paint is not spread out.
        text.letterSpacing = 0f
    }

    // 차체 이미지 — 폭 167, 중심 y 242.6, 원본 비율 유지

    private fun drawCar(canvas: Canvas) {
        // A missing bitmap skips only the car; the other layers still draw.
        val bmp = carBitmap ?: return
        val w = 167f
        // Keeps the aspect ratio at a fixed width. For example, a 1000×632 image gives h = 105.5
        // and top = 189.85.
        val h = bmp.height.toFloat() / bmp.width * w
        val left = cx - w / 2f
        val top = 242.6f - h / 2f
        // The car is dimmed to alpha 70 while a hint is showing, so the panel drawn on top stays
        // readable.
        carPaint.alpha = if (state.hint != null) 70 else 255
        canvas.drawBitmap(bmp, null, RectF(left, top, left + w, top + h), carPaint)
        // Resets alpha because carPaint is a field kept between frames.
        carPaint.alpha = 255
    }

    // 좌 EV/FUEL(아이콘+값+라벨+구분선), 우 RANGE(우측 정렬)

    private fun drawMetrics(canvas: Canvas) {
        // 힌트 표시 중엔 수치/라벨을 흐리게
        val hintDim = if (state.hint != null) 60 else 255
        // EV
        boltIcon(canvas, 32f, 208f, hintDim)
        // The values are drawn as given; numberText always appends a % sign after them.
        numberText(canvas, 44.3f, 212.8f, state.ev, 22.9f, 0xFFEAFCFF.toInt(), hintDim)
        label(canvas, 44.8f, 224.2f, "BATTERY", 0xFF8CC4D2.toInt(), hintDim)
        // The divider spans x 44.3 to 133.1 under each left-hand metric.
        rule(canvas, 44.3f, 232.2f, 88.8f, hintDim)
        // FUEL
        fuelIcon(canvas, 32.5f, 244f, hintDim)
        // Same layout as the battery row, moved down 40 units.
        numberText(canvas, 44.3f, 252.8f, state.fuel, 22.9f, 0xFFFFF6E2.toInt(), hintDim)
        label(canvas, 44.8f, 264.2f, "FUEL", 0xFFCDB78D.toInt(), hintDim)
        rule(canvas, 44.3f, 272.2f, 88.8f, hintDim)
        // RANGE — 우측 끝 409.6 기준 정렬
        numbers.color = 0xFFF2FCFF.toInt()
        // Right alignment anchors the end of the range text at 409.6, so longer values grow to the
        // left.
        numbers.alpha = hintDim; numbers.textSize = 28f; numbers.textAlign = Paint.Align.RIGHT
        // state.range is drawn exactly as given, with no unit; the unit is the separate line
        // below.
        canvas.drawText(state.range, 409.6f, 221.5f, numbers)
        // Puts the alignment back to left, which numberText also assumes.
        numbers.textAlign = Paint.Align.LEFT
        text.textAlign = Paint.Align.RIGHT; text.color = 0xFFA9E9F6.toInt(); text.alpha = hintDim; text.textSize = 13.6f
        canvas.drawText("km", 409.6f, 237.3f, text)
        text.textAlign = Paint.Align.LEFT
        // When right is passed, label ignores x and aligns at 409.6.
        label(canvas, 364f, 249.6f, "RANGE", 0xFF8CC4D2.toInt(), hintDim, right = 409.6f)
        // Spans x 363.9 to 409.6, so the divider ends at the same right edge as the text.
        rule(canvas, 363.9f, 256.7f, 45.7f, hintDim)
        // Restores full alpha on both text paints after the dimmed metrics.
        text.alpha = 255; numbers.alpha = 255
    }

    /**
     * A closed six-point lightning shape anchored at x, from 16 units above baseY to 6 below.
     */
    private fun boltIcon(canvas: Canvas, x: Float, baseY: Float, hintDim: Int) {
        val p = Path()
        p.moveTo(x + 4f, baseY - 16f); p.lineTo(x - 3f, baseY - 4f)
        p.lineTo(x + 2f, baseY - 4f); p.lineTo(x - 1f, baseY + 6f)
        p.lineTo(x + 8f, baseY - 7f); p.lineTo(x + 3f, baseY - 7f); p.close()
        // Alpha is applied after color; the fill is then reset so later solid fills are not
        // dimmed.
        fill.color = 0xFF7FF0FF.toInt(); fill.alpha = hintDim
        canvas.drawPath(p, fill); fill.alpha = 255
    }

    /**
     * Draws line art only, with the stroke paint; nothing in the icon is filled.
     */
    private fun fuelIcon(canvas: Canvas, x: Float, topY: Float, hintDim: Int) {
        // 연료펌프 라인아트
        line.color = 0xFFF0D492.toInt(); line.alpha = hintDim; line.strokeWidth = 1.15f
        // A round cap softens the ends of the open hose path.
        line.strokeCap = Paint.Cap.ROUND
        // The pump body runs from 2 units above topY to 10 below, and the small window sits inside
        // near its top.
        val body = RectF(x - 1f, topY - 2f, x + 5.2f, topY + 10f)
        canvas.drawRect(body, line)                                    // 펌프 본체
        canvas.drawRect(RectF(x + .7f, topY + .1f, x + 3.2f, topY + 2.8f), line) // 창
        // An open path left unclosed, so it strokes as a hooked hose on the right of the body.
        val p = Path() // 노즐 호스
        p.moveTo(x + 6f, topY); p.lineTo(x + 7.7f, topY); p.lineTo(x + 9.5f, topY + 2.2f)
        p.lineTo(x + 9.5f, topY + 6f); p.lineTo(x + 7.6f, topY + 6f); p.lineTo(x + 7.6f, topY + 1.2f)
        canvas.drawPath(p, line)
        // Restores the butt cap for later line users.
        line.alpha = 255; line.strokeCap = Paint.Cap.BUTT
    }

    /** 숫자 + 소형 % 단위 */
    private fun numberText(
        canvas: Canvas,
        x: Float,
        baseY: Float,
        value: String,
        size: Float,
        color: Int,
        hintDim: Int
    ) {
        // The value and the % sign share the dimmed alpha. Setting color first keeps hintDim from
        // being overwritten.
        numbers.color = color; numbers.alpha = hintDim; numbers.textSize = size
        numbers.textAlign = Paint.Align.LEFT
        canvas.drawText(value, x, baseY, numbers)
        // Measured at the full size, so the % starts 1 unit after the number. For example,
        // 22.9-unit text gets a roughly 12.8-unit %.
        val w = numbers.measureText(value)
        numbers.textSize = size * .56f; numbers.color = 0xFF9FE6F4.toInt(); numbers.alpha = hintDim
        canvas.drawText("%", x + w + 1f, baseY, numbers)
        // numbers.textSize and color stay at the % values; the next user sets its own.
        numbers.alpha = 255
    }

    /**
     * A small spaced caption. The right parameter switches to right alignment at that x.
     */
    private fun label(
        canvas: Canvas,
        x: Float,
        baseY: Float,
        value: String,
        color: Int,
        hintDim: Int,
        right: Float? = null
    ) {
        // 8.6-unit text with 0.12 em spacing. Both spacing and alpha are reset at the end.
        text.color = color; text.alpha = hintDim; text.textSize = 8.6f
        text.letterSpacing = .12f
        if (right != null) {
            text.textAlign = Paint.Align.RIGHT
            canvas.drawText(value, right, baseY, text)
            text.textAlign = Paint.Align.LEFT
        } else {
            canvas.drawText(value, x, baseY, text)
        }
        // Only spacing and alpha are restored; color and size stay for the next caller to
        // override.
        text.letterSpacing = 0f; text.alpha = 255
    }

    /** 수치 아래 구분선 */
    private fun rule(canvas: Canvas, x: Float, y: Float, w: Float, hintDim: Int) {
        // Integer scaling: hintDim 255 gives alpha 66, and 60 gives 3960/255 = 15.
        line.color = 0xFF4FD4EA.toInt(); line.alpha = hintDim * 66 / 255; line.strokeWidth = .44f
        canvas.drawLine(x, y, x + w, y, line)
        line.alpha = 255
    }

    // --- buttons ---

    private val HIT_R = 46.6f      // 설계 단위 버튼 반지름

    /**
     * cxp and cyp are the button centre in design units. labels holds the caption lines drawn
     * under the icon.
     */
    private class Btn(val action: String, val cxp: Float, val cyp: Float, val labels: List<String>)

    /**
     * List order matters: drawButton picks the icon by index, and onTouchEvent and actionAt take
     * the first button in range.
     */
    private val buttons = listOf(
        Btn("lock", 136.2f, 160.9f, listOf("잠금")),
        Btn("unlock", 313.8f, 160.9f, listOf("해제")),
        Btn("climate", 136.2f, 332.2f, listOf("공조")),
        Btn("trunk", 313.8f, 332.2f, listOf("트렁크"))
    )

    /**
     * All four buttons share one enabled flag, so they dim together to alpha 120.
     */
    private fun drawButtons(canvas: Canvas) {
        // 미연동이거나 명령 진행 중이면 버튼 전체를 흐리게
        val enabled = state.linked && !state.busy
        /**
         * i is passed on only to choose the icon and the climate caption.
         */
        buttons.forEachIndexed { i, b ->
            val buttonAlpha = if (enabled) 255 else 120
            drawButton(canvas, b, i, buttonAlpha)
        }
    }

    /**
     * HIT_R is both the drawn radius and the minimum tap radius, so the visible circle and the tap
     * area match at small densities.
     */
    private fun drawButton(canvas: Canvas, btn: Btn, index: Int, alpha: Int) {
        val r = HIT_R
        // 버튼 패널: 위쪽으로 치우친 방사형 그라디언트
        fill.shader = RadialGradient(
            btn.cxp, btn.cyp - r * 0.24f, r * 1.4f,
            intArrayOf(0x730E4B57, 0x42062B34, 0x7303161C),
            floatArrayOf(0f, 0.65f, 1f), Shader.TileMode.CLAMP
        )
        // The panel gradient is shifted up by 24% of r and extends to 1.4r. The paint alpha dims
        // the whole gradient.
        fill.alpha = alpha
        canvas.drawCircle(btn.cxp, btn.cyp, r, fill); fill.shader = null
        // Alpha is scaled from the button alpha: 255 gives 216 and 120 gives 102.
        line.color = 0xFFC8F9FF.toInt(); line.alpha = (alpha * .85f).toInt(); line.strokeWidth = 1.1f
        canvas.drawCircle(btn.cxp, btn.cyp, r, line)
        // A wider, fainter stroke 1.8 units outside gives a halo. At alpha 255 its alpha is 102.
        line.alpha = (alpha * .40f).toInt(); line.strokeWidth = 3.2f
        canvas.drawCircle(btn.cxp, btn.cyp, r + 1.8f, line)
        // 안쪽 보조 링
        line.color = 0xFF7FE6FF.toInt(); line.alpha = (alpha * .14f).toInt(); line.strokeWidth = .50f
        // An inner guide ring at r − 5.7. Alpha 0.14 × 255 gives 35.
        canvas.drawCircle(btn.cxp, btn.cyp, r - 5.7f, line)
        line.alpha = 255

        // Indices 0 and 1 share one lock drawing, with the shackle open or closed. Index 3 and any
        // later index get the trunk icon.
        when (index) {
            0 -> lockIcon(canvas, btn.cxp, btn.cyp - 8.8f, closed = true, alpha)
            1 -> lockIcon(canvas, btn.cxp, btn.cyp - 8.8f, closed = false, alpha)
            2 -> snowIcon(canvas, btn.cxp, btn.cyp - 9f, alpha)
            else -> trunkIcon(canvas, btn.cxp, btn.cyp - 9f, alpha)
        }

        text.textAlign = Paint.Align.CENTER
        // The typeface set here stays on text for the mic and footer draws that follow.
        text.typeface = Typeface.create("sans-serif", Typeface.NORMAL); text.color = 0xFFE6FBFF.toInt(); text.alpha = alpha; text.textSize = 13f
        // 공조 버튼은 둘째 줄에 현재 공조 상태 표시
        val labels = if (index == 2) listOf("공조", state.climate) else btn.labels
        // Lines are 13.2 units apart, starting 19.4 below the centre. For example, at cyp 332.2
        // the lines fall at 351.6 and 364.8.
        labels.forEachIndexed { i, s -> canvas.drawText(s, btn.cxp, btn.cyp + 19.4f + i * 13.2f, text) }
        text.alpha = 255; text.textAlign = Paint.Align.LEFT
    }

    /**
     * Draws a 22.8-wide rounded body with a faint fill, a shackle, and a keyhole dot. closed
     * changes the colour and the shackle shape.
     */
    private fun lockIcon(canvas: Canvas, x: Float, yTop: Float, closed: Boolean, alpha: Int) {
        val c = if (closed) 0xFF8CEFFF.toInt() else 0xFF6EE7A8.toInt()
        line.style = Paint.Style.STROKE; line.strokeCap = Paint.Cap.ROUND; line.strokeJoin = Paint.Join.ROUND
        line.color = c; line.alpha = alpha; line.strokeWidth = 2.9f
        val body = RectF(x - 11.4f, yTop, x + 11.4f, yTop + 18.5f)
        canvas.drawRoundRect(body, 4f, 4f, line)
        // The body fill uses 14% of the icon alpha; fill alpha is then reset to 255.
        fill.color = c; fill.alpha = (alpha * .14f).toInt(); canvas.drawRoundRect(body, 4f, 4f, fill); fill.alpha = 255
        val shackle = Path()
        // The closed shackle ends at both top corners of the body. The open one rises higher and
        // ends at x + 8.6, 9.4 units above the body.
        if (closed) {
            shackle.moveTo(x - 6.6f, yTop); shackle.lineTo(x - 6.6f, yTop - 5.4f)
            shackle.cubicTo(x - 6.6f, yTop - 12.4f, x + 6.6f, yTop - 12.4f, x + 6.6f, yTop - 5.4f)
            shackle.lineTo(x + 6.6f, yTop)
        } else {
            shackle.moveTo(x - 7f, yTop); shackle.lineTo(x - 7f, yTop - 8.5f)
            shackle.cubicTo(x - 7f, yTop - 16f, x + 6.4f, yTop - 16.6f, x + 8.6f, yTop - 9.4f) // 열린 shackle
        }
        canvas.drawPath(shackle, line)
        // Sets the fill colour only; the alpha in effect is whatever the fill paint holds at this
        // point.
        fill.color = c; canvas.drawCircle(x, yTop + 8.4f, 1.9f, fill) // keyhole
    }

    /**
     * Three lines through the centre at 0°, 60° and 120° (top-based) make six spokes. V branches
     * sit only on the positive end of each line.
     */
    private fun snowIcon(canvas: Canvas, x: Float, y: Float, alpha: Int) {
        line.color = 0xFFD6FAFF.toInt(); line.alpha = alpha; line.strokeWidth = 2.2f; line.strokeCap = Paint.Cap.ROUND
        // 60° 간격 축 3개, 각 축 한쪽 끝에 V자 가지
        val arm = 13.2f
        for (rot in intArrayOf(0, 60, 120)) {
            // The same minus-90 shift as polar(), so rot 0 points straight up.
            val a = Math.toRadians((rot - 90).toDouble())
            val dx = kotlin.math.cos(a).toFloat(); val dy = kotlin.math.sin(a).toFloat()
            canvas.drawLine(x - dx * arm, y - dy * arm, x + dx * arm, y + dy * arm, line)
            val tipX = x + dx * arm; val tipY = y + dy * arm
            // Each branch starts at the tip and runs back to a point 62% of the way out, offset
            // 4.6 units to either side.
            val bx = x + dx * arm * .62f; val by = y + dy * arm * .62f
            // Rotating (dx, dy) by 90° gives the sideways unit vector for the branch offsets.
            val perpX = -dy; val perpY = dx
            canvas.drawLine(tipX, tipY, bx + perpX * 4.6f, by + perpY * 4.6f, line)
            canvas.drawLine(tipX, tipY, bx - perpX * 4.6f, by - perpY * 4.6f, line)
        }
        line.alpha = 255; line.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Draws a closed side-view outline, two filled wheels, and an upward arrow above the rear.
     */
    private fun trunkIcon(canvas: Canvas, x: Float, y: Float, alpha: Int) {
        line.color = 0xFFCFF8FF.toInt(); line.alpha = alpha; line.strokeWidth = 1.8f; line.strokeJoin = Paint.Join.ROUND
        // 차량 측면 실루엣 + 바퀴 + 위쪽 화살표
        val p = Path()
        p.moveTo(x - 15.8f, y + 4.8f)
        p.lineTo(x - 15.8f, y - .8f)
        p.lineTo(x - 12.3f, y - 2.6f)
        p.lineTo(x - 3.5f, y - 2.6f)
        p.lineTo(x, y - 10.1f)
        p.lineTo(x + 7f, y - 10.1f)
        p.lineTo(x + 10.1f, y - 6.6f)
        p.lineTo(x + 11.9f, y + 4.8f)
        p.close()
        canvas.drawPath(p, line)
        // The wheels are filled at the alpha of the color just set, so they do not use the button
        // alpha.
        fill.color = 0xFF0B2F38.toInt() // 바퀴
        canvas.drawCircle(x - 9.7f, y + 4.8f, 2.6f, fill)
        canvas.drawCircle(x + 5.3f, y + 4.8f, 2.6f, fill)
        // Only the arrow uses 90% of the icon alpha. The two moveTo calls give an open shaft and a
        // separate arrowhead.
        line.alpha = (alpha * .9f).toInt()
        val arrow = Path()
        arrow.moveTo(x + 12.7f, y - 7f); arrow.lineTo(x + 12.7f, y - 14.5f)
        arrow.moveTo(x + 9.7f, y - 11.4f); arrow.lineTo(x + 12.7f, y - 14.9f); arrow.lineTo(x + 15.7f, y - 11.4f)
        canvas.drawPath(arrow, line)
        line.alpha = 255
    }

    // --- 호출 마이크 버튼: 듣는 중엔 바깥 링 추가, 일시정지 중엔 흐리게

    private fun drawVoiceButton(canvas: Canvas) {
        // Uses the same gate as the buttons and as the onVoice dispatch in onTouchEvent.
        val active = state.linked && !state.busy
        val listening = state.voice == VoiceState.LISTENING
        val paused = state.voice == VoiceState.PAUSED
        // Inactive takes priority: a paused mic while busy still draws at 120, not 175.
        val alpha = if (!active) 120 else if (paused) 175 else 255
        val r = voiceRadius
        // A warm-tinted panel gradient, shifted up 0.3r and extending to 1.5r, dimmed through the
        // paint alpha.
        fill.shader = RadialGradient(
            voiceCx, voiceCy - r * 0.3f, r * 1.5f,
            intArrayOf(0x8C6B4A12.toInt(), 0x4A3B2A08, 0x330F0A03),
            floatArrayOf(0f, 0.7f, 1f), Shader.TileMode.CLAMP
        )
        // Dims the mic panel the same way fill.alpha dims the button panels.
        fill.alpha = alpha
        canvas.drawCircle(voiceCx, voiceCy, r, fill); fill.shader = null
        line.color = 0xFFF3DDA9.toInt(); line.alpha = (alpha * .9f).toInt(); line.strokeWidth = 1.1f
        canvas.drawCircle(voiceCx, voiceCy, r, line)
        line.alpha = (alpha * .32f).toInt(); line.strokeWidth = 3.0f
        canvas.drawCircle(voiceCx, voiceCy, r + 1.6f, line)
        // listening 시 바깥 링
        val iconColor = 0xFFF7EBCB.toInt()
        // Only the listening state adds the third ring, 6.5 units out.
        if (listening) {
            line.color = iconColor; line.alpha = (alpha * .55f).toInt(); line.strokeWidth = 1.4f
            canvas.drawCircle(voiceCx, voiceCy, r + 6.5f, line)
        }
        // Resets line alpha after the rings.
        line.alpha = 255
        // 마이크 아이콘: 캡슐 + 받침 호 + 스탠드
        line.color = iconColor; line.alpha = alpha; line.strokeWidth = 2.1f; line.strokeCap = Paint.Cap.ROUND
        val capW = 7f; val capH = 15f
        // A corner radius equal to the half-width makes a pill shape 14 wide and 15 tall, starting
        // 14 above the centre.
        canvas.drawRoundRect(RectF(voiceCx - capW, voiceCy - 14f, voiceCx + capW, voiceCy - 14f + capH), capW, capW, line)
        // The cradle is the lower half of an oval (0° to 180°, clockwise from 3 o'clock), below
        // the capsule.
        canvas.drawArc(RectF(voiceCx - 10.4f, voiceCy - 8.4f, voiceCx + 10.4f, voiceCy + 5.4f), 0f, 180f, false, line)
        canvas.drawLine(voiceCx, voiceCy + 5.4f, voiceCx, voiceCy + 10.4f, line)
        canvas.drawLine(voiceCx - 5.2f, voiceCy + 10.4f, voiceCx + 5.2f, voiceCy + 10.4f, line)
        line.alpha = 255; line.strokeCap = Paint.Cap.BUTT
        text.textAlign = Paint.Align.CENTER
        text.typeface = Typeface.create("sans-serif", Typeface.NORMAL); text.color = if (listening) 0xFFFFF4D6.toInt() else iconColor; text.alpha = alpha; text.textSize = 10f
        // state.voiceText sits 25.5 below the mic centre, inside the 38-unit tap circle.
        canvas.drawText(state.voiceText, voiceCx, voiceCy + 25.5f, text)
        text.alpha = 255; text.textAlign = Paint.Align.LEFT
    }

    /** 하단 상태 문구: 진행 중이면 busyLabel, 없으면 footer */
    internal fun footerProbe(): String? =
        (if (state.busy) state.busyLabel else null) ?: state.footer

    /**
     * No footer and no busy label means nothing is drawn, not even the dot.
     */
    private fun drawFooter(canvas: Canvas) {
        // While busy, a non-null busyLabel wins; a null busyLabel falls back to footer.
        val footer = footerProbe() ?: return
        // dot 색상 = 상태 신호
        val dot = when {
            // The first match wins: demo outranks busy, and busy outranks the lock state. A null
            // locked gets the neutral colour.
            state.demo -> 0xFF7D968A.toInt()
            state.busy -> 0xFF8DF4FF.toInt()
            state.locked == true -> 0xFF6EE7A8.toInt()
            state.locked == false -> 0xFFF2B25C.toInt()
            else -> 0xFFB8CABF.toInt()
        }
        text.textSize = 10.5f; text.textAlign = Paint.Align.LEFT
        // The text is measured at the size it is drawn with, so the label plus its dot is centred
        // on cx.
        val w = text.measureText(footer)
        // Shifting right by 4.5 centres the whole group. For example, a 100-wide text starts at
        // 179.5, with the dot at 172.
        val startX = cx - w / 2f + 4.5f
        fill.color = dot
        canvas.drawCircle(startX - 7.5f, 398.5f, 2.2f, fill)
        text.color = dot
        canvas.drawText(footer, startX, 402f, text)
    }

    // 힌트 패널: 중앙 둥근 사각형에 여러 줄 안내

    private fun drawHintPanel(canvas: Canvas) {
        // A null hint skips the panel. Any non-null hint, even an empty one, draws the panel, and
        // the car and metrics are dimmed too.
        val hint = state.hint ?: return
        // The panel spans x 56 to 394 and y 168 to 326, so its centre is (225, 247).
        val rect = RectF(56f, 168f, 394f, 326f)
        fill.color = 0xE6041419.toInt()
        canvas.drawRoundRect(rect, 18f, 18f, fill)
        line.color = 0xFF4FD4EA.toInt(); line.alpha = 120; line.strokeWidth = .9f
        canvas.drawRoundRect(rect, 18f, 18f, line)
        line.alpha = 255
        text.textAlign = Paint.Align.CENTER; text.color = 0xFFE6FBFF.toInt(); text.textSize = 13.5f
        // Each newline makes one centred line. Lines are not wrapped, so long lines can run past
        // the panel.
        val lines = hint.split("\n")
        val lineH = 19f
        // Centres the block on the panel. For example, three lines give top = 247 − 19 + 4.5 =
        // 232.5, so the baselines are at 232.5, 251.5 and 270.5.
        val top = rect.centerY() - (lineH * (lines.size - 1)) / 2f + 4.5f
        lines.forEachIndexed { i, s -> canvas.drawText(s, rect.centerX(), top + i * lineH, text) }
        text.textAlign = Paint.Align.LEFT
    }


    // --- touch ---

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_UP 단발만 처리, 나머지 이벤트는 소비만 함
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        // Uses the same scale as onDraw, so taps land on the grid the buttons were drawn on.
        val u = scale()
        // Converts to design units. For example, a tap at 118 px on a 390-px view becomes 136.2.
        val px = event.x / u; val py = event.y / u   // 설계단위 변환
        // Recomputed on every tap, so it follows the current width and density.
        val rTouch = getTouchRadiusUnits()
        // If the touch radius grows past about 51.9 units, the circles of the climate button and
        // the mic overlap. The button wins there because it is checked first.
        buttons.firstOrNull {
            val dx = px - it.cxp; val dy = py - it.cyp
            sqrt(dx * dx + dy * dy) <= rTouch
        }?.let {
            // Feedback fires for every hit, even when busy blocks the callback.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // When linked but busy, no callback runs; the tap is still consumed.
            when { state.linked && !state.busy -> onAction?.invoke(it.action)
                   !state.linked -> onRequestConfig?.invoke() }
            return true
        }
        // The mic uses a fixed radius of 38, not the density-based button radius.
        if (hypot(px - voiceCx, py - voiceCy) <= 38f) { // 마이크 히트 반경 38
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            when { state.linked && !state.busy -> onVoice?.invoke()
                   !state.linked -> onRequestConfig?.invoke() }
            return true
        }
        // 그 외 영역 탭 = 미연동이면 연동 요청, 아니면 새로고침
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        (if (!state.linked) onRequestConfig else onRefresh)?.invoke()
        // Returning true for all events, including ACTION_DOWN, keeps the stream coming so that
        // ACTION_UP is delivered here.
        return true
    }

    /** 터치 히트 반경(설계 단위): 버튼 반지름과 물리 25dp 중 큰 값 */
    internal fun getTouchRadiusUnits(): Float =
        kotlin.math.max(HIT_R, density * 25f / scale())

    // 테스트용: 주요 요소의 설계 단위 사각형
    internal fun layoutProbe(): Map<String, RectF> {
        // These are fixed numbers, not read from the drawing code, so moving an element means
        // updating its entry here. For example, lock_btn is 136.2 ± 46.6 by 160.9 ± 46.6.
        return mapOf(
            "title" to RectF(147f, 84f, 303f, 104f),
            "ev" to RectF(44f, 194f, 96f, 214f),
            "fuel" to RectF(44f, 234f, 96f, 254f),
            "range" to RectF(352f, 200f, 410f, 224f),
            "lock_btn" to RectF(89.6f, 114.299995f, 182.79999f, 207.5f),
            "unlock_btn" to RectF(267.19998f, 114.299995f, 360.4f, 207.5f),
            "climate_btn" to RectF(89.6f, 285.6f, 182.79999f, 378.80002f),
            "trunk_btn" to RectF(267.19998f, 285.6f, 360.4f, 378.80002f),
            "voice_btn" to RectF(voiceCx - voiceRadius, voiceCy - voiceRadius, voiceCx + voiceRadius, voiceCy + voiceRadius),
            "footer" to RectF(150f, 390f, 300f, 404f),
            "car" to RectF(141.5f, 189.8f, 308.5f, 295.4f)
        )
    }

    // 테스트용: 스케일 반영한 점 히트 판정
    internal fun actionAt(xPx: Float, yPx: Float): String? {
        // Repeats the button hit math from onTouchEvent without feedback or callbacks, so the two
        // must change together.
        val u = scale(); val px = xPx / u; val py = yPx / u
        val rTouch = getTouchRadiusUnits()
        return buttons.firstOrNull {
            val dx = px - it.cxp; val dy = py - it.cyp
            sqrt(dx * dx + dy * dy) <= rTouch
        }?.action
    }
    internal fun voiceAt(xPx: Float, yPx: Float): Boolean {
        // Uses the same fixed 38-unit test as the mic branch in onTouchEvent.
        val u = scale(); return hypot(xPx / u - voiceCx, yPx / u - voiceCy) <= 38f
    }
}
