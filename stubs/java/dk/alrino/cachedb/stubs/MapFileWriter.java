// Stand-in for real Mapsforge map data: writes small valid binary .map files (format version 4) after the public
// specification (mapsforge/mapsforge docs/Specification-Binary-Map-File.md), for the map server stand-in and the map screen.
package dk.alrino.cachedb.stubs;

import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One sub-file, base zoom 10, zoom 0..21, no debug data, no optional header fields. All POIs and ways sit in the
 * zoom-16 tile that holds the bounding box centre (see {@link #dataTile}), so any tile of zoom 16 or less that holds
 * the centre returns them; every other tile is empty.
 */
public final class MapFileWriter {
    public static final String[] POI_TAGS = {"amenity=cafe", "tourism=viewpoint", "amenity=parking"};
    public static final String[] WAY_TAGS = {"highway=residential", "natural=water", "landuse=forest"};
    public static final byte BASE_ZOOM = 10, MIN_ZOOM = 0, MAX_ZOOM = 21;

    private MapFileWriter() { }

    /** Writes the file; the bounding box is stored in microdegrees, so give at most 6 decimals to read it back equal. */
    public static void write(File out, double minLat, double minLon, double maxLat, double maxLon, long dateMillis) throws IOException {
        // Tile grid at the base zoom, computed exactly as the reader does.
        int left = MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM), right = MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM);
        int top = MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM), bottom = MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM);
        int width = right - left + 1, blocks = width * (bottom - top + 1);
        Tile data = dataTile(minLat, minLon, maxLat, maxLon, (byte) 16);
        // Tiles nest: the base tile holding the zoom-16 tile is its x and y shifted by the zoom difference.
        int dataBlock = ((data.tileY >> (16 - BASE_ZOOM)) - top) * width + (data.tileX >> (16 - BASE_ZOOM)) - left;
        byte[] block = block(data, dataBlock, left, top, width);

        // Sub-file: 5-byte index entries (offsets from the sub-file start), then the one non-empty block.
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        long indexSize = 5L * blocks;
        for (int i = 0; i < blocks; i++) {
            long offset = indexSize + (i > dataBlock ? block.length : 0);
            for (int shift = 32; shift >= 0; shift -= 8) sub.write((int) (offset >>> shift));
        }
        sub.write(block);

        // Header after the magic bytes and the header size field.
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        int4(h, 4);
        long fileSizeAt = h.size();
        int8(h, 0); // file size, patched below
        int8(h, dateMillis);
        int4(h, micro(minLat)); int4(h, micro(minLon)); int4(h, micro(maxLat)); int4(h, micro(maxLon));
        h.write(1); h.write(0); // tile size 256
        string(h, "Mercator");
        h.write(0); // flags: no debug data, no optional fields
        tags(h, POI_TAGS);
        tags(h, WAY_TAGS);
        h.write(1); // one zoom interval
        h.write(BASE_ZOOM); h.write(MIN_ZOOM); h.write(MAX_ZOOM);
        long start = 20 + 4 + h.size() + 16;
        int8(h, start);
        int8(h, sub.size());
        byte[] header = h.toByteArray();
        long fileSize = start + sub.size();
        for (int i = 0; i < 8; i++) header[(int) fileSizeAt + i] = (byte) (fileSize >>> (56 - 8 * i));

        try (FileOutputStream f = new FileOutputStream(out)) {
            f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream size = new ByteArrayOutputStream();
            int4(size, header.length);
            f.write(size.toByteArray());
            f.write(header);
            f.write(sub.toByteArray());
        }
        out.setLastModified(dateMillis);
    }

    /** The tile of the given zoom (256 px) that holds the bounding box centre. */
    public static Tile dataTile(double minLat, double minLon, double maxLat, double maxLon, byte zoom) {
        double lat = (minLat + maxLat) / 2, lon = (minLon + maxLon) / 2;
        return new Tile(MercatorProjection.longitudeToTileX(lon, zoom), MercatorProjection.latitudeToTileY(lat, zoom), zoom, 256);
    }

    /** Three POIs (one per POI tag, named) and three ways: an open road, a closed water area and a closed forest. */
    private static byte[] block(Tile data, int blockIndex, int left, int top, int width) throws IOException {
        // Coordinates are offsets from the base tile's top-left corner, in microdegrees.
        double tileLat = MercatorProjection.tileYToLatitude(top + blockIndex / width, BASE_ZOOM);
        double tileLon = MercatorProjection.tileXToLongitude(left + blockIndex % width, BASE_ZOOM);
        double n = MercatorProjection.tileYToLatitude(data.tileY, data.zoomLevel), s = MercatorProjection.tileYToLatitude(data.tileY + 1, data.zoomLevel);
        double w = MercatorProjection.tileXToLongitude(data.tileX, data.zoomLevel), e = MercatorProjection.tileXToLongitude(data.tileX + 1, data.zoomLevel);
        String[] names = {"Kaffebaren", "Udsigten", "P-plads"};
        ByteArrayOutputStream pois = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            double f = 0.3 + 0.2 * i;
            signed(pois, micro(n + (s - n) * f - tileLat));
            signed(pois, micro(w + (e - w) * f - tileLon));
            pois.write((5 << 4) | 1); // layer 0, one tag
            unsigned(pois, i);
            pois.write(0x80); // name
            string(pois, names[i]);
        }
        ByteArrayOutputStream ways = new ByteArrayOutputStream();
        double[][] shapes = {
                {0.1, 0.1, 0.9, 0.9},                           // road: two nodes
                {0.2, 0.6, 0.2, 0.9, 0.5, 0.9, 0.2, 0.6},       // water: closed triangle
                {0.6, 0.1, 0.6, 0.4, 0.9, 0.4, 0.9, 0.1, 0.6, 0.1}}; // forest: closed square
        String[] wayNames = {"Skovvej", "Søen", null};
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream way = new ByteArrayOutputStream();
            way.write(0xff); way.write(0xff); // relevant for all 16 sub tiles
            way.write((5 << 4) | 1);
            unsigned(way, i);
            way.write(wayNames[i] == null ? 0 : 0x80); // single delta encoding, one data block
            if (wayNames[i] != null) string(way, wayNames[i]);
            unsigned(way, 1); // one coordinate block
            double[] p = shapes[i];
            unsigned(way, p.length / 2);
            int prevLat = 0, prevLon = 0;
            for (int k = 0; k < p.length; k += 2) {
                int lat = micro(n + (s - n) * p[k] - tileLat), lon = micro(w + (e - w) * p[k + 1] - tileLon);
                signed(way, lat - prevLat);
                signed(way, lon - prevLon);
                prevLat = lat;
                prevLon = lon;
            }
            unsigned(ways, way.size());
            way.writeTo(ways);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Zoom table: per zoom level the POIs and ways added at that level; all appear at the lowest one.
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            unsigned(b, z == MIN_ZOOM ? 3 : 0);
            unsigned(b, z == MIN_ZOOM ? 3 : 0);
        }
        unsigned(b, pois.size()); // first way offset
        pois.writeTo(b);
        ways.writeTo(b);
        return b.toByteArray();
    }

    private static int micro(double degrees) { return (int) Math.round(degrees * 1e6); }

    private static void int4(ByteArrayOutputStream o, int v) { for (int s = 24; s >= 0; s -= 8) o.write(v >>> s); }

    private static void int8(ByteArrayOutputStream o, long v) { for (int s = 56; s >= 0; s -= 8) o.write((int) (v >>> s)); }

    private static void unsigned(ByteArrayOutputStream o, int v) {
        while ((v & ~0x7f) != 0) { o.write((v & 0x7f) | 0x80); v >>>= 7; }
        o.write(v);
    }

    // Signed VBE: 7 data bits per byte, the last byte holds 6 data bits and the sign in 0x40.
    private static void signed(ByteArrayOutputStream o, int v) {
        int m = Math.abs(v);
        while (m > 0x3f) { o.write((m & 0x7f) | 0x80); m >>>= 7; }
        o.write(m | (v < 0 ? 0x40 : 0));
    }

    private static void string(ByteArrayOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        unsigned(o, b.length);
        o.write(b);
    }

    private static void tags(ByteArrayOutputStream o, String[] tags) throws IOException {
        o.write(tags.length >>> 8); o.write(tags.length);
        for (String t : tags) string(o, t);
    }
}
