/*
 * Binds one row of the cache list: a MaterialCardView root and nine named children, covering the
 * text fields, the icons, the badge, and the location container. The inflate overloads leave
 * attaching to the caller, which suits list rows that the list adds itself. bind resolves each
 * child by id in a fixed order and builds the binding only when all are found, otherwise throwing
 * with the first missing id.
 */
package dk.alrino.cachedb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import dk.alrino.cachedb.CorrectedBadgeView;
import dk.alrino.cachedb.R;

public final class RowCacheBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView code;

  @NonNull
  public final CorrectedBadgeView correctedBadge;

  @NonNull
  public final ImageView direction;

  @NonNull
  public final TextView distance;

  @NonNull
  public final LinearLayout locationInfo;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView status;

  @NonNull
  public final ImageView typeIcon;

  private RowCacheBinding(@NonNull MaterialCardView rootView, @NonNull TextView code,
      @NonNull CorrectedBadgeView correctedBadge, @NonNull ImageView direction,
      @NonNull TextView distance, @NonNull LinearLayout locationInfo, @NonNull TextView meta,
      @NonNull TextView name, @NonNull TextView status, @NonNull ImageView typeIcon) {
    this.rootView = rootView;
    this.code = code;
    this.correctedBadge = correctedBadge;
    this.direction = direction;
    this.distance = distance;
    this.locationInfo = locationInfo;
    this.meta = meta;
    this.name = name;
    this.status = status;
    this.typeIcon = typeIcon;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCacheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCacheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using parent with attach false gives the row the parent's layout parameters without adding
    // it; attachToParent true adds it right after.
    View root = inflater.inflate(R.layout.row_cache, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the card root is cast; a root of another type fails with ClassCastException when the
   * binding is built.
   */
  @NonNull
  public static RowCacheBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every child is required: the first null result breaks out, and the remaining lookups are
    // skipped.
    missingId: {
      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.correctedBadge;
      CorrectedBadgeView correctedBadge = ViewBindings.findChildViewById(rootView, id);
      if (correctedBadge == null) {
        break missingId;
      }

      id = R.id.direction;
      ImageView direction = ViewBindings.findChildViewById(rootView, id);
      if (direction == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.locationInfo;
      LinearLayout locationInfo = ViewBindings.findChildViewById(rootView, id);
      if (locationInfo == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.typeIcon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      // All nine children are non-null at this point; the root cast happens only here, after every
      // lookup.
      return new RowCacheBinding((MaterialCardView) rootView, code, correctedBadge, direction,
          distance, locationInfo, meta, name, status, typeIcon);
    }
    // Turns the id into a name such as "dk.alrino.cachedb:id/meta", so the message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
