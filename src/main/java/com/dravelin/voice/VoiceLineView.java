/*
 * Draws an animated voice waveform: a horizontal baseline across the middle and twenty overlapping
 * sine paths whose height follows level. setVolume raises targetLevel and sets speaking. On each
 * refresh tick onDraw steps level up toward the target while speaking, then clears speaking and
 * decays level back to 1. Each onDraw schedules the next one, so the animation keeps running once
 * the view is first drawn.
 */
package com.dravelin.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VoiceLineView extends View {

	public Paint baselinePaint;
	public int baselineColor = Color.BLACK;
	public int waveColor = Color.BLACK;
	public float baselineThickness = 4.0f;
	public boolean speaking = false;
	public float amplitude = 1;
	public float level = 1;
	public int step = 5;
	public float phase;
	public float targetLevel = 1;
	public float volumeRange = 100;
	public long animationDelay = 50;
	public int sensitivity = 4;
	public float maxAmplitude = 50 / 2f;
	public float idleLevel = 5;
	public float decayRate = 4;
	public long lastRefreshTime = 0;
	public int refreshInterval = 90;
	public List<Path> wavePaths = null;

	public VoiceLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		phase = 0;
		// 默认
		waveColor = Color.BLACK;
		volumeRange = 100;
		sensitivity = 3;
		baselineColor = Color.BLACK;
		baselineThickness = 4.0f;
		refreshInterval = 90;
		step = 3;

		// Twenty paths, one per wave layer; the list size drives the vertical scaling and alpha
		// below.
		wavePaths = new ArrayList<Path>(20);
		int i = 0;
		while (i < 20) {
			wavePaths.add(new Path());
			i++;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (baselinePaint == null) {
			baselinePaint = new Paint();
			baselinePaint.setColor(baselineColor);
			baselinePaint.setAntiAlias(true);
		}

		// 画基线
		canvas.save();
		canvas.drawRect(0, this.getHeight() / 2
				- baselineThickness / 2, this.getWidth(), this
				.getHeight()
				/ 2 + baselineThickness / 2, baselinePaint);
		canvas.restore();
		// 以固定间隔刷新定线图
		if (lastRefreshTime == 0
				|| System.currentTimeMillis() - lastRefreshTime > refreshInterval) {
			lastRefreshTime = System.currentTimeMillis();
			phase += 1.5;
			if (level < targetLevel && speaking)
				level += this.getHeight() / 30;// 振幅
			else {
				speaking = false;
				// Decay example with height 300: level 40 drops by 10 to 30, then 20, then 10, and
				// the next tick sets it to 1.
				if (level <= 10)
					level = 1;
				else {
					// 声音渐小的过程
					level = level
							- (level < this.getHeight() / 30 ? this
									.getHeight() / 60 : this.getHeight() / 30);
				}
			}
		}
		// 画波形图
		if (wavePaint == null) {
			wavePaint = new Paint();
			wavePaint.setColor(waveColor);
			wavePaint.setAntiAlias(true);
			wavePaint.setStyle(Paint.Style.STROKE);
			wavePaint.setStrokeWidth(2);
		}
		canvas.save();
		int mid = this.getHeight() / 2;
		// 绘制波形中每一条线
		int i = 0;
		while (i < wavePaths.size()) {
			wavePaths.get(i).reset();
			wavePaths.get(i).moveTo(0, this.getHeight() / 2);
			i++;
		}
		// 波形的宽度
		for (float x = this.getWidth() - 1; x >= 0; x -= step) {
			// Parabolic envelope 4·level·(x/w)(1−x/w): it is zero at both edges and equals level
			// at the centre, where x = w/2 gives 4·level·0.25.
			amplitude = (level * 4 * x / this.getWidth()) - (level * 4 * x * x / this.getWidth() / this.getWidth());
			// 叠加的波形数量
			int j = 1;
			while (j <= wavePaths.size()) {
				// 波函数
				float y = amplitude
						* (float) Math.sin((x - Math.pow(1.22, j)) * Math.PI / 180 - phase);
				// Layer j is scaled by (2j−15)/20, so j = 1 gets −0.65 and j = 20 gets 1.25, while
				// layers at j = 7 or 8 stay nearly flat; the 1.22^j degree shift offsets each
				// layer's phase.
				wavePaths.get(j - 1).lineTo(x,
						2 * j * y / wavePaths.size() - 15 * y / wavePaths.size() + mid);
				j++;
			}
		}
		i = 0;
		while (i < wavePaths.size()) {
			// Only the last layer is opaque and the others fade by index; for example, index 10
			// gets alpha 65, and index 0, with alpha 0, is skipped.
			if (i == wavePaths.size() - 1)
				wavePaint.setAlpha(255);
			else
				wavePaint.setAlpha(130 * i / wavePaths.size());
			if (wavePaint.getAlpha() > 0) {
				canvas.drawPath(wavePaths.get(i), wavePaint);
			}
			i++;
		}
		canvas.restore();
		// 固定延迟间隔后再画
		postInvalidateDelayed(50);
	}

	public void setVolume(int volume) {
		// With the constructor's settings the threshold is 100·3/25 = 12, so a volume of 12 or
		// less is ignored. Above it the target is height·volume/2/100; height 200 and volume 50
		// give 50.
		if (volume > ((volumeRange * sensitivity) / 25)) {
			speaking = true;
			targetLevel = (this.getHeight() * volume / 2) / (this.volumeRange);
		}
	}
	
	public Paint wavePaint;
}
