/*
 * Holds the state of one particle as plain fields behind getters and setters; no method here
 * combines them, so applying x_inc, y_inc and alpha_inc to position and alpha is left to callers.
 */
package com.cydanor.myphoto;

import android.graphics.Bitmap;

/**
 * Plain mutable state for one particle: bitmap, x/y position, per-step increments x_inc/y_inc, and
 * alpha with its step alpha_inc.
 */
public final class Particle {
	private Bitmap bitmap;
	private float x, x_inc, y, y_inc;
	private int alpha, alpha_inc;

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

	public final int getAlpha() {
		return alpha;
	}

	/**
	 * Stores the value as given with no clamping, so an alpha outside a drawing range such as 0 to
	 * 255 is kept unchanged.
	 */
	public final void setAlpha(int value) {
		alpha = value;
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

	public final int getAlpha_inc() {
		return alpha_inc;
	}

	public final void setAlpha_inc(int alpha_inc) {
		this.alpha_inc = alpha_inc;
	}

}
