/*
 * Same shape as the multi-choice binding, but it inflates the single-choice layout. Its root
 * CheckedTextView serves as both the root and text1, with no lookups by id.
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

public final class DialogSingleChoiceBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  @NonNull
  public final CheckedTextView text1;

  private DialogSingleChoiceBinding(@NonNull CheckedTextView rootView,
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
  public static DialogSingleChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSingleChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_single_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSingleChoiceBinding bind(@NonNull View rootView) {
    // A null root stops here with a NullPointerException naming rootView, before the cast can run.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is made: the root itself is cast and stored twice. A root of any other type fails
    // with ClassCastException.
    CheckedTextView text1 = (CheckedTextView) rootView;
    return new DialogSingleChoiceBinding((CheckedTextView) rootView, text1);
  }
}
