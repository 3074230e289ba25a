/*
 * Navigation a page can request: forward can save the current page on a back stack before opening
 * another, and backward returns to the last saved one.
 */
package com.cyrorel.os;

import android.os.Bundle;

public interface IPageManager {
    /**
     * 压栈式跳转
     */
    void forward(Class<?> newPageClass);

    void forward(Class<?> newPageClass, Bundle args);

    void forward(Class<?> newPageClass, boolean isSave);
    /**
     * 压栈式跳转
     * @param isSave 是否将当前页面压入栈
     */
    void forward(Class<?> newPageClass, Bundle args, boolean isSave);
    /**
     * 出栈式跳转
     */
    void backward();

    void backward(Bundle args);


    void clearPageStack(int count);
    void clearAllPageStack();
}
