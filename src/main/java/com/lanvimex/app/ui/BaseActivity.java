package com.lanvimex.app.ui;

import android.app.Activity;

/**
 * 应用程序 Activity 的基类
 */
public class BaseActivity extends Activity {
}
