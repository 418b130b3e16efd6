/*
 * Wraps the cache detail screen's layout and gives the screen typed, non-null handles to each of
 * its named views, plus the root LinearLayout. Both inflate overloads inflate the layout and end
 * in bind. bind looks up every required child by id in a fixed order and builds the instance only
 * once all of them are found. If a child is missing, it throws a NullPointerException naming that
 * child's id.
 */
package dk.alrino.cachedb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import dk.alrino.cachedb.CorrectedBadgeView;
import dk.alrino.cachedb.R;

/**
 * Instances come only from bind, so every public field holds a view found under rootView. The
 * fields are final and are never reassigned once set.
 */
public final class ActivityCacheDetailBinding implements ViewBinding {
  /**
   * The object getRoot returns; it is the same view that the public root field holds.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addWaypoint;

  @NonNull
  public final GridLayout attributesGrid;

  @NonNull
  public final TextView attributesTitle;

  @NonNull
  public final TextView cacheFacts;

  @NonNull
  public final TextView cacheTitle;

  @NonNull
  public final TextView coordinates;

  @NonNull
  public final CorrectedBadgeView correctedBadge;

  @NonNull
  public final WebView description;

  @NonNull
  public final FrameLayout descriptionPage;

  @NonNull
  public final TextView hint;

  @NonNull
  public final LinearLayout imagesContent;

  @NonNull
  public final ScrollView imagesPage;

  @NonNull
  public final LinearLayout logsContent;

  @NonNull
  public final ScrollView logsPage;

  @NonNull
  public final Button navigateCacheCarWaypoint;

  @NonNull
  public final LinearLayout overviewContent;

  @NonNull
  public final ScrollView overviewPage;

  @NonNull
  public final TextView owner;

  @NonNull
  public final TextView placedDate;

  @NonNull
  public final Button projectWaypoint;

  @NonNull
  public final TextView region;

  /**
   * Not looked up by id: bind fills it by casting the whole rootView, so it is the same object as
   * rootView.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView status;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ImageView typeIcon;

  @NonNull
  public final TextView userFields;

  @NonNull
  public final TextView userNote;

  @NonNull
  public final LinearLayout waypointsContent;

  @NonNull
  public final ScrollView waypointsPage;

  /**
   * Private, so bind is the only way in, and it calls this only after every lookup has returned
   * non-null.
   */
  private ActivityCacheDetailBinding(@NonNull LinearLayout rootView, @NonNull Button addWaypoint,
      @NonNull GridLayout attributesGrid, @NonNull TextView attributesTitle,
      @NonNull TextView cacheFacts, @NonNull TextView cacheTitle, @NonNull TextView coordinates,
      @NonNull CorrectedBadgeView correctedBadge, @NonNull WebView description,
      @NonNull FrameLayout descriptionPage, @NonNull TextView hint,
      @NonNull LinearLayout imagesContent, @NonNull ScrollView imagesPage,
      @NonNull LinearLayout logsContent, @NonNull ScrollView logsPage,
      @NonNull Button navigateCacheCarWaypoint, @NonNull LinearLayout overviewContent,
      @NonNull ScrollView overviewPage, @NonNull TextView owner, @NonNull TextView placedDate,
      @NonNull Button projectWaypoint, @NonNull TextView region, @NonNull LinearLayout root,
      @NonNull TextView status, @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar,
      @NonNull ImageView typeIcon, @NonNull TextView userFields, @NonNull TextView userNote,
      @NonNull LinearLayout waypointsContent, @NonNull ScrollView waypointsPage) {
    this.rootView = rootView;
    this.addWaypoint = addWaypoint;
    this.attributesGrid = attributesGrid;
    this.attributesTitle = attributesTitle;
    this.cacheFacts = cacheFacts;
    this.cacheTitle = cacheTitle;
    this.coordinates = coordinates;
    this.correctedBadge = correctedBadge;
    this.description = description;
    this.descriptionPage = descriptionPage;
    this.hint = hint;
    this.imagesContent = imagesContent;
    this.imagesPage = imagesPage;
    this.logsContent = logsContent;
    this.logsPage = logsPage;
    this.navigateCacheCarWaypoint = navigateCacheCarWaypoint;
    this.overviewContent = overviewContent;
    this.overviewPage = overviewPage;
    this.owner = owner;
    this.placedDate = placedDate;
    this.projectWaypoint = projectWaypoint;
    this.region = region;
    this.root = root;
    this.status = status;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.typeIcon = typeIcon;
    this.userFields = userFields;
    this.userNote = userNote;
    this.waypointsContent = waypointsContent;
    this.waypointsPage = waypointsPage;
  }

  /**
   * Returns the top view, which a caller attaches or passes to setContentView; all public fields
   * are descendants of it or, for root, the view itself.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no parent to build the root's layout parameters from
   * and the view is left unattached.
   */
  @NonNull
  public static ActivityCacheDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, or parent.addView throws a
   * NullPointerException once inflation is done.
   */
  @NonNull
  public static ActivityCacheDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, so the returned View is the
    // layout's own root and not parent; parent, when given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_cache_detail, parent, false);
    if (attachToParent) {
      // Adds the root by hand only after inflation, so the binding still wraps the layout root;
      // bind then runs the same way whether or not the view is attached.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated elsewhere from this layout. A root that is not a LinearLayout
   * fails with a ClassCastException at the cast.
   */
  @NonNull
  public static ActivityCacheDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so when a break leaves this block, id holds the
    // first id not found. For example, if every view up to region is found but status is absent,
    // the message ends in the resource name for status.
    missingId: {
      id = R.id.addWaypoint;
      // findChildViewById searches rootView's children and returns null when none has this id. The
      // break then skips every later lookup.
      Button addWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (addWaypoint == null) {
        break missingId;
      }

      id = R.id.attributesGrid;
      GridLayout attributesGrid = ViewBindings.findChildViewById(rootView, id);
      if (attributesGrid == null) {
        break missingId;
      }

      id = R.id.attributesTitle;
      TextView attributesTitle = ViewBindings.findChildViewById(rootView, id);
      if (attributesTitle == null) {
        break missingId;
      }

      id = R.id.cacheFacts;
      TextView cacheFacts = ViewBindings.findChildViewById(rootView, id);
      if (cacheFacts == null) {
        break missingId;
      }

      id = R.id.cacheTitle;
      TextView cacheTitle = ViewBindings.findChildViewById(rootView, id);
      if (cacheTitle == null) {
        break missingId;
      }

      id = R.id.coordinates;
      TextView coordinates = ViewBindings.findChildViewById(rootView, id);
      if (coordinates == null) {
        break missingId;
      }

      id = R.id.correctedBadge;
      CorrectedBadgeView correctedBadge = ViewBindings.findChildViewById(rootView, id);
      if (correctedBadge == null) {
        break missingId;
      }

      id = R.id.description;
      WebView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.descriptionPage;
      FrameLayout descriptionPage = ViewBindings.findChildViewById(rootView, id);
      if (descriptionPage == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.imagesContent;
      LinearLayout imagesContent = ViewBindings.findChildViewById(rootView, id);
      if (imagesContent == null) {
        break missingId;
      }

      id = R.id.imagesPage;
      ScrollView imagesPage = ViewBindings.findChildViewById(rootView, id);
      if (imagesPage == null) {
        break missingId;
      }

      id = R.id.logsContent;
      LinearLayout logsContent = ViewBindings.findChildViewById(rootView, id);
      if (logsContent == null) {
        break missingId;
      }

      id = R.id.logsPage;
      ScrollView logsPage = ViewBindings.findChildViewById(rootView, id);
      if (logsPage == null) {
        break missingId;
      }

      id = R.id.navigateCacheCarWaypoint;
      Button navigateCacheCarWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (navigateCacheCarWaypoint == null) {
        break missingId;
      }

      id = R.id.overviewContent;
      LinearLayout overviewContent = ViewBindings.findChildViewById(rootView, id);
      if (overviewContent == null) {
        break missingId;
      }

      id = R.id.overviewPage;
      ScrollView overviewPage = ViewBindings.findChildViewById(rootView, id);
      if (overviewPage == null) {
        break missingId;
      }

      id = R.id.owner;
      TextView owner = ViewBindings.findChildViewById(rootView, id);
      if (owner == null) {
        break missingId;
      }

      id = R.id.placedDate;
      TextView placedDate = ViewBindings.findChildViewById(rootView, id);
      if (placedDate == null) {
        break missingId;
      }

      id = R.id.projectWaypoint;
      Button projectWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (projectWaypoint == null) {
        break missingId;
      }

      id = R.id.region;
      TextView region = ViewBindings.findChildViewById(rootView, id);
      if (region == null) {
        break missingId;
      }

      // A plain cast with no null check or id lookup, placed between region and status in the same
      // order as the constructor arguments.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.typeIcon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      id = R.id.userFields;
      TextView userFields = ViewBindings.findChildViewById(rootView, id);
      if (userFields == null) {
        break missingId;
      }

      id = R.id.userNote;
      TextView userNote = ViewBindings.findChildViewById(rootView, id);
      if (userNote == null) {
        break missingId;
      }

      id = R.id.waypointsContent;
      LinearLayout waypointsContent = ViewBindings.findChildViewById(rootView, id);
      if (waypointsContent == null) {
        break missingId;
      }

      id = R.id.waypointsPage;
      ScrollView waypointsPage = ViewBindings.findChildViewById(rootView, id);
      if (waypointsPage == null) {
        break missingId;
      }

      // Reached only when all lookups succeed; the same rootView goes in both as the private
      // rootView and, through the cast above, as root.
      return new ActivityCacheDetailBinding((LinearLayout) rootView, addWaypoint, attributesGrid,
          attributesTitle, cacheFacts, cacheTitle, coordinates, correctedBadge, description,
          descriptionPage, hint, imagesContent, imagesPage, logsContent, logsPage,
          navigateCacheCarWaypoint, overviewContent, overviewPage, owner, placedDate,
          projectWaypoint, region, root, status, tabs, toolbar, typeIcon, userFields, userNote,
          waypointsContent, waypointsPage);
    }
    // Reached only through a break. Turns the numeric id into its full resource name, e.g.
    // "dk.alrino.cachedb:id/hint", for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The id variable is always set here, because the first statement in the block assigns it
    // before any break can happen.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
