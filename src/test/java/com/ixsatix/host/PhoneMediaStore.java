package com.ixsatix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's media provider (authority "media"), which Robolectric does not have: one table of
 * files per volume and kind (video, images, audio), genres, image thumbnails. Rows come in as the
 * media scanner puts them ({@link #scan}) or as plain ContentValues inserts; queries take the
 * column names of MediaStore. Install it in each test with {@link #install()}.
 */
public class PhoneMediaStore extends ContentProvider {

    /**
     * The instance scan() writes through, so install() must run in a test before any scan;
     * otherwise this is null and scan throws.
     */
    private static PhoneMediaStore installed;
    private SQLiteDatabase db;

    /** Registers the provider for this test; it starts empty. */
    public static PhoneMediaStore install() {
        installed = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        return installed;
    }

    @Override
    public boolean onCreate() {
        // With a null factory this makes a memory-only database, so every install() starts with
        // empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT,"
                + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
                + " duration INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " resolution TEXT, width INTEGER, height INTEGER, mini_thumb_magic INTEGER,"
                + " orientation INTEGER, is_music INTEGER, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER, _data TEXT)");
        return true;
    }

    /**
     * What the media scanner does for one file: a row in the external volume with the file's
     * path, name, size and dates; for an MPEG-4 clip also its duration and picture size, read from
     * its movie header and first track with a picture. Returns the row's uri, or null for a file
     * that is not media.
     */
    public static Uri scan(File file) {
        String name = file.getName();
        // Case is dropped, so "Clip.MP4" gives "mp4"; for a name without a dot, lastIndexOf gives
        // -1 and the whole name is taken.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String kind = extension.matches("mp4|m4v|3gp|mov") ? "video"
                : extension.matches("jpg|jpeg|png") ? "images"
                : extension.matches("mp3|m4a|ogg|wav") ? "audio" : null;
        if (kind == null || !file.isFile()) {
            return null;
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The title is the name without its last extension: "clip.mp4" gives "clip".
        row.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        // The added and modified dates are in seconds and date taken in milliseconds, as
        // MediaStore stores them: 1500000123456 ms gives 1500000123.
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (kind.equals("video")) {
            readMovieHeader(file, row);
        } else if (kind.equals("audio")) {
            // A track counts as music only if its path has a Music directory segment.
            row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, file.getPath().contains("/" + Environment.DIRECTORY_MUSIC + "/") ? 1 : 0);
        }
        Uri table = Uri.parse("content://media/external/" + kind + "/media");
        Uri existing = null;
        // The file is looked up by path, so scanning it again updates its row and keeps the same
        // uri instead of adding a second row.
        try (Cursor c = installed.query(table, new String[] {"_id"}, "_data=?", new String[] {file.getPath()}, null)) {
            if (c.moveToFirst()) {
                existing = ContentUris.withAppendedId(table, c.getLong(0));
            }
        }
        if (existing != null) {
            installed.update(existing, row, null, null);
            return existing;
        }
        return installed.insert(table, row);
    }

    private static void readMovieHeader(File file, ContentValues row) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readBoxes(in, 0, in.length(), row);
        } catch (IOException e) {
            // Not a readable MPEG-4 file: the row keeps what the file system gives.
        }
        // Resolution is only set when a track gave a width, as "WxH", e.g. "1280x720".
        if (row.containsKey(MediaStore.MediaColumns.WIDTH)) {
            row.put("resolution", row.getAsInteger(MediaStore.MediaColumns.WIDTH) + "x"
                    + row.getAsInteger(MediaStore.MediaColumns.HEIGHT));
        }
    }

    /**
     * Walks sibling boxes in [start, end); each starts with a 4-byte big-endian size that counts
     * the 8-byte header, then a 4-character type. Only moov and trak are entered.
     */
    private static void readBoxes(RandomAccessFile in, long start, long end, ContentValues row) throws IOException {
        long at = start;
        while (at + 8 <= end) {
            in.seek(at);
            // The mask reads the size as unsigned, so sizes of 2^31 and above stay positive.
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
            // Sizes below 8, which include the 0 and 1 markers for open-ended and 64-bit boxes,
            // end the walk, since stepping by them would not advance past the header.
            if (size < 8) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, at + 8, at + size, row);
            } else if (type.equals("mvhd")) {
                // Version 1 has 64-bit times: the skip covers 3 flag bytes plus the creation and
                // modification times (16 or 8 bytes), reaching the timescale.
                boolean wide = in.readByte() == 1;
                in.skipBytes(3 + (wide ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long duration = wide ? in.readLong() : in.readInt() & 0xffffffffL;
                // Duration is converted to milliseconds: 90000 units at a timescale of 600 give
                // 150000 ms.
                row.put(MediaStore.Video.VideoColumns.DURATION, duration * 1000 / timescale);
            } else if (type.equals("tkhd") && !row.containsKey(MediaStore.MediaColumns.WIDTH)) {
                boolean wide = in.readByte() == 1;
                // The skip runs from the flags through times, track id and duration, the reserved
                // bytes, layer, group and volume, and the 36-byte matrix. Width and height are
                // 16.16 fixed point, so >>> 16 keeps the whole part: 0x05000000 gives 1280.
                in.skipBytes(3 + (wide ? 32 : 20) + 8 + 8 + 36);
                int width = in.readInt() >>> 16;
                int height = in.readInt() >>> 16;
                if (width > 0) {
                    row.put(MediaStore.MediaColumns.WIDTH, width);
                    row.put(MediaStore.MediaColumns.HEIGHT, height);
                }
            }
            // Moving by the box's size reaches the next sibling.
            at += size;
        }
    }

    /** The rows a uri means: its table, the condition that picks them, then the condition's values. */
    private String[] where(Uri uri) {
        List<String> p = uri.getPathSegments();
        // volume/kind/media[/id], volume/images/thumbnails, volume/audio/genres[/id[/members]]
        if (p.size() >= 3 && p.get(2).equals("media")) {
            return p.size() > 3 ? new String[] {"files", "volume=? AND kind=? AND _id=?", p.get(0), p.get(1), p.get(3)}
                    : new String[] {"files", "volume=? AND kind=?", p.get(0), p.get(1)};
        }
        if (p.size() >= 3 && p.get(2).equals("thumbnails")) {
            return new String[] {"thumbnails", null};
        }
        if (p.size() >= 3 && p.get(2).equals("genres")) {
            if (p.size() == 5 && p.get(4).equals("members")) {
                // Genre members are the audio rows with that genre_id, from every volume.
                return new String[] {"files", "kind='audio' AND genre_id=?", p.get(3)};
            }
            return p.size() > 3 ? new String[] {"genres", "_id=?", p.get(3)} : new String[] {"genres", null};
        }
        throw new IllegalArgumentException("not a media uri: " + uri);
    }

    /** The values of the uri's condition, then those of the caller's selection. */
    private static String[] args(String[] where, String[] selectionArgs) {
        // Dropping the table and condition leaves the uri's values. They go before the caller's
        // values because the uri condition comes first in the combined clause, which keeps the
        // placeholders in order.
        List<String> args = new ArrayList<>(Arrays.asList(where).subList(2, where.length));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = where(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(where[0]);
        if (where[1] != null) {
            // SQLiteQueryBuilder ANDs this with the caller's selection.
            builder.appendWhere(where[1]);
        }
        return builder.query(db, projection, selection, args(where, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] where = where(uri);
        // The copy keeps the volume and kind columns out of the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        if (where[0].equals("files")) {
            List<String> p = uri.getPathSegments();
            // Volume and kind come from the uri, so the same uri finds the row again.
            row.put("volume", p.get(0));
            row.put("kind", p.get(1));
        }
        return ContentUris.withAppendedId(uri, db.insert(where[0], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = where(uri);
        return db.update(where[0], values, and(where[1], selection), args(where, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = where(uri);
        return db.delete(where[0], and(where[1], selection), args(where, selectionArgs));
    }

    private static String and(String a, String b) {
        // Either condition may be absent. The parentheses stop an OR in one from spreading across
        // the AND.
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
