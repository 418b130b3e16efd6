/*
 * Shows one image at a time full-screen, loaded with Glide into a zoomable view, with previous and
 * next controls, a position counter and a close button laid over it. The list comes from the
 * intent's images extra, or from the single image extra when that list is missing or empty. The
 * start position comes from the index extra unless saved state supplies imageIndex. After onCreate
 * only show changes index, and it updates the controls and counter to match.
 */
package dk.alrino.cachedb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public final class ImageViewerActivity extends AppCompatActivity {
	private ZoomImageView image;
	private TextView previous;
	private TextView next;
	private TextView counter;
	private ArrayList<String> images;
	private int index;

	@Override
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(32, 32, 32));
		image = new ZoomImageView(this);
		image.setBackgroundColor(Color.rgb(32, 32, 32));
		image.setContentDescription(getString(R.string.full_size_image));
		root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		previous = button(getString(R.string.map_control_previous));
		next = button(getString(R.string.map_control_next));
		counter = button("");
		TextView close = button(getString(R.string.image_control_close));
		FrameLayout.LayoutParams leftControl = new FrameLayout.LayoutParams(
			dp(64), dp(80), Gravity.START | Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams rightControl = new FrameLayout.LayoutParams(
			dp(64), dp(80), Gravity.END | Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams bottomControl = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		FrameLayout.LayoutParams closeControl = new FrameLayout.LayoutParams(
			dp(56), dp(56), Gravity.END | Gravity.TOP);
		root.addView(previous, leftControl);
		root.addView(next, rightControl);
		root.addView(counter, bottomControl);
		root.addView(close, closeControl);
		previous.setOnClickListener(view -> show(index - 1));
		next.setOnClickListener(view -> show(index + 1));
		close.setOnClickListener(view -> finish());
		images = getIntent().getStringArrayListExtra("images");
		if (images == null || images.isEmpty()) {
			images = new ArrayList<>();
			// Falls back to a one-element list so the code that follows can index images without
			// size checks.
			images.add(getIntent().getStringExtra("image"));
		}
		// Saved state takes priority over the intent so recreation keeps the image being viewed.
		index = instanceState == null
			? getIntent().getIntExtra("index", 0)
			: instanceState.getInt("imageIndex", 0);
		// Clamps into range, e.g. index 7 with 3 images becomes 2, and -1 becomes 0.
		index = Math.max(0, Math.min(images.size() - 1, index));
		setContentView(root);
		SystemBarInsets.apply(root);
		show(index);
	}

	private void show(int value) {
		// Out-of-range requests are ignored, so the arrow listeners need no bounds checks of their
		// own.
		if (value < 0 || value >= images.size()) return;
		index = value;
		Glide.with(this).load(images.get(index)).fitCenter()
			.error(android.R.drawable.ic_menu_report_image).into(image);
		// The arrows are hidden at the ends of the list.
		previous.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
		next.setVisibility(index == images.size() - 1 ? View.INVISIBLE : View.VISIBLE);
		// With one image the counter is blank; otherwise it gets a 1-based position, e.g. index 0
		// of 4 passes 1 and 4.
		counter.setText(images.size() > 1
			? getString(R.string.image_counter, index + 1, images.size()) : "");
	}

	private TextView button(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(34);
		view.setGravity(Gravity.CENTER);
		// The alpha byte 0x88 makes the grey background partly transparent, so the image shows
		// through the controls.
		view.setBackgroundColor(0x88303030);
		return view;
	}

	/**
	 * Converts density-independent pixels to pixels, e.g. 64 at density 2.0 gives 128.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		// Stored under the same key that onCreate reads back.
		instanceState.putInt("imageIndex", index);
		super.onSaveInstanceState(instanceState);
	}
}
