/*
 * Defines the SQLite schema for three tables: media servers, local media items, and items browsed
 * from media servers. For each it gives the table name, column names, 1-based column positions,
 * CREATE and DROP statements built by string concatenation, and ORDER BY clauses chosen by two
 * flags. Every table starts with the BaseColumns _ID integer primary key, and each COLUMN_ID value
 * matches its column's place after _ID in the CREATE statement.
 */
package com.garlavo.divxmobile2016.database;

import android.provider.BaseColumns;

public final class MediaContract
{
    /**
     * The private constructor means the class only holds constants and static helpers.
     */
    private MediaContract() {}

    /**
     * Each type fragment begins with a space so it can follow a column name directly in the
     * concatenated SQL.
     */
    private static final String COMMA_SEP = ",";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String NOT_NULL = " not null";
    private static final String UNIQUE = " unique";

    /**
     * reverse selects DESC and dateSort selects date_modified over title. Example: reverse true
     * and dateSort false gives "title DESC".
     */
    public static String getMediaItemOrderBy(boolean reverse, boolean dateSort)
    {
        return reverse
                ? (dateSort
                    ? MediaItem.ORDER_BY_DATE_DESCENDING
                    : MediaItem.ORDER_BY_NAME_DESCENDING)
                : (dateSort
                    ? MediaItem.ORDER_BY_DATE_ASCENDING
                    : MediaItem.ORDER_BY_NAME_ASCENDING);
    }

    public static final class MediaServer implements BaseColumns
    {
        public static final String TABLE_NAME = "media_server";

        public static final String COLUMN_NAME_SERVER_ID = "server_id";
        public static final String COLUMN_NAME_SERVER_URL = "server_url";

        /**
         * These positions only hold for a cursor whose projection lists _id first and the other
         * columns in CREATE_TABLE order.
         */
        public static final int COLUMN_ID_SERVER_ID = 1;
        public static final int COLUMN_ID_SERVER_URL = 2;

        /**
         * Resulting SQL: "CREATE TABLE media_server (_id INTEGER PRIMARY KEY,server_id
         * TEXT,server_url TEXT )".
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + MediaContract.MediaServer._ID + " INTEGER PRIMARY KEY" + COMMA_SEP
                + MediaContract.MediaServer.COLUMN_NAME_SERVER_ID + TEXT_TYPE + COMMA_SEP
                + MediaContract.MediaServer.COLUMN_NAME_SERVER_URL + TEXT_TYPE + " )";

        /**
         * IF EXISTS lets the drop run even when the table was never created.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static final class MediaItem implements BaseColumns
    {
        public static final String TABLE_NAME = "media_item";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_MIME_TYPE = "mime_type";
        public static final String COLUMN_NAME_PUBLIC_URL = "public_url";
        public static final String COLUMN_NAME_LOCAL_URL = "local_url";
        public static final String COLUMN_NAME_THUMB_URL = "thumb_url";
        public static final String COLUMN_NAME_DATE_MODIFIED = "date_modified";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String COLUMN_NAME_DURATION = "duration";

        /**
         * Positions 1 to 8 follow the CREATE_TABLE order below, where size, duration and
         * date_modified come last as INT columns.
         */
        public static final int COLUMN_ID_TITLE = 1;
        public static final int COLUMN_ID_MIME_TYPE = 2;
        public static final int COLUMN_ID_PUBLIC_URL = 3;
        public static final int COLUMN_ID_LOCAL_URL = 4;
        public static final int COLUMN_ID_THUMB_URL = 5;
        public static final int COLUMN_ID_SIZE= 6;
        public static final int COLUMN_ID_DURATION = 7;
        public static final int COLUMN_ID_DATE_MODIFIED = 8;

        /**
         * Title, MIME type and the three URL columns are TEXT; size, duration and date_modified
         * are INT.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY" + COMMA_SEP
                + COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_MIME_TYPE + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_PUBLIC_URL + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_LOCAL_URL + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_THUMB_URL + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_SIZE + INT_TYPE + COMMA_SEP
                + COLUMN_NAME_DURATION + INT_TYPE + COMMA_SEP
                + COLUMN_NAME_DATE_MODIFIED + INT_TYPE
                + " )";

        /**
         * Drops media_item if present; the statement does nothing when the table is missing.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * These clauses are the four results getMediaItemOrderBy picks from.
         */
        public static String ORDER_BY_NAME_ASCENDING = COLUMN_NAME_TITLE + " ASC";
        public static String ORDER_BY_DATE_ASCENDING = COLUMN_NAME_DATE_MODIFIED + " ASC";
        public static String ORDER_BY_NAME_DESCENDING = COLUMN_NAME_TITLE + " DESC";
        public static String ORDER_BY_DATE_DESCENDING = COLUMN_NAME_DATE_MODIFIED + " DESC";
    }

    public static final class DmsMediaItem implements BaseColumns
    {
        public static final String TABLE_NAME = "dms_media_item";

        /**
         * Rows are tied to a server through server_id, and to a folder tree through
         * parent_container_id and container_id.
         */
        public static final String COLUMN_NAME_SERVER_ID = "server_id";
        public static final String COLUMN_NAME_PARENT_CONTAINER_ID = "parent_container_id";
        public static final String COLUMN_NAME_CONTAINER_ID = "container_id";
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_MIME_TYPE = "mime_type";
        public static final String COLUMN_NAME_PUBLIC_URL = "public_url";
        public static final String COLUMN_NAME_THUMB_URL = "thumb_url";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_DATE_MODIFIED = "date_modified";
        public static final String COLUMN_NAME_METADATA = "metadata";

        /**
         * Positions 1 to 12 follow the CREATE_TABLE column order, with _id at 0.
         */
        public static final int COLUMN_ID_SERVER_ID = 1;
        public static final int COLUMN_ID_PARENT_CONTAINER_ID = 2;
        public static final int COLUMN_ID_CONTAINER_ID = 3;
        public static final int COLUMN_ID_TYPE = 4;
        public static final int COLUMN_ID_TITLE = 5;
        public static final int COLUMN_ID_MIME_TYPE = 6;
        public static final int COLUMN_ID_PUBLIC_URL = 7;
        public static final int COLUMN_ID_THUMB_URL = 8;
        public static final int COLUMN_ID_SIZE= 9;
        public static final int COLUMN_ID_DURATION = 10;
        public static final int COLUMN_ID_DATE_MODIFIED = 11;
        public static final int COLUMN_ID_METADATA = 12;

        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY" + COMMA_SEP
                + COLUMN_NAME_SERVER_ID + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_PARENT_CONTAINER_ID + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_CONTAINER_ID + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_ITEM_TYPE + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_MIME_TYPE + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_PUBLIC_URL + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_THUMB_URL + TEXT_TYPE + COMMA_SEP
                + COLUMN_NAME_SIZE + INT_TYPE + COMMA_SEP
                + COLUMN_NAME_DURATION + INT_TYPE + COMMA_SEP
                + COLUMN_NAME_DATE_MODIFIED + INT_TYPE + COMMA_SEP
                + COLUMN_NAME_METADATA + TEXT_TYPE
                + " )";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * The same flag logic as getMediaItemOrderBy, but it returns the two-key clauses in
         * OrderBy.
         */
        public static String getOrderBy(boolean reverse, boolean dateSort)
        {
            return reverse
                    ? (dateSort
                    ? OrderBy.DATE_DESCENDING
                    : OrderBy.NAME_DESCENDING)
                    : (dateSort
                    ? OrderBy.DATE_ASCENDING
                    : OrderBy.NAME_ASCENDING);
        }

        public interface OrderBy
        {
            /**
             * Every clause sorts item_type ascending first, so rows of one type stay together. The
             * flags only change the order within each type, and reverse never flips the type
             * order. Example: getOrderBy(true, true) gives "item_type ASC, date_modified DESC".
             */
            String NAME_ASCENDING = COLUMN_NAME_ITEM_TYPE + " ASC" + ", " + COLUMN_NAME_TITLE + " ASC";
            String DATE_ASCENDING = COLUMN_NAME_ITEM_TYPE + " ASC" + ", " + COLUMN_NAME_DATE_MODIFIED + " ASC";
            String NAME_DESCENDING = COLUMN_NAME_ITEM_TYPE + " ASC" + ", " + COLUMN_NAME_TITLE + " DESC";
            String DATE_DESCENDING = COLUMN_NAME_ITEM_TYPE + " ASC" + ", " + COLUMN_NAME_DATE_MODIFIED + " DESC";
        }
    }
}
