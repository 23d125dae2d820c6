/*
 * Combines static SQLite helpers, which map object fields to same-named columns by reflection,
 * with an instance that holds a run of GPS points for smoothing. The static methods go through the
 * shared helper field, are synchronized on the class, and open and close the database around each
 * call. CacheOpenHelper builds its table from TxCacheData's declared fields, using the same type
 * rules and TAG/jacoco skips as insertObject and queryObjects. The instance methods read points
 * and lastPoint, which callers fill; reset clears both.
 */
package app.ar.classify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tencent.map.geolocation.info.TxCacheData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class LocationCache {
	/**
	 * Must be assigned before any static call. If it is unset, each call throws inside its try and
	 * returns its failure value: -1, false or an empty list.
	 */
	public static LocationCache.CacheOpenHelper helper;

	
	/**
	 * Copies each declared field of obj into the column of the same name, skipping names equal to
	 * TAG in any case or containing jacoco. Only int, long, float, double and String fields are
	 * stored; other types are left out. Returns the new row id cast to int, or -1 when the insert
	 * fails or anything throws.
	 */
	public static synchronized <T> int insertObject(String tableName, Class<T> clz, T obj) {
		Logger.log(Log.DEBUG, "SqliteUtil", "insert", null);

		int ret = -1;
		SQLiteDatabase db = null;
		try {
			SQLiteDatabase tdb = helper.getWritableDatabase();
			tdb.close();
			db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();

			for (Field field : clz.getDeclaredFields()) {
				if(field.getName().equalsIgnoreCase("TAG")){
					continue;
				}

				if(field.getName().contains("jacoco")){
					continue;
				}

				field.setAccessible(true);
				Class<?> type = field.getType();
				if (type == int.class) {
					cv.put(field.getName(), field.getInt(obj));
				} else if (type == long.class) {
					cv.put(field.getName(), field.getLong(obj));
				} else if (type == float.class) {
					cv.put(field.getName(), field.getFloat(obj));
				} else if (type == double.class) {
					cv.put(field.getName(), field.getDouble(obj));
				} else if (type == String.class) {
					cv.put(field.getName(), (String) field.get(obj));
				}
			}

			// The insert commits only if setTransactionSuccessful is reached; otherwise
			// endTransaction in finally rolls it back.
			db.beginTransaction();
			ret = (int) db.insert(tableName, null, cv);
			db.setTransactionSuccessful();

		} catch (Throwable e) {
			Logger.error("SqliteUtil", e.toString());
		} finally {
			if (db != null){
				db.endTransaction();
				db.close();
			}
		}
		return ret;
	}

	/**
	 * Returns true only when at least one row was deleted; zero matches and errors both give
	 * false.
	 */
	public static synchronized boolean deleteRows(String tableName, String whereClause,
												  String[] whereArgs) {
		Logger.log(Log.DEBUG, "SqliteUtil", "delete", null);
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			SQLiteDatabase tdb = helper.getWritableDatabase();
			tdb.close();
			db = helper.getWritableDatabase();
			db.beginTransaction();

			success = db.delete(tableName, whereClause, whereArgs) > 0;
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			Logger.error("SqliteUtil", e.toString());
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return success;
	}

	/**
	 * Builds one clz instance per row through its public no-argument constructor and fills each
	 * field from the column of the same name. If anything throws, the rows built so far are
	 * returned.
	 */
	public static synchronized <T> List<T> queryObjects(String tableName, String[] columns, Class<T> clz, String where,
														String[] selectionArgs, String sortOrder) {
		Logger.log(Log.DEBUG, "SqliteUtil", "query", null);

		List<T> list = new ArrayList<>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			Constructor<T> constructor = clz.getConstructor();

			cursor = db.query(tableName, columns, where, selectionArgs, null, null, sortOrder);

			while (cursor.moveToNext()) {
				T instance = constructor.newInstance();

				Field[] fields = clz.getDeclaredFields();

				// The count covers all declared fields, TAG and jacoco ones included, so a given
				// columns array must have exactly that many entries. Null or empty columns select
				// every column and skip the check.
				if (columns!=null && columns.length != 0 && fields.length != columns.length) {
					throw new IllegalArgumentException("ORM error， object fields must match columns");
				}

				for (Field field : fields) {
					if(field.getName().equalsIgnoreCase("TAG")){
						continue;
					}

					if(field.getName().contains("jacoco")){
						continue;
					}

					Object value = null;
					Class<?> type = field.getType();
					if (type == int.class) {
						value = cursor.getInt(cursor.getColumnIndex(field.getName()));
					} else if (type == long.class) {
						value = cursor.getLong(cursor.getColumnIndex(field.getName()));
					} else if (type == float.class) {
						value = cursor.getFloat(cursor.getColumnIndex(field.getName()));
					} else if (type == double.class) {
						value = cursor.getDouble(cursor.getColumnIndex(field.getName()));
					} else {
						value = cursor.getString(cursor.getColumnIndex(field.getName()));
					}
					field.setAccessible(true);
					field.set(instance, value);
					field.setAccessible(false);
				}

				list.add(instance);
			}

		} catch (Throwable e) {
			Logger.error("SqliteUtil", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return list;
	}


	public static final class CacheOpenHelper extends SQLiteOpenHelper {

		public CacheOpenHelper(Context context) {
			super(context, "tencentlbs.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			try {

				// columns and fields are indexed in parallel, so fields[i] supplies the type of
				// columns[i].
				String[] columns = new String[TxCacheData.class.getDeclaredFields().length];
				for (int i = 0; i < TxCacheData.class.getDeclaredFields().length; i++) {
					columns[i] = TxCacheData.class.getDeclaredFields()[i].getName();
				}

				Field[] fields = TxCacheData.class.getDeclaredFields();
				StringBuilder builder = new StringBuilder(
						"CREATE TABLE tencent_location_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
				for (int i = 0; i < columns.length; i++) {
					if(columns[i].equalsIgnoreCase("TAG")){
						continue;
					}

					if(columns[i].contains("jacoco")){
						continue;
					}

					builder.append(columns[i]).append(" ");

					Field f = fields[i];
					Class<?> type = f.getType();
					if (type == int.class || type == long.class) {
						builder.append("INTEGER");
					} else if (type == float.class) {
						builder.append("FLOAT");
					} else if (type == double.class) {
						builder.append("DOUBLE");
					} else {
						builder.append("TEXT");
					}
					builder.append(",");
				}

				// For fields int a and String b the statement ends "...AUTOINCREMENT, a INTEGER,b
				// TEXT)"; the substring drops the trailing comma before the parenthesis is added.
				String sql = builder.toString();
				sql = sql.substring(0, sql.length() - 1) + ")";
				db.execSQL(sql);
			} catch (Throwable e) {
				// A failure here leaves the table missing, so later inserts return -1 and queries
				// return an empty list.
				Logger.error("SqliteUtil", e.toString());
			}

		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and its cached rows, then rebuilds it from the
			// current fields.
			db.execSQL("drop table if exists tencent_location_cache");
			this.onCreate(db);
		}

		@Override
		public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists tencent_location_cache");
			this.onCreate(db);
		}
	}

	public LinkedList<GpsInfo> points = new LinkedList<>();

	public GpsInfo lastPoint = null;

	/**
	 * Takes the bounding box of all points and measures Logger.distance between its opposite
	 * corners. The set counts as compact when that span is at most 5.
	 */
	public final boolean isCompact() {
		double maxLat = -Double.MAX_VALUE;
		double maxLng = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double minLng = Double.MAX_VALUE;

		for (GpsInfo p : points) {
			maxLat = p.latitude > maxLat ? p.latitude : maxLat;
			minLat = p.latitude < minLat ? p.latitude : minLat;
			maxLng = p.longitude > maxLng ? p.longitude : maxLng;
			minLng = p.longitude < minLng ? p.longitude : minLng;
		}

		double distance = Logger.distance(maxLat, maxLng, minLat, minLng);

		return distance <= 5;
	}

	public final boolean isNear(GpsInfo point) {
		// With no lastPoint, any point counts as near. Otherwise the bound is strict, unlike the
		// inclusive one in isCompact.
		if (lastPoint == null) {
			return true;
		}
		double dis = Logger.distance(point.latitude, point.longitude, lastPoint.latitude, lastPoint.longitude);
		return dis < 5;

	}

	/**
	 * Computes a weighted mean of all points, where weight = (1 / accuracy) × exp(-0.0003 × (tLast
	 * − time)) and accuracy ≤ 0 counts as 1. Accuracy 10 at age 0 weighs 0.1; at age 1000 it
	 * weighs about 0.074. The first loop sums the weights and the second normalises them to add up
	 * to 1. An empty list makes getLast throw.
	 */
	public final GpsInfo computeCenter() {

		double sum = 0.0;
		long tLast = points.getLast().time;
		for (GpsInfo point : points) {
			double r1 = point.accuracy <= 0 ? 1.0 : point.accuracy;
			double d1 = (1 / r1) * Math.exp(-0.0003 * (tLast - point.time)); //temporal decay factor
			sum += d1;
		}

		double outLatitude = 0.0;
		double outLongitude = 0.0;
		for (GpsInfo point : points) {
			double r1 = point.accuracy <= 0 ? 1.0 : point.accuracy;
			double d1 = (1 / r1) * Math.exp(-0.0003 * (tLast - point.time));
			outLatitude += d1 / sum * point.latitude;
			outLongitude += d1 / sum * point.longitude;
		}
		// The result takes accuracy, time, altitude, speed and bearing from the newest point. This
		// local shadows the lastPoint field, which stays unchanged.
		GpsInfo lastPoint = this.points.getLast();
		return new GpsInfo(outLatitude, outLongitude, lastPoint.accuracy, lastPoint.time,
				lastPoint.altitude, lastPoint.speed, lastPoint.bearing);
	}

	public final void reset() {
		points.clear();
		lastPoint = null;
	}


}
