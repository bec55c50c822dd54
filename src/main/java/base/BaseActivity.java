package base;

import androidx.appcompat.widget.PageInit;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import d1.ScreenTracker;

/**
 * Shows one page at a time in android.R.id.content and lets the page take the back press first.
 */
public abstract class BaseActivity extends FragmentActivity implements ScreenTracker {
    /**
     * Replaces the page with a new instance of pageClass, handed to init first. A root page gets
     * no back-stack entry, so back does not return to the page it replaced.
     */
    public final void showFragment(Class<?> pageClass, boolean animate, PageInit init, boolean root) {
        Fragment page;
        try {
            // pageClass needs a public no-argument constructor; failures become
            // IllegalArgumentException.
            page = (Fragment) pageClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (init != null) {
            // Before the transaction, so the page has its data before its lifecycle starts.
            init.init(page);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // Enter, exit, pop-enter and pop-exit all fade, so going back animates the same way.
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(android.R.id.content, page);
        if (!root) {
            transaction.addToBackStack(null);
        }
        // Does not throw after the activity saved its state, but then the change can be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A page returns true to consume the back press; otherwise the default back handling runs.
        if (!(page instanceof BaseFragment) || !((BaseFragment) page).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
