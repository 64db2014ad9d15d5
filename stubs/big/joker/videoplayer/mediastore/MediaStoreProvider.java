// Stand-in for Android's media store (the MediaStore provider, authority "media"), which
// Robolectric lacks: answers the app's video and image queries from the real files under external
// storage. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package big.joker.videoplayer.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves content://media/&lt;volume&gt;/video/media and content://media/&lt;volume&gt;/images/media
 * (volume "external" or "external_primary"), optionally followed by a row id. Nothing is stored:
 * every call walks Environment.getExternalStorageDirectory() again, skipping hidden entries and
 * folders holding a ".nomedia" file, as the media scanner does.
 *
 * Columns: _id, _data, bucket_id, bucket_display_name, datetaken.
 * Selection: clauses joined by AND, each "column = ?", "column = literal" (a number or a quoted
 * string) or "column LIKE ?"; anything else throws IllegalArgumentException.
 * Sort order: "column [ASC|DESC]", comma separated.
 * delete deletes the matching files; update may only set _data, which renames the file.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_BUCKET_ID = "bucket_id";
    public static final String COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String COLUMN_DATE_TAKEN = "datetaken";

    private static final String[] ALL_COLUMNS = {
            COLUMN_ID, COLUMN_DATA, COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME, COLUMN_DATE_TAKEN
    };

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "mkv", "3gp", "3gpp", "avi", "flv", "webm", "mpeg", "mpg", "mov", "m4v", "wmv");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic");

    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(\\w+)\\s*(==|=|like)\\s*(\\?|-?\\d+|'(?:[^']|'')*')\\s*", Pattern.CASE_INSENSITIVE);

    /** The two tables this stand-in knows. */
    private enum Table {
        VIDEO("video", VIDEO_EXTENSIONS),
        IMAGES("images", IMAGE_EXTENSIONS);

        final String segment;
        final List<String> extensions;

        Table(String segment, List<String> extensions) {
            this.segment = segment;
            this.extensions = extensions;
        }

        boolean holds(File file) {
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
    }

    /** One condition of a selection: column, operator and the value it compares with. */
    private static class Clause {
        final String column;
        final boolean like;
        final String value;

        Clause(String column, boolean like, String value) {
            this.column = column;
            this.like = like;
            this.value = value;
        }

        boolean matches(Object[] row) {
            Object cell = row[columnIndex(column)];
            if (cell == null || value == null) {
                return false;
            }
            if (like) {
                return likeMatches(String.valueOf(cell), value);
            }
            if (cell instanceof Number) {
                try {
                    return ((Number) cell).longValue() == Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return String.valueOf(cell).equals(value);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        Table table = tableOf(uri);
        String kind = table == Table.VIDEO ? "video" : "image";
        return (rowIdOf(uri) == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + kind;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Table table = tableOf(uri);
        String[] columns = projection == null ? ALL_COLUMNS : projection;
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = columnIndex(columns[i]);
        }
        List<Object[]> rows = select(uri, table, selection, selectionArgs);
        sort(rows, sortOrder);
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = row[indexes[i]];
            }
            cursor.addRow(out);
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * In this stub, insert always throws, unlike Android's media store, where insert adds a row
     * and returns its uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("This media store stand-in lists files; it does not insert rows: " + uri);
    }

    /**
     * Deletes the files of the matching rows, as Android's media store does, and returns how many
     * were deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Table table = tableOf(uri);
        int count = 0;
        for (Object[] row : select(uri, table, selection, selectionArgs)) {
            if (new File((String) row[columnIndex(COLUMN_DATA)]).delete()) {
                count++;
            }
        }
        notifyChange(uri, count);
        return count;
    }

    /**
     * Only _data may be set: each matching file is renamed to the new path. A caller that renamed
     * the file itself before the update (as GalleryAdapter.renameFile does) finds no file at the
     * old path any more; for the selection "_data = ?", a file of this table at the new path then
     * counts as the updated row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Table table = tableOf(uri);
        for (String key : values.keySet()) {
            if (!COLUMN_DATA.equals(key)) {
                throw new IllegalArgumentException("This media store stand-in can only update " + COLUMN_DATA + ", not " + key);
            }
        }
        String newPath = values.getAsString(COLUMN_DATA);
        List<Object[]> rows = select(uri, table, selection, selectionArgs);
        int count = 0;
        if (newPath == null) {
            count = 0;
        } else if (rows.isEmpty()) {
            List<Clause> clauses = parseSelection(selection, selectionArgs);
            if (clauses.size() == 1 && COLUMN_DATA.equals(clauses.get(0).column) && !clauses.get(0).like
                    && clauses.get(0).value != null && !new File(clauses.get(0).value).exists()
                    && table.holds(new File(newPath))) {
                count = 1;
            }
        } else {
            for (Object[] row : rows) {
                File from = new File((String) row[columnIndex(COLUMN_DATA)]);
                File to = new File(newPath);
                if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
                    count++;
                } else if (!to.exists() && from.renameTo(to)) {
                    count++;
                }
            }
        }
        notifyChange(uri, count);
        return count;
    }

    private void notifyChange(Uri uri, int count) {
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** The rows of the table under the uri that pass the uri's row id and the selection. */
    private List<Object[]> select(Uri uri, Table table, String selection, String[] selectionArgs) {
        List<Clause> clauses = parseSelection(selection, selectionArgs);
        Long rowId = rowIdOf(uri);
        List<Object[]> rows = new ArrayList<>();
        for (File file : scan(table)) {
            Object[] row = rowOf(file);
            if (rowId != null && !rowId.equals(row[columnIndex(COLUMN_ID)])) {
                continue;
            }
            boolean keep = true;
            for (Clause clause : clauses) {
                if (!clause.matches(row)) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A row in ALL_COLUMNS order. */
    private static Object[] rowOf(File file) {
        String path = file.getAbsolutePath();
        File folder = file.getParentFile();
        String folderPath = folder == null ? "" : folder.getAbsolutePath();
        String folderName = folder == null ? "" : folder.getName();
        // In this stub, _id comes from the path's hash, so it changes when update renames the
        // file. In Android's media store, _id is the database row id and stays with the row.
        return new Object[]{
                (long) (path.hashCode() & 0x7fffffff),
                path,
                folderPath.toLowerCase().hashCode(),
                folderName,
                file.lastModified()
        };
    }

    /** The table's files under external storage, in path order. */
    private static List<File> scan(Table table) {
        List<File> files = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            walk(root, table, files);
        }
        return files;
    }

    private static void walk(File folder, Table table, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, table, out);
            } else if (table.holds(child)) {
                out.add(child);
            }
        }
    }

    /** Routes content://media/VOLUME/video/media[/ID] and content://media/VOLUME/images/media[/ID]. */
    private static Table tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && isVolume(segments.get(0)) && "media".equals(segments.get(2))) {
            for (Table table : Table.values()) {
                if (table.segment.equals(segments.get(1))) {
                    return table;
                }
            }
        }
        throw new IllegalArgumentException("Unknown URI for this media store stand-in: " + uri);
    }

    private static boolean isVolume(String segment) {
        return "external".equals(segment) || "external_primary".equals(segment);
    }

    private static Long rowIdOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) {
            return null;
        }
        try {
            return Long.parseLong(segments.get(3));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown URI for this media store stand-in: " + uri);
        }
    }

    private static int columnIndex(String column) {
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            if (ALL_COLUMNS[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No such column in this media store stand-in: " + column);
    }

    /** Parses "clause AND clause ...", giving each "?" the next selection argument in turn. */
    private static List<Clause> parseSelection(String selection, String[] selectionArgs) {
        List<Clause> clauses = new ArrayList<>();
        if (selection == null || selection.trim().isEmpty()) {
            return clauses;
        }
        int nextArg = 0;
        for (String part : splitOnAnd(selection)) {
            Matcher m = CLAUSE.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("Selection not supported by this media store stand-in: " + selection);
            }
            String column = m.group(1);
            columnIndex(column);
            boolean like = m.group(2).equalsIgnoreCase("like");
            String operand = m.group(3);
            String value;
            if (operand.equals("?")) {
                if (selectionArgs == null || nextArg >= selectionArgs.length) {
                    throw new IllegalArgumentException("Too few selection arguments for: " + selection);
                }
                value = selectionArgs[nextArg++];
            } else if (operand.startsWith("'")) {
                value = operand.substring(1, operand.length() - 1).replace("''", "'");
            } else {
                value = operand;
            }
            clauses.add(new Clause(column.toLowerCase(Locale.ROOT), like, value));
        }
        return clauses;
    }

    /** Splits on the word AND (any case) outside quoted strings. */
    private static List<String> splitOnAnd(String selection) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < selection.length(); i++) {
            char c = selection.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && i + 3 <= selection.length()
                    && selection.regionMatches(true, i, "and", 0, 3)
                    && (i == 0 || !isWordChar(selection.charAt(i - 1)))
                    && (i + 3 == selection.length() || !isWordChar(selection.charAt(i + 3)))) {
                parts.add(selection.substring(start, i));
                start = i + 3;
                i += 2;
            }
        }
        parts.add(selection.substring(start));
        return parts;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** SQL LIKE: % any run, _ one character, ASCII letters compared without case. */
    private static boolean likeMatches(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    /** Sorts by "column [ASC|DESC], ..."; rows that tie keep their path order. */
    private static void sort(List<Object[]> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> comparator = null;
        for (String term : sortOrder.split(",")) {
            String[] words = term.trim().split("\\s+");
            if (words.length == 0 || words.length > 2
                    || (words.length == 2 && !words[1].equalsIgnoreCase("asc") && !words[1].equalsIgnoreCase("desc"))) {
                throw new IllegalArgumentException("Sort order not supported by this media store stand-in: " + sortOrder);
            }
            final int index = columnIndex(words[0]);
            final boolean descending = words.length == 2 && words[1].equalsIgnoreCase("desc");
            Comparator<Object[]> byColumn = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    int result = compareCells(a[index], b[index]);
                    return descending ? -result : result;
                }
            };
            comparator = comparator == null ? byColumn : comparator.thenComparing(byColumn);
        }
        Collections.sort(rows, comparator);
    }

    private static int compareCells(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
