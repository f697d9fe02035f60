/*
 * Stores a list of ad networks with integer weights in a local SQLite table, one row per insert,
 * keyed by an autoincrement id. insertAdNetwork and deleteAdNetworks each open the writable
 * database and close it afterwards. queryAdNetworks returns rows newest first in a cursor wrapper
 * that keeps the database handle open and converts the current row into an AdManagementObject. The
 * caller must close that cursor, which also closes the database.
 */
package com.sysafen.sdk.showAd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdManagementDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "adnetworks.sqlite";
    /**
     * Schema version given to SQLiteOpenHelper. onUpgrade has an empty body, so raising this
     * number changes no existing table.
     */
    private static final int VERSION = 1;
    
    private static final String TABLE_AD_NETWORKS = "ad_networks";
    private static final String COLUMN_AD_ID = "_id";
    private static final String COLUMN_AD_NETWORK = "ad_network";
    private static final String COLUMN_AD_WEIGHT = "weight";
    
    public AdManagementDatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, VERSION);
    }
    
    @Override public void onCreate(SQLiteDatabase db)
    {
        // The varchar(100) length is not enforced by SQLite, so longer network names are stored in
        // full.
        db.execSQL("create table " + TABLE_AD_NETWORKS + " (" + COLUMN_AD_ID + " integer primary key autoincrement, " + COLUMN_AD_NETWORK + " varchar(100), " + COLUMN_AD_WEIGHT + " int)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
    
    public long insertAdNetwork(AdManagementObject ad)
    {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_AD_NETWORK, ad.getAdNetwork());
        cv.put(COLUMN_AD_WEIGHT, ad.getWeight());
        
        SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long row = db.insert(TABLE_AD_NETWORKS, null, cv);
        db.close();
        return row;
    }
    
    public AdManagementDatabaseCursor queryAdNetworks()
    {
        SQLiteDatabase db = getReadableDatabase();
        
        // Ordering by _id descending puts the most recently inserted network first.
        Cursor wrapped = db.query(TABLE_AD_NETWORKS, null, null, null, null, null, COLUMN_AD_ID + " desc");
        
        // The database is left open here; the returned cursor closes it in its own close.
        return new AdManagementDatabaseCursor(db, wrapped);
    }
    
    public void deleteAdNetworks()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_AD_NETWORKS, null, null);
        db.close();
    }
    
    public static class AdManagementDatabaseCursor extends CursorWrapper
    {
        SQLiteDatabase m_db = null;
        
        public AdManagementDatabaseCursor(SQLiteDatabase db, Cursor c)
        {
            super(c);
            m_db = db;
        }
        
        public AdManagementObject getAdNetwork()
        {
            AdManagementObject ad = null;
            // Returns null when the cursor is not on a row, for example before the first move or
            // on an empty result.
            if (!isBeforeFirst() && !isAfterLast())
            {
                ad = new AdManagementObject();
                ad.setAdNetwork(getString(getColumnIndex(COLUMN_AD_NETWORK)));
                ad.setWeight(getInt(getColumnIndex(COLUMN_AD_WEIGHT)));
            }
            return ad;
        }
        
        @Override public void close()
        {
            // Closes the wrapped cursor first, then the database it was read from.
            super.close();
            m_db.close();
            m_db = null;
        }
    }
}
