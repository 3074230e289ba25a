/*
 * Supplies the shared state behind IPage: the host activity, the page arguments and the inflated
 * root view. The activity must be set first, because getContext, getPageManager and onCreateView
 * all read it. onCreateView needs createLayoutId from the subclass, and findViewById works only
 * after that call, since view is null until then. getContext and getPageManager return the same
 * activity object, the latter cast, so the host activity must implement IPageManager.
 */
package com.cyrorel.os;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of an app's pages. DialogPageActivity creates a subclass by name with its no-arg
 * constructor, so a subclass must keep one. The lifecycle callbacks are empty hooks.
 */
public abstract class DialogPage implements IPage {
    private Activity activity;
    private Bundle args;
    private View view;

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * The host activity.
     */
    @Override
    public IPageManager getPageManager() {
        // Throws ClassCastException if the activity set here does not implement IPageManager.
        return (IPageManager) activity;
    }

    @Override
    public View findViewById(int id) {
        // Searches only this page's inflated view; before onCreateView has run, view is null and
        // this throws NullPointerException.
        return view.findViewById(id);
    }

    @Override
    public Bundle getPageArgs() {
        return args;
    }

    @Override
    public void setPageArgs(Bundle args) {
        this.args = args;
    }

    /**
     * Inflates createLayoutId() and keeps the view for findViewById.
     */
    public View onCreateView() {
        // With a null root, the inflater drops the layout root's own layout params;
        // getLayoutParams offers full width and content height for whoever adds the view.
        view = LayoutInflater.from(activity).inflate(createLayoutId(), null);
        return view;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Goes back to the last saved page, or closes the activity when there is none.
     */
    @Override
    public void onBackPressed() {
        // Leaves the stack handling wholly to the host, so a subclass that overrides this can act
        // on the back key before delegating, or instead of delegating.
        getPageManager().backward();
    }

    /**
     * This and the hooks below do nothing by default; a subclass overrides only the ones it needs,
     * as the test pages do.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
