package com.cydanor.myphoto;

import android.graphics.Bitmap;

/**
 * Plain mutable state for one particle: bitmap, x/y position, per-step increments x_inc/y_inc, and
 * t_value with its step t_inc.
 */
public final class Particle {
	private Bitmap bitmap;
	private float x, x_inc, y, y_inc;
	private int t_value, t_inc;

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public final float getX() {
		return x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public final int getT_value() {
		return t_value;
	}

	public final void setT_value(int value) {
		t_value = value;
	}

	public final float getX_inc() {
		return x_inc;
	}

	public final void setX_inc(float x_inc) {
		this.x_inc = x_inc;
	}

	public final float getY_inc() {
		return y_inc;
	}

	public final void setY_inc(float y_inc) {
		this.y_inc = y_inc;
	}

	public final int getT_inc() {
		return t_inc;
	}

	public final void setT_inc(int t_inc) {
		this.t_inc = t_inc;
	}

}
