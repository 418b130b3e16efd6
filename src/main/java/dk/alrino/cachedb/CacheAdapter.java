/*
 * Binds cache rows into a RecyclerView and keeps them current as the list, the device location and
 * the compass heading change. List changes swap in a new copy of items and then make the matching
 * notify call, or run a DiffUtil pass for submit. Location and heading updates skip notify and
 * directly rewrite the distance text and arrow rotation of rows attached to the RecyclerView
 * captured in onAttachedToRecyclerView. Distance and bearing per cache code are memoized in
 * distances and dropped whenever the location, the list or a row changes.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import dk.alrino.cachedb.databinding.RowCacheBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CacheAdapter extends RecyclerView.Adapter<CacheAdapter.Holder> {

    /**
     * Identity token for partial rebinds that only recolour a row. The payload bind compares it
     * with ==, so only this exact instance takes the marking-only path.
     */
    private static final Object MARKING_PAYLOAD = new Object();

    /**
     * Straight-line distance in metres and initial bearing in degrees, as filled in by
     * Location.distanceBetween.
     */
    private record DistanceInfo(float meters, float bearing) {
    }

    public interface Listener {
        void open(CacheItem item);
        void menu(CacheItem item);
    }

    private final Listener listener;
    /**
     * Never changed in place: every change builds a new list and swaps it in, so a list captured
     * by an earlier DiffUtil pass stays as it was.
     */
    private List<CacheItem> items = new ArrayList<>();
    /**
     * Null until the first setLocation. While it is null, rows hide their location block and no
     * distances are computed.
     */
    private Location location;
    private float heading;
    private RecyclerView recyclerView;
    /**
     * Distance and bearing per cache code for the current location. Cleared when the location or
     * a row changes and filled lazily on bind.
     */
    private final Map<String, DistanceInfo> distances = new HashMap<>();

    public CacheAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids come from getItemId and are derived from the cache code, so a row keeps its
        // identity across updates. This must be set before the adapter gets observers.
        setHasStableIds(true);
    }

    public void submit(List<CacheItem> values) {
        // Copies the argument so later changes to the caller's list cannot reach the adapter's
        // items.
        replace(new ArrayList<>(values));
    }

    public void append(List<CacheItem> values) {
        if (values.isEmpty()) {
            return;
        }
        // The old size is the first new position. For example, 20 rows plus 5 appended notifies an
        // insert of 5 items at position 20.
        int start = items.size();
        List<CacheItem> combined = new ArrayList<>(start + values.size());
        combined.addAll(items);
        combined.addAll(values);
        items = combined;
        notifyItemRangeInserted(start, values.size());
    }

    public void setLocation(Location value) {
        location = value;
        // Every memoized bearing and distance was measured from the old location.
        distances.clear();
        if (recyclerView == null) {
            return;
        }
        // Only attached rows are rewritten, and directly rather than through notify, so no full
        // rebind or change animation runs on each fix. Off-screen rows pick up the new location
        // when they are bound.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof Holder) {
                // The position is -1 while an adapter update is pending. The range check also
                // guards against a stale position in a shorter list.
                int position = holder.getBindingAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    updateLocation((Holder) holder, items.get(position));
                }
            }
        }
    }

    public void setHeading(float value) {
        heading = value;
        // Without a location there is no bearing, so only the stored heading changes. The next
        // location update applies it.
        if (recyclerView == null || location == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof Holder) {
                int position = holder.getBindingAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    updateDirection((Holder) holder, items.get(position));
                }
            }
        }
    }

    public void refreshMarkings() {
        if (!items.isEmpty()) {
            // Passes the marking payload so bound rows only recolour, leaving text, icon and
            // distance as they are.
            notifyItemRangeChanged(0, items.size(), MARKING_PAYLOAD);
        }
    }

    public void update(CacheItem value) {
        for (int i = 0; i < items.size(); i++) {
            // Rows are matched by code, and a code not in the list is ignored. The memoized
            // distance is removed because the new item may carry other coordinates.
            if (items.get(i).code().equals(value.code())) {
                List<CacheItem> changed = new ArrayList<>(items);
                changed.set(i, value);
                items = changed;
                distances.remove(value.code());
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void remove(String code) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code().equals(code)) {
                List<CacheItem> changed = new ArrayList<>(items);
                changed.remove(i);
                items = changed;
                distances.remove(code);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    private void replace(List<CacheItem> values) {
        // The old list is captured before items is replaced, so the diff compares old against new.
        // items must hold the new list before dispatch, because the notify calls make RecyclerView
        // read it.
        List<CacheItem> previous = items;
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previous.size();
            }

            @Override
            public int getNewListSize() {
                return values.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return previous.get(oldPosition).code()
                        .equals(values.get(newPosition).code());
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                // Relies on CacheItem equality, so any changed field causes a rebind of that row.
                return previous.get(oldPosition).equals(values.get(newPosition));
            }
        });
        items = values;
        distances.clear();
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clears the reference only if it is the one being detached, so detaching from a different
        // RecyclerView leaves the current one in place.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(RowCacheBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CacheItem item = items.get(position);
        applyMarking(holder, item);
        holder.binding.name.setText(item.name());
        // The code view shows a favourite count when there is one and an empty string otherwise.
        // It is set on every bind because holders are recycled.
        holder.binding.code.setText(item.favoritePoints() > 0
                ? holder.itemView.getContext().getString(R.string.favorite_count, "♥︎", item.favoritePoints())
                : "");
        holder.binding.meta.setText(holder.itemView.getContext().getString(R.string.display_pair,
                holder.itemView.getContext().getString(R.string.difficulty_terrain, item.difficulty(), item.terrain()),
                CacheSizes.name(holder.itemView.getContext(), item.container())));
        CacheIcons.show(holder.binding.typeIcon, item.type(), item.found());
        holder.binding.correctedBadge.setVisibility(item.corrected() ? View.VISIBLE : View.GONE);
        updateLocation(holder, item);
        // The listeners capture the item bound now. A later update causes a rebind that replaces
        // them.
        holder.itemView.setOnClickListener(view -> listener.open(item));
        holder.itemView.setOnLongClickListener(view -> {
            listener.menu(item);
            return true;
        });
    }

    @Override
    public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        CacheItem item = items.get(position);
        boolean handled = false;
        // Payloads from several pending changes can arrive together. If none of them is the
        // marking token, the row gets a full bind.
        for (Object payload : payloads) {
            if (payload == MARKING_PAYLOAD) {
                applyMarking(holder, item);
                handled = true;
            }
        }
        if (!handled) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private void applyMarking(Holder holder, CacheItem item) {
        int flags = holder.binding.name.getPaintFlags();
        // Strike-through is set or cleared on every call, since a recycled view keeps the flag
        // from its previous cache.
        holder.binding.name.setPaintFlags(item.archived() ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
        int customColor = item.customMarkingRule() > 0
                ? MarkingPreferences.ruleColor(holder.itemView.getContext(), item.customMarkingRule())
                : 0;
        // The first match wins: found, owned, archived or disabled, user flag, custom rule colour,
        // then default. A custom colour of 0 counts as no colour and falls through to the default.
        int color = item.found()
                ? MarkingPreferences.color(holder.itemView.getContext(), MarkingPreferences.FOUND)
                : item.owned()
                ? MarkingPreferences.color(holder.itemView.getContext(), MarkingPreferences.OWNED)
                : item.archived() || item.disabled()
                ? MarkingPreferences.color(holder.itemView.getContext(), MarkingPreferences.UNAVAILABLE)
                : item.userFlag()
                ? MarkingPreferences.color(holder.itemView.getContext(), MarkingPreferences.FLAGGED)
                : customColor != 0
                ? customColor
                : MarkingPreferences.color(holder.itemView.getContext(), MarkingPreferences.DEFAULT);
        MaterialCardView card = holder.binding.getRoot();
        card.setBackgroundTintList(ColorStateList.valueOf(color));
        // The text colour is chosen from the card colour so it stays readable on any marking.
        int readable = readableForeground(color);
        holder.binding.name.setTextColor(readable);
        holder.binding.code.setTextColor(readable);
        holder.binding.meta.setTextColor(readable);
        holder.binding.distance.setTextColor(readable);
    }

    private void updateLocation(Holder holder, CacheItem item) {
        if (location == null) {
            holder.binding.locationInfo.setVisibility(View.GONE);
            return;
        }
        // Computes the distance only once per code until the memo is cleared. distanceTo needs a
        // non-null location, which the check above ensures.
        DistanceInfo result = distances.computeIfAbsent(item.code(), key -> distanceTo(item));
        holder.binding.distance.setText(formatDistance(holder.itemView.getContext(), result.meters()));
        updateDirection(holder, item);
        holder.binding.locationInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Folds each character of the code into a 64-bit hash by xor and then multiply, so the id
        // depends only on the code.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < items.get(position).code().length(); i++) {
            hash ^= items.get(position).code().charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private void updateDirection(Holder holder, CacheItem cache) {
        if (location == null) {
            return;
        }
        DistanceInfo result = distances.computeIfAbsent(cache.code(), key -> distanceTo(cache));
        // Bearing is measured from north and heading is the device direction, so their difference
        // points the arrow at the cache. A bearing of 90 with a heading of 30 rotates the arrow 60
        // degrees clockwise.
        holder.binding.direction.setRotation(result.bearing() - heading);
    }

    private String formatDistance(Context context, float meters) {
        // Below 1000 metres the value is rounded to whole metres. From 1000 on it is shown in
        // kilometres, so 1500 is passed as 1.5.
        if (meters < 1000f) {
            return context.getString(R.string.distance_meters_value, Math.round(meters));
        }
        return context.getString(R.string.distance_kilometers, meters / 1000f);
    }

    private DistanceInfo distanceTo(CacheItem cache) {
        float[] result = new float[2];
        // result[0] receives the distance in metres and result[1] the initial bearing in degrees.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                cache.latitude(), cache.longitude(), result);
        return new DistanceInfo(result[0], result[1]);
    }

    static int readableForeground(int backgroundColor) {
        double red = channelLuminance(Color.red(backgroundColor));
        double green = channelLuminance(Color.green(backgroundColor));
        double blue = channelLuminance(Color.blue(backgroundColor));
        // Weights the linear channels into relative luminance, from 0 for black to 1 for white.
        // White gives 1.0, which is above 0.42, so the text is dark 0xff202020. Mid grey 128 gives
        // about 0.22, so the text is light 0xfffafafa.
        double luminance = 0.2126d * red + 0.7152d * green + 0.0722d * blue;
        return luminance > 0.42d ? 0xff202020 : 0xfffafafa;
    }

    private static double channelLuminance(int component) {
        double value = component / 255d;
        // Converts an 8-bit sRGB channel to linear light. Small values scale linearly and the rest
        // follow the 2.4 power curve, so 255 maps to 1.0.
        return value <= 0.04045d ? value / 12.92d : Math.pow((value + 0.055d) / 1.055d, 2.4d);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        /**
         * Row views, whose root is the MaterialCardView that applyMarking tints.
         */
        final RowCacheBinding binding;

        Holder(RowCacheBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
