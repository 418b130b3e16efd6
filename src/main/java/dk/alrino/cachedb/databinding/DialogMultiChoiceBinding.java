/*
 * Binds a one-view layout whose root is itself a CheckedTextView. That view is exposed both as the
 * root and as text1, so there are no child lookups and no missing-view error.
 */
package dk.alrino.cachedb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dk.alrino.cachedb.R;

public final class DialogMultiChoiceBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  @NonNull
  public final CheckedTextView text1;

  private DialogMultiChoiceBinding(@NonNull CheckedTextView rootView,
      @NonNull CheckedTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMultiChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMultiChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_multi_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMultiChoiceBinding bind(@NonNull View rootView) {
    // An explicit check on the annotated non-null parameter; it throws with the parameter's name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text1 and rootView are the same object. A root of any other type throws ClassCastException
    // here.
    CheckedTextView text1 = (CheckedTextView) rootView;
    return new DialogMultiChoiceBinding((CheckedTextView) rootView, text1);
  }
}
