/*
 * A one-method hook that lets its owner react when the tip closes.
 */
package cn.beldano.enterprise.view;

/**
 * 提示信息气泡
 * 点击之后回调
 */
public interface PopTipCallBack {
    void dismiss();
}
