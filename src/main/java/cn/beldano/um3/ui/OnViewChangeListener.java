/*
 * Declares one callback, OnViewChange, which receives an int view value.
 */
package cn.beldano.um3.ui;

public interface OnViewChangeListener {
		public void OnViewChange(int view);
}
