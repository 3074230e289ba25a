/*
 * Contract between a hosting activity and one page: the host passes in the activity and launch
 * args, asks the page for its view, then relays each activity lifecycle, result, permission and
 * back-press call to the same-named method.
 */
package com.cyrorel.os;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public interface IPage {
    /**
     * activity
     */
    void setActivity(Activity activity);
    Activity getActivity();
    Context getContext();
    /**
     * 交互
     */
    IPageManager getPageManager();
    View findViewById(int id);
    /**
     * UI
     */
    int createLayoutId();
    Bundle getPageArgs();

    /**
     * DialogPageActivity calls this only when the Intent carries an args extra, and before
     * setActivity.
     */
    void setPageArgs(Bundle args);

    /**
     * 返回处理
     */
    void onBackPressed();

    void onCreate(Bundle savedInstanceState);

    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
