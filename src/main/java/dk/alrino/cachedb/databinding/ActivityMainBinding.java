/*
 * Binds the main screen's layout: a root LinearLayout holding a cache list, an empty-state text, a
 * search field with its wrapping layout, and a toolbar. inflate always leads to bind, which finds
 * each child by id and throws a NullPointerException naming the first one it cannot find.
 */
package dk.alrino.cachedb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dk.alrino.cachedb.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView cacheList;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final TextInputLayout searchLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView cacheList,
      @NonNull TextView empty, @NonNull LinearLayout root, @NonNull TextInputEditText search,
      @NonNull TextInputLayout searchLayout, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.cacheList = cacheList;
    this.empty = empty;
    this.root = root;
    this.search = search;
    this.searchLayout = searchLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that bind gets the layout root itself; when attachToParent is set,
    // the next step adds it to parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order. id always holds the last id tried, which after a break is the
    // missing one.
    missingId: {
      id = R.id.cacheList;
      RecyclerView cacheList = ViewBindings.findChildViewById(rootView, id);
      if (cacheList == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      // root is the whole rootView cast to LinearLayout, with no lookup. A different root type
      // throws ClassCastException rather than the missing-view error.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      TextInputLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached once all five lookups are non-null. rootView and root end up as the same
      // object.
      return new ActivityMainBinding((LinearLayout) rootView, cacheList, empty, root, search,
          searchLayout, toolbar);
    }
    // getResourceName turns the numeric id into package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
