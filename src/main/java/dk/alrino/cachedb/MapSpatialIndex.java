/*
 * Answers bounding-box queries over a fixed list of values by sorting them once by latitude,
 * binary-searching the latitude band and then filtering that band by longitude. Results come back
 * in the caller's original list order. A query whose band covers every entry and whose longitudes
 * span the full circle returns the stored immutable copy itself.
 */
package dk.alrino.cachedb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.mapsforge.core.model.LatLong;

final class MapSpatialIndex<T> {
	/**
	 * order holds the value's index in the input list, so filtered results can be put back into
	 * input order after the latitude sort.
	 */
	private record Entry<T>(T value, LatLong point, int order) {
	}

	private final List<T> all;
	private final List<Entry<T>> byLatitude;

	MapSpatialIndex(List<T> values, Function<T, LatLong> position) {
		this.all = List.copyOf(values);
		byLatitude = new ArrayList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			byLatitude.add(new Entry<>(values.get(i), position.apply(values.get(i)), i));
		}
		byLatitude.sort(Comparator.<Entry<T>>comparingDouble(entry -> entry.point().latitude));
	}

	List<T> within(double south, double north, double west, double east) {
		int first = lower(south);
		// nextUp makes the north bound inclusive: lower finds the first latitude strictly above
		// north, so entries lying exactly on north stay in the band.
		int last = lower(Math.nextUp(north));
		if (first == 0 && last == byLatitude.size() && west <= -180 && east >= 180) {
			return all;
		}
		List<Entry<T>> selected = new ArrayList<>();
		for (int i = first; i < last; i++) {
			Entry<T> entry = byLatitude.get(i);
			double longitude = entry.point().longitude;
			// The longitude range may wrap across the antimeridian when west > east.
			if (west <= east ? longitude >= west && longitude <= east : longitude >= west || longitude <= east) {
				selected.add(entry);
			}
		}
		selected.sort(Comparator.comparingInt(Entry::order));
		List<T> result = new ArrayList<>(selected.size());
		for (Entry<T> entry : selected) {
			result.add(entry.value());
		}
		return result;
	}

	// Index of the first entry whose latitude is not below the given value.
	private int lower(double value) {
		int low = 0;
		int high = byLatitude.size();
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (byLatitude.get(middle).point().latitude < value) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}
}
