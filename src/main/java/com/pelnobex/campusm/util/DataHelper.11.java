package com.pelnobex.campusm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

// Nested SQLite helper that creates the upload and last-seen beacon tables and provides
// column-lookup utilities for the database.
public class DataHelper {

    /**
     * Owns the table layouts. Column lookups let older tables be checked for missing columns.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private void createUploadTable(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid. SQLite ignores the (8)
            // size, so _addedDate holds any 64-bit integer.
            String createQueueTable =
                    "CREATE TABLE uploadQueue (_id INTEGER PRIMARY KEY NOT NULL," +
                            "_uploadType INTEGER NOT NULL," +
                            "_queueId INTEGER NOT NULL," +
                            "_addedDate INTEGER(8) NOT NULL" +
                            ")";
            db.execSQL(createQueueTable);
        }

        private void createUploadBeaconTable(SQLiteDatabase db) {
            // Only the location, coordinate, event time/description, calendar and _wasQueued
            // columns may be NULL. Any insert must supply every other column or it fails.
            String createBeaconQueueTable =
                    "CREATE TABLE uploadAttendance (_id INTEGER PRIMARY KEY NOT NULL," +
                            "_profileId TEXT NOT NULL," +
                            "_personId TEXT NOT NULL," +
                            "_orgCode TEXT NOT NULL," +
                            "_checkType INTEGER NOT NULL," +
                            "_checkDate INTEGER(8) NOT NULL," +
                            "_checkMethod INTEGER NOT NULL," +
                            "_locationId INTEGER NULL," +
                            "_locationRef TEXT NOT NULL," +
                            "_deviceId TEXT NOT NULL," +
                            "_locationLatitude REAL NULL," +
                            "_locationLongitude REAL NULL," +
                            "_locationPrecision INTEGER NULL," +
                            "_eventId TEXT NOT NULL," +
                            "_eventStart INTEGER(8) NULL," +
                            "_eventEnd INTEGER(8) NULL," +
                            "_eventDescription TEXT NULL," +
                            "_uploadedStatus INTEGER(1) NOT NULL," +
                            "_isCheckedIn INTEGER(1) NOT NULL," +
                            "_endTime INTEGER(8) NOT NULL," +
                            "_eventTitle TEXT NULL," +
                            "_calDescription TEXT NULL," +
                            "_calStart INTEGER(8) NULL," +
                            "_calEnd INTEGER(8) NULL," +
                            "_wasQueued INTEGER(1) NULL" +
                            ")";
            db.execSQL(createBeaconQueueTable);
        }


        private void createLastSeenBeaconTable(SQLiteDatabase db) {
            // Each row keys a beacon by its UDID, major and minor values, with the time it was
            // last seen.
            String createLastSeenBeaconTable =
                    "CREATE TABLE beaconLastSeen (_id INTEGER PRIMARY KEY NOT NULL," +
                            "beaconUdid TEXT NOT NULL," +
                            "beaconMajor INTEGER NOT NULL," +
                            "beaconMinor INTEGER NOT NULL," +
                            "_lastSeen INTEGER(8) NOT NULL" +
                            ")";
            db.execSQL(createLastSeenBeaconTable);
        }


        /*
        * to check if a column exists in the current table
        * */

        public Boolean checkIfColumnExists(String[] currentColumns, String column) {
            // The match is a substring test, not equality. Looking for "_eventStart" is true for
            // any listed name containing that text. A zero-length column array returns false.
            Boolean doesContain = false;
            int noOfColumns = currentColumns.length;
            for (int i = 0; i < noOfColumns; i++) {
                if (currentColumns[i].contains(column)) {
                    doesContain = true;
                    break;
                }
            }
            return doesContain;
        }

        /*
        * to check which columns exist in the table at the moment
        * */

        public String[] checkColumn(SQLiteDatabase db, String table) {
            // Reads the table's current column names in schema order.
            List<String> array = new ArrayList<String>();

            String query = "PRAGMA table_info(" + table + ")";
            Cursor c = db.rawQuery(query, null);

            if (c.moveToFirst()) {
                do {
                    // Index 1 of table_info is the column name. Index 0 is its position.
                    array.add(c.getString(1));
                } while (c.moveToNext());
            }

            String[] columnsInDB = new String[array.size()];
            array.toArray(columnsInDB);
            // The cursor is closed only after every name has been copied out.
            c.close();
            if (columnsInDB != null) {
            } else {
                columnsInDB = null;
            }

            return columnsInDB;
        }
    }
}
