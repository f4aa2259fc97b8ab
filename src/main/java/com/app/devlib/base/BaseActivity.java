/*
 * Provides an abstract base activity for screens built on this library. In onCreate it removes the
 * title bar and makes the status bar transparent through ImmersionBar. It then lays content under
 * the status bar with dark icons, sets the layout id from getContentView, and calls initViews,
 * initListeners and initDatas in that order. For fragment hosting, changeContent replaces a
 * container's content and records the container id and the current fragment; the two-argument
 * switchContent reuses that id to hide one fragment and add or show another. The remaining methods
 * are thin helpers for finding views, dismissing dialogs and starting activities.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.devlib.R;
import com.gyf.immersionbar.ImmersionBar;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * The fragment last chosen by changeContent or switchContent. changeContent sets it even when
     * the activity is finishing and no transaction runs.
     */
    public Fragment fragment;
    /**
     * Container id recorded by changeContent and used as the default by switchContent(from, to).
     * It stays 0 until changeContent has run.
     */
    public int contentId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects window feature requests once content has been added.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        initWindow();
        // Runs after ImmersionBar's init and replaces the decor view's visibility flags with
        // full-screen layout plus a light status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//布局延伸到状态栏、状态栏使用深色图标

        setContentView(getContentView());

        // Subclass hooks run only after the layout is set, so findViewById in initViews can find
        // its views. Listeners are bound before data loading starts.
        initViews();
        initListeners();
        initDatas();

    }

    /**
     * 设置沉浸式状态栏
     */
    private void initWindow() {

        // A transparent colour with fitsSystemWindows false lets the content draw behind the
        // status bar without extra padding.
        ImmersionBar.with(this)
                .statusBarColor(R.color.transparent)  //状态栏颜色
                .fitsSystemWindows(false)
                .init();

    }

    /**
     * Layout resource id that onCreate passes to setContentView.
     */
    public abstract int getContentView();

    /**
     * 初始化绑定控件
     */
    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    /**
     * T is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment. A missing id returns null.
     */
    protected <T extends View> T getView(int viewId) {
        return this.findViewById(viewId);
    }

    /**
     * Searches inside the given view, such as a list row, rather than the whole activity content.
     */
    protected <T extends View> T getView(View convertView, int viewId) {
        return convertView.findViewById(viewId);
    }

    public void changeContent(Fragment to, int contentId) {
        this.contentId = contentId;
        fragment = to;
        // When the activity is finishing, no transaction is started, although the fields above are
        // already updated. commitAllowingStateLoss does not throw after onSaveInstanceState, but
        // the change may then be lost on restore.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(contentId, to)
                    .commitAllowingStateLoss();
        }
    }

    public void switchContent(Fragment from, Fragment to) {
        switchContent(from, to, contentId);
    }

    /**
     * Returns true only when from and to are the same object, in which case nothing is done. It
     * returns false both when the activity is finishing and after a switch has been committed.
     */
    public boolean switchContent(Fragment from, Fragment to, int id) {
        if (isFinishing()) {
            return false;
        }
        if (from != to) {
            fragment = to;
            // In both branches from is only hidden, not removed. Both fragments therefore stay in
            // the manager with their views and state.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            // 判断需要转向到的Fragment是否已经被添加到transaction中
            if (!to.isAdded()) {
                // 先隐藏当前Fragment        // 然后添加需要转向的Fragment

                transaction.hide(from)
                        .add(id, to)
                        .commitAllowingStateLoss();
            } else {
                // to is already attached, so it is shown again instead of being added a second
                // time into the container.
                transaction.hide(from)
                        .show(to)
                        .commitAllowingStateLoss();
            }
            return false;

        } else {
            return true;
        }

    }

    public void closeDialog(Dialog mDialog) {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }


    //------------------子类不再复写onResume、onPause，若必须覆写，一定要调用super
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    //------------------

    public void onClick(View v) {
    }

    /**
     * 跳转新页面
     *
     * @param intent
     */
    public void openActivity(Intent intent) {
        openActivity(intent, false);
    }

    /**
     * 跳转新页面
     *
     * @param intent
     * @param cancel 是否关闭当前页
     */
    public void openActivity(Intent intent, boolean cancel) {
        startActivity(intent);
        // startActivity runs before finish, so with cancel true the current page closes only after
        // the next one has been launched.
        if (cancel) {
            finish();
        }
    }

    /**
     * 作用：openForActivityResult 跳转新页面获取返回值
     *
     * @param intent
     * @param requestCode
     */
    public void openForActivityResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a View so its signature fits a click handler. It only delegates to onBackPressed.
     */
    public void onBackView(View view) {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
