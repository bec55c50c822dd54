package app.search;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.norvezo.R;
import com.google.android.material.textfield.TextInputLayout;

import textfield.ClearTextDelegate;
import textfield.DropdownDelegate;
import textfield.FieldDelegate;
import textfield.PasswordToggleDelegate;

/**
 * One click listener class for several unrelated targets; action decides how target is cast and
 * used.
 */
public final class MultiActionClickListener implements View.OnClickListener {

    public final int action;
    public final Object target;

    public MultiActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // target must be a MainResultsFragment for action 0; any other type throws a
                // ClassCastException.
                MainResultsFragment results = (MainResultsFragment) target;
                if (results.n().B(R.id.pages_results_filter_layout) != null) {
                    results.n().P();
                }

                results.m().showFragment(FavoritesFragment.class, true, null, false);
                break;
            case 1:
                com.google.android.material.datepicker.l_2 self = (com.google.android.material.datepicker.l_2) target;
                int currentView = self.Y;
                // Swaps between views 1 and 2; any other current value is left unchanged.
                if (currentView == 2) {
                    self.Y(1);
                } else if (currentView == 1) {
                    self.Y(2);
                }
                break;
            case 2:
                FieldDelegate s = (ClearTextDelegate) target;
                Editable text = s.textInputLayout.getEditText().getText();
                if (text != null) text.clear();
                TextInputLayout layout = s.textInputLayout;
                // Re-applies the layout's state after the text is cleared, so the field's
                // appearance follows the empty content.
                layout.k(layout.f0, layout.h0);
                break;
            case 3:
                DropdownDelegate t = (DropdownDelegate) target;
                AutoCompleteTextView editText = (AutoCompleteTextView) t.textInputLayout.getEditText();
                DropdownDelegate.onDropdownClick(t, editText);
                break;
            // Unknown actions fall through to the password toggle case, so target must then be a
            // PasswordToggleDelegate.
            default:
            case 4:
                PasswordToggleDelegate u = (PasswordToggleDelegate) target;
                EditText editText2 = u.textInputLayout.getEditText();
                if (editText2 != null) {
                    int selectionEnd = editText2.getSelectionEnd();
                    // Changing the transformation method resets the selection, so the end position
                    // is saved first and restored after.
                    editText2.setTransformationMethod(!PasswordToggleDelegate.isPasswordHidden(u) ? PasswordTransformationMethod.getInstance() : null);
                    // Restore the cursor position.
                    if (selectionEnd >= 0) {
                        editText2.setSelection(selectionEnd);
                    }
                    TextInputLayout layout2 = u.textInputLayout;
                    layout2.k(layout2.f0, layout2.h0);
                }
                break;
        }
    }
}
