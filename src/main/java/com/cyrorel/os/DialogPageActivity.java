/*
 * Hosts one page object per activity instance. onCreate reads a page class name and an optional
 * args Bundle from the launching Intent, builds the page by reflection, gives it this activity,
 * installs its view and calls its onCreate. Later lifecycle, result, permission and back-press
 * callbacks are relayed to the page. Moving to another page finishes this activity and starts a
 * fresh one, while a static stack shared by all instances keeps the class and args of pages to
 * return to.
 */
package com.cyrorel.os;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Stack;

public class DialogPageActivity extends Activity implements IPageManager{
    private DialogPage currentPage;
    public static final String TAG_CLASS = "class";
    public static final String TAG_ARGS = "args";
    /**
     * Static so it outlives each instance. Example: A forwards to B (A is pushed), B forwards to C
     * with isSave false (nothing is pushed), and C's backward pops A and relaunches it with its
     * original args.
     */
    private static Stack<DialogPageData> stack = new Stack<>();

    /**
     * Class and args this instance was launched with; forward pushes them so this page can be
     * recreated later.
     */
    private Class<?> pageClass;
    private Bundle args;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //检查intent
        if (getIntent().getExtras() == null || !getIntent().hasExtra(TAG_CLASS)) {
            finish();
            // This overridden finish also clears the shared page stack before the exception
            // propagates.
            throw new NullPointerException("class extra is null");
        } else {
            try {
                String className = getIntent().getStringExtra(TAG_CLASS);
                pageClass = Class.forName(className);
                // Needs a public no-argument constructor; a failed lookup, construction or cast to
                // DialogPage lands in the catch, which finishes the activity with currentPage
                // still null.
                currentPage = (DialogPage)pageClass.newInstance();
                if (getIntent().hasExtra(TAG_ARGS)) {
                    args = getIntent().getBundleExtra(TAG_ARGS);
                    currentPage.setPageArgs(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }


        // Only the catch path gets here with no page, so view setup is skipped; the callbacks
        // below check for null for the same reason.
        if (currentPage == null) {
            return;
        }

        //设置activity
        currentPage.setActivity(this);

        //创建view
        setContentView(currentPage.onCreateView(), currentPage.getLayoutParams());

        //加载自定义内容
        currentPage.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (currentPage != null) {
            currentPage.onRestart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (currentPage != null) {
            currentPage.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentPage != null) {
            currentPage.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentPage != null) {
            currentPage.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (currentPage != null) {
            currentPage.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentPage != null) {
            currentPage.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentPage != null) {
            currentPage.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (currentPage != null) {
            currentPage.onConfigurationChanged(config);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPage != null) {
            currentPage.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentPage != null) {
            currentPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called here, so back does nothing unless the page acts, for example by
        // calling backward, which uses the default behaviour once the stack is empty.
        if (currentPage != null) {
            currentPage.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Clearing here means any exit through finish discards the saved pages; forward and
        // backward call super.finish instead so the stack survives the hop to the next activity.
        clearAllPageStack();
        super.finish();
    }

    @Override
    public void forward(Class<?> newPageClass) {
        forward(newPageClass, null, true);
    }

    @Override
    public void forward(Class<?> newPageClass, Bundle args) {
        forward(newPageClass, args, true);
    }

    @Override
    public void forward(Class<?> newPageClass, boolean isSave) {
        forward(newPageClass, null, isSave);
    }

    @Override
    public void forward(Class<?> newPageClass, Bundle args, boolean isSave) {
        super.finish();
        if (isSave) {
            // Saves this page's own launch class and args, not the new page's args.
            stack.push(new DialogPageData(pageClass, this.args));
        }
        Intent intent = new Intent(this, MyEngine.getEngine().getSDKActivityClass());
        intent.putExtra(TAG_CLASS, newPageClass.getName());
        intent.putExtra(TAG_ARGS, args);
        startActivity(intent);
    }

    @Override
    public void backward() {
        if (!stack.isEmpty()) {
            super.finish();
            DialogPageData data = stack.pop();
            Intent intent = new Intent(this, MyEngine.getEngine().getSDKActivityClass());
            intent.putExtra(TAG_CLASS, data.getPageClass().getName());
            // Relaunches the popped page with the args it was saved with; backward(Bundle) below
            // swaps in the caller's args instead.
            intent.putExtra(TAG_ARGS, data.getArgs());
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void backward(Bundle args) {
        if (!stack.isEmpty()) {
            super.finish();
            DialogPageData data = stack.pop();
            Intent intent = new Intent(this, MyEngine.getEngine().getSDKActivityClass());
            intent.putExtra(TAG_CLASS, data.getPageClass().getName());
            intent.putExtra(TAG_ARGS, args);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void clearPageStack(int count) {
        // Drops up to count of the most recent entries, stopping early once the stack is empty;
        // zero or a negative count leaves it unchanged.
        while (count > 0) {
            if (stack.isEmpty()) {
                return;
            }
            stack.pop();
            count --;
        }
    }

    @Override
    public void clearAllPageStack() {
        stack.clear();
    }
}
