/*
 * Stores telemetry state in one SQLite database with three tables: data-type policies, collected
 * packets, and package certificates. getInstance creates one shared helper. onCreate builds the
 * tables and seeds default policies, and each policy is stored as a base row plus a companion row
 * whose name ends in _NOW. storeData writes packets. hasDataToSend and getAggregatedData select
 * packets by data type, age window and immediate flag, and packets are later removed by id, by age
 * or by data type. updatePolicies compares the stored policy rows with a new name-to-policy map
 * and updates, deletes or adds rows to match it.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest.RequestType;
import com.qualcomm.qti.qms.service.telemetry.heartbeat.HeartbeatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages the database with the SQLiteOpenHelper class.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = "TelemetryDatabaseManager";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with a lower
     * version. Version 4 is the first schema that has the request_type column.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "telemetry_db";
    // Debug mode names ends with the following.
    public static final String DEBUG_MODE_POSTFIX = "_DEBUG";
    // Transmit Now names ends with the following.
    public static final String TRANSMIT_NOW_POSTFIX = "_NOW";

    // Return values of initPolicy
    public static final int STATUS_OK = 0;
    /**
     * Returned by initPolicy when a row with the same data-type name already exists.
     */
    public static final int ERROR_POLICY_ALREADY_INITIALIZED = 1;
    /**
     * Returned by updatePolicy when getPolicy finds no row for the data type.
     */
    public static final int ERROR_POLICY_NOT_INITIALIZED = 2;
    /**
     * Returned when an insert reports failure with a negative row id.
     */
    public static final int ERROR_DB_INTERNAL = 3;

    // Table names
    private static final String TABLE_DATATYPES = "t_datatypes";
    /**
     * Each row is one collected packet, tagged with its data type, source package, receive time
     * and immediate flag.
     */
    private static final String TABLE_PACKETS  = "t_packets";
    /**
     * Maps a package name to a certificate blob; see setCertificate and getCertificate.
     */
    private static final String TABLE_PACKAGES  = "t_packages";

    // Data type table column names
    private static final String COLUMN_DATATYPE_ID = "id";
    private static final String COLUMN_DATATYPE_NAME = "name";
    /**
     * Packets older than this many milliseconds are left out of aggregation and removed by
     * clearExpiredData.
     */
    private static final String COLUMN_DATATYPE_EXPIRATION_TIME = "expiration_time"; // in msec
    private static final String COLUMN_DATATYPE_RATE_LIMIT = "rate_limit";           // in msec
    private static final String COLUMN_DATATYPE_EXTRA_FLAGS = "extra_flags";         // internal
    private static final String COLUMN_DATATYPE_REQUEST_TYPE = "request_type";  // optional
    private static final String COLUMN_DATATYPE_DEBUG_MODE = "debug_mode";           // internal
    private static final String COLUMN_DATATYPE_ALLOW_CELLULAR = "allow_cellular";
    /**
     * onCreate gives new rows a default of 16 here. shutdownAllPolicies writes 64.
     */
    private static final String COLUMN_DATATYPE_STATUS = "transmission_status";
    /**
     * Defaults to 0. updateTransmissionStatus changes it only when it is given a positive time.
     */
    private static final String COLUMN_DATATYPE_TIME = "transmission_time";

    // Data packet table column names
    private static final String COLUMN_PACKET_ID = "id";
    private static final String COLUMN_PACKET_DATATYPE = "datatype";
    private static final String COLUMN_PACKET_PACKAGE_NAME = "package_name";
    private static final String COLUMN_PACKET_DATA = "data";
    private static final String COLUMN_PACKET_RECEIVE_TIME = "receive_time";
    /**
     * Stored as 1 or 0. Immediate and non-immediate packets of the same data type are queried and
     * cleared separately.
     */
    private static final String COLUMN_PACKET_TRANSMIT_IMMEDIATELY = "transmit_immediately";

    // Package table column names
    private static final String COLUMN_PACKAGE_ID = "id";
    private static final String COLUMN_PACKAGE_NAME = "package_name";
    private static final String COLUMN_PACKAGE_CERTIFICATE = "certificate";

    // Default policies
    public static final int ROOTING_1_EXPIRE_DAY = 3560;        // in days
    public static final int ROOTING_1_RATE_LIMIT_HR = 12;        // in hours
    public static final int APP_BEHAVIOR_EXPIRE_DAY = 7;        // in days
    public static final int APP_BEHAVIOR_RATE_LIMIT_DAY = 1;    // in days
    public static final int APP_AUDIT_EXPIRE_DAY = 7;           // in days
    public static final int APP_AUDIT_RATE_LIMIT_DAY = 7;       // in days
    public static final int ACC_DNS_1_EXPIRE_DAY = 7;           // in days
    public static final int ACC_WIFI_1_EXPIRE_DAY = 7;          // in days
    public static final int ACC_WIFI_1_RATE_LIMIT_DAY = 1;      // in days
    public static final int ACC_WIFI_2_EXPIRE_DAY = 7;          // in days
    public static final int ACC_WIFI_2_RATE_LIMIT_DAY = 7;      // in days
    public static final int ACC_DNS_1_RATE_LIMIT_HR = 12;       // in hours

    /**
     * Filled on the first getInstance call and reused afterwards, so the Context passed on later
     * calls is ignored.
     */
    private static DatabaseManager sInstance;

    /**
     * Builds the helper lazily. The database file is opened only when a method first asks for a
     * readable or writable database.
     */
    public static DatabaseManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DatabaseManager(ctx);
        }
        return sInstance;
    }

    private DatabaseManager(Context ctx) {
        // Passing no cursor factory makes the helper use SQLite's default cursors for every query
        // in this class.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // nothing to do here
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the policy table. name is UNIQUE, so a second insert of the same name fails, and
        // request_type defaults to the OPTIN value for rows that do not set it.
        db.execSQL(String.format(Locale.ENGLISH,
                "CREATE TABLE IF NOT EXISTS %s (" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s TEXT UNIQUE NOT NULL, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER DEFAULT %s, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER DEFAULT %d, " +
                "%s INTEGER DEFAULT 0)",
                TABLE_DATATYPES,
                COLUMN_DATATYPE_ID,
                COLUMN_DATATYPE_NAME,
                COLUMN_DATATYPE_EXPIRATION_TIME,
                COLUMN_DATATYPE_RATE_LIMIT,
                COLUMN_DATATYPE_EXTRA_FLAGS,
                COLUMN_DATATYPE_REQUEST_TYPE,
                CollectionRequest.RequestType.OPTIN.getValue(),
                COLUMN_DATATYPE_DEBUG_MODE,
                COLUMN_DATATYPE_ALLOW_CELLULAR,
                COLUMN_DATATYPE_STATUS,
                TransmissionStatus.STATUS_COMPLETED, // default transmission status
                COLUMN_DATATYPE_TIME
                ));

        // Builds the packet table. Packets refer to their data type by name as text, not by the
        // policy row id.
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s BLOB, " +
                "%s INTEGER, " +
                "%s INTEGER)",
                TABLE_PACKETS,
                COLUMN_PACKET_ID,
                COLUMN_PACKET_DATATYPE,
                COLUMN_PACKET_PACKAGE_NAME,
                COLUMN_PACKET_DATA,
                COLUMN_PACKET_TRANSMIT_IMMEDIATELY,
                COLUMN_PACKET_RECEIVE_TIME
                ));

        // Package name to certificate mapping
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS %s (" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "%s TEXT, " +
                "%s BLOB)",
                TABLE_PACKAGES,
                COLUMN_PACKAGE_ID,
                COLUMN_PACKAGE_NAME,
                COLUMN_PACKAGE_CERTIFICATE
        ));
        // Seeds the default policies in the same call that created the tables, so a fresh database
        // starts with those data types already configured.
        initDefaultPolicies(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called only when an existing database has a lower version than DATABASE_VERSION.
        Log.i(TAG, String.format("onUpgrade(): Upgrade DB v%d to v%d", oldVersion, newVersion));
        // Databases made before version 4 lack the request_type column. It is added with the same
        // OPTIN default that onCreate uses, so existing rows read back as OPTIN.
        if (oldVersion < 4) { // request_type column is part of the version 4 schema
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT %s",
                        TABLE_DATATYPES, COLUMN_DATATYPE_REQUEST_TYPE,
                        CollectionRequest.RequestType.OPTIN.getValue()));
            } catch (Exception e) {
                // A failing ALTER is treated as the column already being there, and the upgrade
                // continues without rethrowing.
                Log.i(TAG, "request_type column already exists");
            }
        }
    }

    /**
     * Implements the default policies.
     *
     * @param dataType defines the data type which needs to default policy
     *
     * @return the default policy related to the given data type.
     */
    private Policy getDefaultPolicy(String dataType) {
        // Stays null for any name not matched below. initDefaultPolicies skips those names.
        Policy policy = null;
        switch (dataType) {
            // The Policy arguments are, in order: expiration ms, rate limit ms, extra flags,
            // request type, debug mode and allow cellular. This is the only default here that sets
            // allow cellular to true.
            case "HSP2_ROOTING_1":
                // the rooting policy is aggregated every 12 hours
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.ROOTING_1_EXPIRE_DAY),
                        TimeUnit.HOURS.toMillis(DatabaseManager.ROOTING_1_RATE_LIMIT_HR),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        true);
                break;
            // The rate limit equals the expiration here, both 604,800,000 ms.
            case "HSP1_APP_AUDIT_1":
                // the APP Audit policy should be transmitted once in a week
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.APP_AUDIT_EXPIRE_DAY),
                        TimeUnit.DAYS.toMillis(DatabaseManager.APP_AUDIT_RATE_LIMIT_DAY),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        false);
                break;
            // Seven-day expiration with a one-day rate limit: 604,800,000 ms and 86,400,000 ms.
            case "HSP1_APP_BEHAVIOR_1":
                // the APP behavior policy should be transmitted each day
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.APP_BEHAVIOR_EXPIRE_DAY),
                        TimeUnit.DAYS.toMillis(DatabaseManager.APP_BEHAVIOR_RATE_LIMIT_DAY),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        false);
                break;
            // Both names fall through to the same policy: a 7-day expiration and a 12-hour rate
            // limit of 43,200,000 ms.
            case "HSP2_ACC_CERT_1":
            case "HSP2_ACC_DNS_1":
                // DNS and SSL verification results should be transmitted twice a day
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.ACC_DNS_1_EXPIRE_DAY),
                        TimeUnit.HOURS.toMillis(DatabaseManager.ACC_DNS_1_RATE_LIMIT_HR),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        false);
                break;
            // Keeps 7 days of data with a one-day rate limit.
            case "HSP2_ACC_WIFI_1":
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.ACC_WIFI_1_EXPIRE_DAY),
                        TimeUnit.DAYS.toMillis(DatabaseManager.ACC_WIFI_1_RATE_LIMIT_DAY),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        false);
                break;
            // Keeps 7 days of data with a 7-day rate limit, so at most one batch per expiration
            // window.
            case "HSP2_ACC_WIFI_2":
                policy = new Policy(
                        TimeUnit.DAYS.toMillis(DatabaseManager.ACC_WIFI_2_EXPIRE_DAY),
                        TimeUnit.DAYS.toMillis(DatabaseManager.ACC_WIFI_2_RATE_LIMIT_DAY),
                        0,
                        CollectionRequest.RequestType.THIRD_PARTY,
                        false,
                        false);
                break;

            // The heartbeat defaults come from HeartbeatManager and are not built here.
            case HeartbeatManager.HEARTBEAT_DATA_TYPE:
                policy = new HeartbeatManager().getDefaultHeartbeatPolicy();
                break;
        }
        return policy;
    }

    /**
     * Inserts default policies into new database.
     *
     * @param db reference to the newly created database.
     */
    private void initDefaultPolicies(SQLiteDatabase db) {
        // Every name in this list has a case in getDefaultPolicy, so each one gets a policy row
        // and a _NOW row: 16 rows in total.
        String[] dataTypes = {
                "HSP1_APP_BEHAVIOR_1",
                "HSP1_APP_AUDIT_1",
                "HSP2_ROOTING_1",
                "HSP2_ACC_DNS_1",
                "HSP2_ACC_WIFI_1",
                "HSP2_ACC_WIFI_2",
                "HSP2_ACC_CERT_1",
                HeartbeatManager.HEARTBEAT_DATA_TYPE
        };

        // A failure for one data type is logged and the loop moves on, so the remaining defaults
        // are still inserted.
        for (String dataType : dataTypes) {
            Policy policy = getDefaultPolicy(dataType);
            if (policy != null) {
                // The database handed to onCreate is passed through, because this runs while the
                // helper is still creating that database.
                int status = initPolicy(db, dataType, policy);
                if (status != STATUS_OK) {
                    Log.e(TAG, "Error initializing policy for data type '"+dataType+"':"+status);
                }
            }
        }
    }

    /**
     * Returns the data types that are currently in the DB.
     *
     * @return list of data types that are currently in the DB.
     */
    private LinkedList<String> getSupportedDataTypes() {
        // Collects every name row in table order, including _NOW companion rows and debug-mode
        // names.
        LinkedList<String> ddt = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every column, but only the name is read.
        Cursor cc = db.rawQuery("select * from " + TABLE_DATATYPES, null);
        if (cc != null) {
            if (cc.moveToFirst()) {
                while (!cc.isAfterLast()) {
                    String dt = cc.getString(cc.getColumnIndex(COLUMN_DATATYPE_NAME));
                    // Null or empty names are skipped so that callers can apply string suffix
                    // checks safely.
                    if (dt != null && !dt.isEmpty()) {
                        ddt.add(dt);
                    }
                    // The loop ends when isAfterLast turns true after the last row.
                    cc.moveToNext();
                }
            }
            cc.close();
        }
        return ddt;
    }

    /**
     * Returns the Transmission Status and Transmission Time for a given datatype.
     *
     * @param dataType defines the data type which is asocciated with the neeeded transmission time.
     * @return a pair of transmission status and the related transmission time which are set for a specific data type
     */
    public TransmissionStatus getTransmissionStatus(String dataType) {
        // Looks up the status and time columns of the single row whose name matches.
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {COLUMN_DATATYPE_STATUS, COLUMN_DATATYPE_TIME};

        // If no row matches, the result is status 0 and time 0, which is not the same as the
        // default status of 16 given to new rows.
        int status = 0;
        long time = 0;

        Cursor cc = db.query(
                TABLE_DATATYPES,  // table
                columns,           // columns
                COLUMN_DATATYPE_NAME + "=?",    // selections
                new String[]{dataType},        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        if (cc != null) {
            if (cc.moveToFirst()) {
                // The column order in the columns array gives status at index 0 and time at index
                // 1.
                status = cc.getInt(0);
                time = cc.getLong(1);
            }
            cc.close();
        }

        return new TransmissionStatus(status, time);
    }

    /**
     * Returns null when the data type has no row. Otherwise the stored integer is mapped back
     * through CollectionRequest.
     */
    RequestType getRequestTypeForDataType(String dataType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {COLUMN_DATATYPE_REQUEST_TYPE};

        Cursor cc = db.query(
                TABLE_DATATYPES,  // table
                columns,           // columns
                COLUMN_DATATYPE_NAME + "=?",    // selections
                new String[]{dataType},        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        RequestType requestType = null;
        if (cc.moveToFirst()) {
            // The stored value is converted back with the flag false. getPolicy uses true for the
            // same conversion.
            requestType = CollectionRequest.getRequestTypeForValue(cc.getInt(0), false);
        }

        cc.close();

        return requestType;
    }

    /**
     * Inserts a given data into the database.
     *
     * @param dp contains the all related params necessary for saving the data.
     */
    boolean storeData(DataParams dp ) {
        // Each call adds a new packet row. Nothing is merged with earlier packets of the same data
        // type.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        long id;

        cv.put(COLUMN_PACKET_DATATYPE, dp.dataType);
        cv.put(COLUMN_PACKET_PACKAGE_NAME, dp.packageName);
        cv.put(COLUMN_PACKET_DATA, dp.data);
        cv.put(COLUMN_PACKET_TRANSMIT_IMMEDIATELY, dp.transmitImmediately ? 1 : 0);
        // The receive time is taken from the wall clock at storage time. The expiration window in
        // getAggregatedData, hasDataToSend and clearExpiredData is measured from this value.
        cv.put(COLUMN_PACKET_RECEIVE_TIME, System.currentTimeMillis());
        id = db.insert(TABLE_PACKETS, null, cv);
        // SQLiteDatabase.insert returns -1 on failure and a positive row id on success.
        return id > 0;
    }

    /**
     * Add a new data type to the DB with that related transmission policy.
     *
     * @param db is the referenced to the database.
     * @param dataType defines the data type which is asocciated with the neeeded transmission time.
     * @param policy is a valid policy which contains the transmission policy informaion.
     *
     * @return with ERROR_ value if the process has been failed and STATUS_OK value if data type
     * has been added succefully.
     */
    public int initPolicy(SQLiteDatabase db, String dataType, Policy policy) {
        // Looks for an existing row with this name, using a bound argument for the name.
        String selection = String.format("%s=?", COLUMN_DATATYPE_NAME);
        String[] selectionArgs = {dataType};
        Cursor cursor = db.query(
                TABLE_DATATYPES,  // table
                new String[]{"*"},           // columns
                selection,    // selections
                selectionArgs,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        if (cursor != null) {
            // Any match means the name is already configured, so no row is written.
            if (cursor.moveToFirst()) {
                // Policy is already set for the given data type
                cursor.close();
                return ERROR_POLICY_ALREADY_INITIALIZED;
            }
            cursor.close();
        }

        // A policy without a request type is stored as OPTIN, the same default the column has.
        RequestType reqType = policy.requestType == null ?
                CollectionRequest.RequestType.OPTIN : policy.requestType;

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATATYPE_NAME, dataType);
        cv.put(COLUMN_DATATYPE_EXPIRATION_TIME, policy.expirationTime);
        cv.put(COLUMN_DATATYPE_RATE_LIMIT, policy.rateLimit);
        cv.put(COLUMN_DATATYPE_EXTRA_FLAGS, policy.extraFlags);
        cv.put(COLUMN_DATATYPE_REQUEST_TYPE, reqType.getValue());
        // Rows written here always start with debug mode off.
        cv.put(COLUMN_DATATYPE_DEBUG_MODE, 0);
        cv.put(COLUMN_DATATYPE_ALLOW_CELLULAR, policy.allowCellular ? 1 : 0);
        long id = db.insert(TABLE_DATATYPES, null, cv);
        if (id < 0) {
            return ERROR_DB_INTERNAL;
        }

        // now the "send now" datatype
        cv = new ContentValues();
        // The companion row has only a name and a request type. Its other columns take their
        // defaults or stay null.
        cv.put(COLUMN_DATATYPE_NAME, dataType + TRANSMIT_NOW_POSTFIX);
        cv.put(COLUMN_DATATYPE_REQUEST_TYPE, reqType.getValue());
        // Because name is UNIQUE, this insert fails with -1 if a row named dataType plus _NOW
        // already exists.
        id = db.insert(TABLE_DATATYPES, null, cv);
        if (id < 0) {
            return ERROR_DB_INTERNAL;
        }

        return STATUS_OK;
    }

    /**
     * Overwrites the base row's settings. The _NOW companion row is not touched.
     */
    public int updatePolicy(SQLiteDatabase db, String dataType, Policy newPolicy) {
        // The current row is read through getPolicy, which opens the helper's readable database;
        // the db argument is used only for the update.
        Policy policy = getPolicy(dataType);
        if (policy == null) {
            // Policy is not yet set
            return ERROR_POLICY_NOT_INITIALIZED;
        }

        // Nothing is written when the new policy already matches the stored one, as judged by
        // Policy.isEqual.
        if (newPolicy.isEqual(policy, false)) {
            // nothing to update
            return STATUS_OK;
        }

        RequestType reqType = newPolicy.requestType == null ?
                CollectionRequest.RequestType.OPTIN : newPolicy.requestType;

        String selection = String.format("%s=?", COLUMN_DATATYPE_NAME);
        String[] selectionArgs = {dataType};

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATATYPE_EXPIRATION_TIME, newPolicy.expirationTime);
        cv.put(COLUMN_DATATYPE_RATE_LIMIT, newPolicy.rateLimit);
        cv.put(COLUMN_DATATYPE_EXTRA_FLAGS, newPolicy.extraFlags);
        cv.put(COLUMN_DATATYPE_REQUEST_TYPE, reqType.getValue());
        // Debug mode is reset to 0 on every update.
        cv.put(COLUMN_DATATYPE_DEBUG_MODE, 0);
        cv.put(COLUMN_DATATYPE_ALLOW_CELLULAR, newPolicy.allowCellular ? 1 : 0);
        // db.update returns the number of rows changed, and the name selection matches at most one
        // row.
        long id = db.update(TABLE_DATATYPES, cv, selection, selectionArgs);
        if (id < 0) {
            return ERROR_DB_INTERNAL;
        }

        return STATUS_OK;
    }

    /**
     * Writes the certificate for a package: it updates the existing rows for that name, or inserts
     * a new row if there are none.
     */
    boolean setCertificate(String packageName, byte[] certificate) {
        SQLiteDatabase db = getWritableDatabase();

        long id;
        String selection = String.format("%s=?", COLUMN_PACKAGE_NAME);
        String[] selectionArgs = {packageName};
        Cursor cursor = db.query(
                TABLE_PACKAGES,  // table
                new String[]{COLUMN_PACKAGE_ID},           // columns
                selection,    // selections
                selectionArgs,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        // If any row already exists for the package name, the certificate is updated in place on
        // every row with that name.
        if (cursor != null && cursor.getCount() > 0) {
            selection = String.format("%s=?", COLUMN_PACKAGE_NAME);
            selectionArgs = new String[]{packageName};
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PACKAGE_CERTIFICATE, certificate);
            // Success depends on at least one row being changed.
            id = db.update(TABLE_PACKAGES, cv, selection, selectionArgs);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PACKAGE_NAME, packageName);
            cv.put(COLUMN_PACKAGE_CERTIFICATE, certificate);
            // For a new package, success depends on getting a positive row id back.
            id = db.insert(TABLE_PACKAGES, null, cv);
        }

        // The cursor is only used to count rows. It is closed after the write on both branches.
        if (cursor != null) {
            cursor.close();
        }

        // Either way, a positive value means the write took effect: a count of changed rows or a
        // new row id.
        return id > 0;
    }

    /**
     * Returns the autoincrement id of the named policy row, or -1 when there is none.
     */
    int getDataTypeId(String dataType) {
        int id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("%s=?", COLUMN_DATATYPE_NAME);
        String[] args = {dataType};
        Cursor cursor = db.query(
                TABLE_DATATYPES,  // table
                new String[]{COLUMN_DATATYPE_ID},           // columns
                query,    // selections
                args,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        // Both failure cases log an error and return the -1 set above.
        if (cursor == null) {
            Log.e(TAG, String.format("cursor null - no policy is set for data type %s", dataType));
        } else if (!cursor.moveToFirst()) {
            Log.e(TAG, String.format("no policy is set for data type %s", dataType));
            cursor.close();
        } else {
            id = cursor.getInt(0);
            cursor.close();
        }

        return id;
    }

    /**
     *
     * @param id
     *      id of the data type from the database
     *
     * @return
     *      data type name or null on error
     */
    String getDataTypeById(int id) {
        // The reverse lookup of getDataTypeId. The id is passed as a string selection argument.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("%s=?", COLUMN_DATATYPE_ID);
        String[] args = {Integer.toString(id)};
        Cursor cursor = db.query(
                TABLE_DATATYPES,  // table
                new String[]{COLUMN_DATATYPE_NAME},           // columns
                query,    // selections
                args,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        // Returns null both when the cursor is null and when no row matches.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            String dataType = cursor.getString(0);
            cursor.close();

            return dataType;
        }
    }

    /**
     * Rebuilds a Policy from the stored row, or returns null when the name has no row.
     * updatePolicy relies on that null.
     */
    public Policy getPolicy(String dataType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("%s=?", COLUMN_DATATYPE_NAME);
        String[] args = {dataType};
        Cursor cursor = db.query(
                TABLE_DATATYPES,  // table
                new String[]{
                        COLUMN_DATATYPE_EXPIRATION_TIME,
                        COLUMN_DATATYPE_RATE_LIMIT,
                        COLUMN_DATATYPE_EXTRA_FLAGS,
                        COLUMN_DATATYPE_REQUEST_TYPE,
                        COLUMN_DATATYPE_DEBUG_MODE,
                        COLUMN_DATATYPE_ALLOW_CELLULAR
                },           // columns
                query,    // selections
                args,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            // The column indexes follow the order of the columns array above.
            long expirationTime = cursor.getLong(0);
            long rateLimit = cursor.getLong(1);
            long extraFlags = cursor.getLong(2);
            RequestType requestType = CollectionRequest.getRequestTypeForValue(cursor.getInt(3),
                    true);
            // Any nonzero integer is read as true, so values other than 1 still count as enabled.
            boolean debugMode = cursor.getInt(4) == 0 ? false : true;
            boolean allowCellular = cursor.getInt(5) == 0 ? false : true;

            cursor.close();

            return new Policy(expirationTime, rateLimit, extraFlags, requestType, debugMode,
                    allowCellular);
        }
    }

    /**
     * Collects, oldest first, the packet blobs of one data type that are still within the
     * expiration window and have the given immediate flag, grouped by package name. The id of each
     * collected row is appended to aggregatedDataIds, and those ids can be passed to clearDataById
     * to delete exactly the rows that were read.
     */
    HashMap<String, ArrayList<byte[]>> getAggregatedData(
            String dataType, Policy policy, boolean immediatelyTransmit, List<Integer> aggregatedDataIds)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // The cutoff is now minus the expiration. With a 7-day policy and now = 1,000,000,000,000,
        // only rows with receive_time above 999,395,200,000 match.
        String selection = String.format(Locale.US, "%s=? AND %s>%d AND %s=%d",
                COLUMN_PACKET_DATATYPE,
                COLUMN_PACKET_RECEIVE_TIME,
                System.currentTimeMillis() - policy.expirationTime,
                COLUMN_PACKET_TRANSMIT_IMMEDIATELY,
                immediatelyTransmit ? 1 : 0);
        String[] selectionArgs = {dataType};

        Cursor cursor = db.query(
                TABLE_PACKETS,  // table
                new String[]{COLUMN_PACKET_PACKAGE_NAME, COLUMN_PACKET_DATA, COLUMN_PACKET_ID},           // columns
                selection,    // selections
                selectionArgs,        // selection args
                null,     // groupBy
                null,      // having
                COLUMN_PACKET_RECEIVE_TIME,      // orderBy
                null       // limits
        );

        // Returns null, not an empty map, when no packet matches.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        HashMap<String, ArrayList<byte[]>> response = new HashMap<>();
        int totalDataSize = 0;
        while (!cursor.isAfterLast()) {
            String packageName = cursor.getString(0);
            byte[] data = cursor.getBlob(1);
            int id = cursor.getInt(2);

            // stop once the aggregated size or the number of items reaches its limit
            if (totalDataSize > TelemetryPayloadGenerator.MAX_AGGREGATED_TELEMETRY_PACKET_SIZE
                    || aggregatedDataIds.size() == TelemetryPayloadGenerator.MAX_AGGREGATED_TELEMETRY_PACKETS) {
                break;
            }

            // The first packet from a package creates its list. Later packets are added in
            // receive-time order.
            if (!response.containsKey(packageName)) {
                response.put(packageName, new ArrayList<byte[]>());
            }
            response.get(packageName).add(data);
            aggregatedDataIds.add(id);
            totalDataSize += data.length;
            cursor.moveToNext();
        }

        cursor.close();

        return response;
    }

    /**
     * Uses the same filter as getAggregatedData but returns only whether at least one row matches.
     */
    boolean hasDataToSend(String dataType, Policy policy, boolean immediatelyTransmit) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = String.format(Locale.US, "%s=? AND %s>%d AND %s=%d",
                COLUMN_PACKET_DATATYPE,
                COLUMN_PACKET_RECEIVE_TIME,
                System.currentTimeMillis() - policy.expirationTime,
                COLUMN_PACKET_TRANSMIT_IMMEDIATELY,
                immediatelyTransmit ? 1 : 0);
        String[] selectionArgs = {dataType};

        Cursor cursor = db.query(
                TABLE_PACKETS,  // table
                new String[]{COLUMN_PACKET_PACKAGE_NAME, COLUMN_PACKET_DATA, COLUMN_PACKET_ID},           // columns
                selection,    // selections
                selectionArgs,        // selection args
                null,     // groupBy
                null,      // having
                COLUMN_PACKET_RECEIVE_TIME,      // orderBy
                null       // limits
        );

        if (cursor == null) {
            return false;
        } else {
            // Only the row count is used. The selected columns and the ordering do not affect the
            // answer.
            boolean hasData = cursor.getCount() > 0;
            cursor.close();
            return hasData;
        }
    }

    /**
     * Deletes packets of this data type whose receive time is strictly before now minus the
     * expiration.
     */
    void clearExpiredData(String dataType, Policy policy) {
        SQLiteDatabase db = this.getWritableDatabase();

        // A row whose receive time is exactly equal to the cutoff is neither deleted here nor
        // selected by the strictly-greater filter in getAggregatedData.
        String whereClause = String.format(Locale.US, "%s=? AND %s<%d",
                COLUMN_PACKET_DATATYPE,
                COLUMN_PACKET_RECEIVE_TIME,
                System.currentTimeMillis() - policy.expirationTime);
        String[] whereArgs = {dataType};

        int rowsDeleted = db.delete(TABLE_PACKETS, whereClause, whereArgs);
        // Only data types whose names end in _DEBUG are logged.
        if (dataType.endsWith(DEBUG_MODE_POSTFIX)) {
            Log.d(TAG, "Deleted " + rowsDeleted + " Expired for " + dataType);
        }
    }

    /**
     * Removes every packet of one data type with the given immediate flag, whatever its age.
     */
    private void clearData(String dataType, boolean transmitImmediately) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Locale.US keeps the 1 or 0 flag formatted as ASCII digits inside the SQL text.
        String whereClause = String.format(Locale.US, "%s=? AND %s=%d",
                COLUMN_PACKET_DATATYPE,
                COLUMN_PACKET_TRANSMIT_IMMEDIATELY,
                transmitImmediately ? 1 : 0);

        String[] whereArgs = {dataType};

        db.delete(TABLE_PACKETS, whereClause, whereArgs);
    }

    /**
     * Deletes packet rows one id at a time. An empty list returns before any database is opened.
     */
    void clearDataById(List<Integer> dataIds) {
        if (dataIds.isEmpty()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < dataIds.size(); i++) {
            // The id is an Integer written directly into the clause, so no selection arguments are
            // needed.
            String whereClause = COLUMN_PACKET_ID + "=" + String.valueOf(dataIds.get(i));
            db.delete(TABLE_PACKETS, whereClause, null);
        }
    }

    /**
     * Deletes all stored packets for data types whose request type is INFORMATION, OPTOUT or
     * OPTIN. Packets of any other request type, such as the THIRD_PARTY defaults, are kept. The
     * policy rows themselves are left in place.
     */
    void clearAllOptionallyCollectedData() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Find data types that are not strictly necessary for proper operation
        Cursor result =
                db.query(
                        TABLE_DATATYPES,
                        new String[] {COLUMN_DATATYPE_NAME},
                        COLUMN_DATATYPE_REQUEST_TYPE + " IN (?, ?, ?)",
                        new String[] {
                            Integer.toString(CollectionRequest.RequestType.INFORMATION.getValue()),
                            Integer.toString(CollectionRequest.RequestType.OPTOUT.getValue()),
                            Integer.toString(CollectionRequest.RequestType.OPTIN.getValue())
                        },
                        null,
                        null,
                        null,
                        null);

        // Iterate through results and delete
        if (result.moveToFirst()) {
            // Each matching name, including _NOW companions with a matching request type, gets its
            // own delete on the packet table.
            while (!result.isAfterLast()) {
                Log.d(TAG, "Clearing data for " + result.getString(0));
                db.delete(
                        TABLE_PACKETS,
                        COLUMN_PACKET_DATATYPE + "=?",
                        new String[] {result.getString(0)});
                result.moveToNext();
            }
        }
        result.close();
    }

    /**
     * Updates the Transmission Status and Transmission Time for a given datatype.
     *
     * @param dataType defines the data type which is asocciated with the neeeded transmission time.
     * @param status is status which is needed to be updated.
     *
     * @return state of the made transaction success(True) or failed(False).
     *
     * */
    boolean updateTransmissionStatus(String dataType, int status, long transmissionTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = String.format("%s=?", COLUMN_DATATYPE_NAME);
        String[] selectionArgs = {dataType};

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATATYPE_STATUS, status);
        if (transmissionTime > 0) {
            cv.put(COLUMN_DATATYPE_TIME, transmissionTime);
        }
        long id = db.update(TABLE_DATATYPES, cv, selection, selectionArgs);

        // Returns true only if a row with that name existed and was changed.
        return id > 0;
    }

    /**
     * Removes both the packets and the policy rows for the name and for the name with _NOW
     * appended, all in one pass per table.
     */
    private void deletePolicy(String dataType) {
        SQLiteDatabase db = this.getWritableDatabase();

        // When dataType already ends in _NOW, the second argument becomes a name ending in
        // _NOW_NOW, which matches nothing.
        String [] whereArgs = {dataType, dataType + TRANSMIT_NOW_POSTFIX };
        db.delete(TABLE_PACKETS,
                String.format("%s=? OR %s=?",
                        COLUMN_PACKET_DATATYPE, COLUMN_PACKET_DATATYPE),
                whereArgs);
        db.delete(TABLE_DATATYPES,
                String.format("%s=? OR %s=?",
                        COLUMN_DATATYPE_NAME, COLUMN_DATATYPE_NAME),
                whereArgs);
    }

    /**
     * Keeps every policy row but marks each one, including _NOW rows, with status 64, and deletes
     * all of its packets.
     */
    public void shutdownAllPolicies() {
        for (String dataType : getSupportedDataTypes()) {
            if (dataType.endsWith(DEBUG_MODE_POSTFIX)) {
                Log.d(TAG, "Shutdown policy " + dataType);
            }
            updateTransmissionStatus(dataType, TransmissionStatus.STATUS_SHUTDOWN, -1);
            // The packet table is cleared twice per name because clearData handles one
            // immediate-flag value per call.
            clearData(dataType, true);
            clearData(dataType, false);
        }
    }

    /**
     * Calls deletePolicy for each name, so every policy row and its packets are removed.
     */
    public void deleteAllPolicies() {
        for (String dataType : getSupportedDataTypes()) {
            if (dataType.endsWith(DEBUG_MODE_POSTFIX)) {
                Log.d(TAG, "Deleting policy " + dataType);
            }
            deletePolicy(dataType);
        }
    }

    /**
     * Makes the policy table match the given map. Names that are in both get updated, names
     * missing from the map are deleted, and map entries not already present are added. For
     * example, with rows A, A_NOW, B and B_NOW and a map of {A, C}: A is updated, A_NOW stays, B
     * and B_NOW are deleted, and C and C_NOW are added.
     */
    public void updatePolicies(HashMap<String, Policy> policies) {
        LinkedList<String> ddt = getSupportedDataTypes();
        SQLiteDatabase db = this.getWritableDatabase();

        LinkedList<String> remaining = new LinkedList<>();
        for (String dataType : ddt) {
            if (dataType.endsWith(TRANSMIT_NOW_POSTFIX)) {
                // check that base data type is deleted
                String baseDataType = dataType.replace(TRANSMIT_NOW_POSTFIX, "");
                // A companion row stays only while its base name is still in the map.
                if (!policies.containsKey(baseDataType)) {
                    if (baseDataType.endsWith(DEBUG_MODE_POSTFIX)) {
                        Log.d(TAG, "Deleting policy " + dataType);
                    }
                    deletePolicy(dataType);
                }
            } else if (policies.containsKey(dataType)) {
                // Any result code from updatePolicy is ignored. The name is still recorded as
                // present so that it is not added again below.
                updatePolicy(db, dataType, policies.get(dataType));
                remaining.add(dataType);
            } else {
                if (dataType.endsWith(DEBUG_MODE_POSTFIX)) {
                    Log.d(TAG, "Deleting policy " + dataType);
                }
                deletePolicy(dataType);
            }
        }

        // Now add new policies
        for (Map.Entry<String, Policy> p : policies.entrySet()) {
            String dataType = p.getKey();
            if (!remaining.contains(dataType)) {
                addPolicy(dataType, p.getValue());
            }
        }
    }

    /**
     * Inserts the base row and _NOW row for a new policy and logs errors instead of returning
     * them.
     */
    private void addPolicy(String dataType, Policy policy) {
        // The inserts in initPolicy run on the handle from getReadableDatabase.
        int status = initPolicy(this.getReadableDatabase(),
                dataType, policy);
        if (status == DatabaseManager.STATUS_OK) {
            if (dataType.endsWith(DEBUG_MODE_POSTFIX)) {
                Log.d(TAG, "Adding policy for " + dataType);
            }
        } else {
            Log.e(TAG, "Error re-init policy for data type '" + dataType +
                    "':" + status);
        }
    }

    /**
     * Returns the certificate from the first row for the package, or null when there is none.
     */
    byte[] getCertificate(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("%s=?", COLUMN_PACKAGE_NAME);
        String[] args = {packageName};
        Cursor cursor = db.query(
                TABLE_PACKAGES,  // table
                new String[]{COLUMN_PACKAGE_CERTIFICATE},           // columns
                query,    // selections
                args,        // selection args
                null,     // groupBy
                null,      // having
                null,      // orderBy
                null       // limits
        );

        byte[] certificate = null;
        // When several rows share the name, only the first row the query returns is read.
        if (cursor.moveToFirst()) {
            certificate = cursor.getBlob(0);
        }

        cursor.close();

        return certificate;
    }
}
