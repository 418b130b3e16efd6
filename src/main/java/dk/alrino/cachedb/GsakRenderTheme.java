/*
 * Supplies a map render theme that is mapsforge's built-in MOTORIDER theme with category
 * attributes added to selected rules, so the style menu can toggle those feature groups. create
 * installs a menu callback that returns what PoiPreferences.enabledThemeCategories gives for the
 * menu. Each call to getRenderThemeAsStream reads the bundled theme again, rewrites it as text and
 * returns it from memory. The relative path prefix is taken from the same built-in theme. The
 * resource provider is only stored and handed back.
 */
package dk.alrino.cachedb;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

final class GsakRenderTheme implements XmlRenderTheme {
	private XmlRenderThemeMenuCallback menuCallback;
	private XmlThemeResourceProvider resourceProvider;

	static GsakRenderTheme create(Context context) {
		GsakRenderTheme theme = new GsakRenderTheme();
		// The lambda captures context, so the theme keeps a reference to it for as long as the
		// theme is kept.
		theme.setMenuCallback(menu -> PoiPreferences.enabledThemeCategories(context, menu));
		return theme;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return menuCallback;
	}

	@Override
	public String getRelativePathPrefix() {
		// Borrowing the built-in theme's prefix lets its relative resource paths keep resolving
		// although the XML is served from memory.
		return MapsforgeThemes.MOTORIDER.getRelativePathPrefix();
	}

	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback callback) {
		menuCallback = callback;
	}

	@Override
	public void setResourceProvider(XmlThemeResourceProvider provider) {
		resourceProvider = provider;
	}

	@Override
	public InputStream getRenderThemeAsStream() throws IOException {
		// try-with-resources closes the library stream; the returned in-memory stream holds no
		// external resource.
		try (InputStream source = MapsforgeThemes.MOTORIDER.getRenderThemeAsStream()) {
			// A missing bundled theme is reported as an app error instead of returning a null
			// stream.
			if (source == null) throw AppError.io(R.string.error_mapsforge_motorider_theme_missing);
			// The whole theme is decoded as UTF-8 text so categorize can work with plain string
			// replacement.
			String xml = new String(source.readAllBytes(), StandardCharsets.UTF_8);
			xml = categorize(xml);
			return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	// Adds category attributes to theme rules so the style menu can toggle them.
	private static String categorize(String xml) {
		// Each replace must match a rule's opening tag exactly, including attribute order and
		// whitespace; text that does not match is left as it is and that rule gets no category.
		// Every matching occurrence gets the attribute. The last pattern includes the newline and
		// eight-space indent between the k and v attributes.
		return xml
			.replace("<rule e=\"way\" k=\"amenity\" v=\"school|college|university\" zoom-min=\"12\">",
				"<rule cat=\"misc\" e=\"way\" k=\"amenity\" v=\"school|college|university\" zoom-min=\"12\">")
			.replace("<rule e=\"way\" k=\"amenity\" v=\"biergarten\">",
				"<rule cat=\"food\" e=\"way\" k=\"amenity\" v=\"biergarten\">")
			.replace("<rule closed=\"yes\" e=\"way\" k=\"tourism\" v=\"attraction\" zoom-min=\"14\">",
				"<rule cat=\"attraction\" closed=\"yes\" e=\"way\" k=\"tourism\" v=\"attraction\" zoom-min=\"14\">")
			.replace("<rule closed=\"no\" e=\"way\" k=\"tourism\" v=\"attraction\" zoom-min=\"14\">",
				"<rule cat=\"attraction\" closed=\"no\" e=\"way\" k=\"tourism\" v=\"attraction\" zoom-min=\"14\">")
			.replace("<rule e=\"way\" k=\"amenity\" v=\"parking\" zoom-min=\"14\">",
				"<rule cat=\"parking\" e=\"way\" k=\"amenity\" v=\"parking\" zoom-min=\"14\">")
			.replace("<rule closed=\"yes\" e=\"way\" k=\"amenity\" v=\"fountain\">",
				"<rule cat=\"misc\" closed=\"yes\" e=\"way\" k=\"amenity\" v=\"fountain\">")
			.replace("<rule e=\"way\" k=\"leisure|amenity\" v=\"swimming_pool\">",
				"<rule cat=\"misc\" e=\"way\" k=\"leisure|amenity\" v=\"swimming_pool\">")
			.replace("<rule e=\"node\" k=\"man_made\" v=\"windmill\" zoom-min=\"17\">",
				"<rule cat=\"attraction\" e=\"node\" k=\"man_made\" v=\"windmill\" zoom-min=\"17\">")
			.replace("<rule e=\"node\" k=\"man_made\" v=\"lighthouse\" zoom-min=\"15\">",
				"<rule cat=\"attraction\" e=\"node\" k=\"man_made\" v=\"lighthouse\" zoom-min=\"15\">")
			.replace("<rule e=\"way\" k=\"landuse|leisure|amenity\"\n" +
				"        v=\"grass|village_green|recreation_ground|military|park|garden|common|green|dog_park|allotments|cemetery|graveyard\" zoom-min=\"17\">",
				"<rule cat=\"misc\" e=\"way\" k=\"landuse|leisure|amenity\"\n" +
					"        v=\"grass|village_green|recreation_ground|military|park|garden|common|green|dog_park|allotments|cemetery|graveyard\" zoom-min=\"17\">");
	}

	private GsakRenderTheme() {
	}
}
