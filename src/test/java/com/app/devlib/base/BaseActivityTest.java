/*
 * Robolectric tests of BaseActivity and BaseFragment through minimal subclasses that use a
 * platform list-item layout. Page records the order of its setup hooks. The tests then check the
 * window setup, showing and hiding fragments, launching activities and closing dialogs.
 */
package com.app.devlib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Records each hook call, so the test can check that views, listeners and data are set up in
     * that order.
     */
    public static class Page extends BaseActivity {
        final List<String> calls = new ArrayList<>();
        TextView text;

        @Override
        public int getContentView() {
            // simple_list_item_1 holds one TextView with id text1, which initViews looks up.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initViews() {
            calls.add("views");
            text = getView(android.R.id.text1);
        }

        @Override
        public void initListeners() {
            calls.add("listeners");
        }

        @Override
        public void initDatas() {
            calls.add("datas");
        }
    }

    public static class Part extends BaseFragment {
        @Override
        public int getContentView() {
            return android.R.layout.simple_list_item_1;
        }
    }

    private static Page open() {
        // setup drives create, start, resume and visible, so all hooks have run when this returns.
        return Robolectric.buildActivity(Page.class).setup().get();
    }

    private static void idle() {
        // Fragment transactions commit asynchronously on the main looper; idling runs them before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageOpensWithTransparentBarContentAndHooksInOrder() {
        Page page = open();
        assertEquals(Arrays.asList("views", "listeners", "datas"), page.calls);
        assertNotNull(page.text);
        // The test expects no action bar and a transparent status bar once the page is set up.
        assertNull(page.getSupportActionBar());
        assertEquals(Color.TRANSPARENT, page.getWindow().getStatusBarColor());
    }

    @Test
    public void fragmentsChangeAndSwitch() {
        Page page = open();
        Part a = new Part();
        Part b = new Part();
        page.changeContent(a, android.R.id.content);
        idle();
        assertTrue(a.isVisible());
        // The two-argument switch hides the shown fragment and shows the other one in its place.
        page.switchContent(a, b);
        idle();
        assertTrue(b.isVisible());
        assertTrue(a.isHidden());
        // The three-argument form is expected to return false when it switches, and true when both
        // fragments are the same, with page.fragment left on that fragment.
        assertFalse(page.switchContent(b, a, android.R.id.content));
        idle();
        assertTrue(a.isVisible());
        assertTrue(b.isHidden());
        assertTrue(page.switchContent(a, a, android.R.id.content));
        assertSame(a, page.fragment);
    }

    @Test
    public void helpersOpenPagesAndCloseDialogs() {
        Page page = open();
        ShadowActivity shadow = shadowOf(page);
        Intent next = new Intent(page, Page.class);
        page.openActivity(next);
        assertSame(next, shadow.getNextStartedActivity());
        assertFalse(page.isFinishing());
        page.openForActivityResult(next, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);
        // closeDialog must accept null without throwing.
        page.closeDialog(null);
        Dialog dialog = new Dialog(page);
        dialog.show();
        page.closeDialog(dialog);
        assertFalse(dialog.isShowing());
        // With true, openActivity also finishes the current page.
        page.openActivity(next, true);
        assertSame(next, shadow.getNextStartedActivity());
        assertTrue(page.isFinishing());
        // A second page is opened because the first one is already finishing.
        Page other = open();
        other.onBackView(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void fragmentInflatesItsContentAndFindsViews() {
        Page page = open();
        Part part = new Part();
        page.changeContent(part, android.R.id.content);
        idle();
        // The fragment's view field must be the view that getView() returns, and getView(id) must
        // find its children.
        assertSame(part.view, part.getView());
        TextView text = part.getView(android.R.id.text1);
        assertNotNull(text);
    }
}
