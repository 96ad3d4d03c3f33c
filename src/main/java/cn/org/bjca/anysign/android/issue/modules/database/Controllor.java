/*
 * SQLite helper for the single table QRSearch in QRTest.db, shared through getInstance. Every
 * query method goes through the static instance rather than this, so getInstance must have run
 * before any record method is called. Rows hold a text key and a blob record, and the count
 * methods report totals over the whole table.
 */
package cn.org.bjca.anysign.android.issue.modules.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Controllor extends SQLiteOpenHelper {

	private final static String DBNAME = "QRTest.db";
	private final static int VERSION   = 1;

	private static Controllor instance;
	private Context mContext;

	public Controllor(Context context) {

		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE QRSearch "
					+ "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "KEY VARCHAR(20), "
					+ "RECORD BLOB(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// An upgrade discards all rows and recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS QRSearch");
		onCreate(db);
	}

	public final static Controllor getInstance(final Context context) {
		// The first caller's context builds the shared helper, and contexts passed later are
		// ignored.
		synchronized(Controllor.class) {
			if(instance == null) {
				instance =  new Controllor(context);
			}
		}
		return instance ;
	}

	/*
	 *获取缓存记录
	 */
	public byte[] getRecord(String k) {

		Cursor c;
			// Matches on the ID column, not KEY, and returns the record of the first matching row,
			// or null if none match.
			c = instance.getReadableDatabase().rawQuery("select id, key, record from QRSearch where id=?", new String[] { k });
			while(c.moveToNext()) {
				byte[] record = c.getBlob(2);
				c.close();
				return record;
			}
			c.close();
		return null;
	}

	/**
	 * 追加新的缓存记录
	 * @param k 词条字符串
	 * @param v 记录数据
	 * @return 记录总数
	 */
	public long appendRecord(String k, byte[] v) {

		// Values are bound as arguments. The return value is the table's total row count after the
		// insert, not the count for k.
		instance.getWritableDatabase().execSQL("insert into QRSearch(key, record) values (?, ?)", new Object[] { k, v });

		return getRecordCount(k, v);
	}

	/**
	 * 删除缓存记录
	 * @param k 词条字符串
	 * @return 记录数是否发生变化
	 */
	public boolean deleteRecord(String k) {

		SQLiteDatabase db;
		Cursor c;
		if(k == null) return false;

		int countBefore, countPresent;

		db = instance.getReadableDatabase();

		// Counts every row before and after deleting the rows with this key, so the result is true
		// only when at least one row was removed.
		c = db.rawQuery("select id, key, record from QRSearch", null);
		countBefore = c.getCount();
		c.close();
		instance.getWritableDatabase().execSQL("delete from QRSearch where key = ?", new Object[] { k });

		c = instance.getReadableDatabase().rawQuery("select id, key, record from QRSearch", null);
		countPresent = c.getCount();
		c.close();
		if(countBefore != countPresent) return true;

		return false;
	}

	/**
	 * 查询缓存记录总数
	 * @param k 词条字符串
	 * @param v 记录数据
	 * @return 记录总数
	 */
	public long getRecordCount(String k, byte[] v) {

		Cursor c;
		long result = 0;
		// count(*) over the whole table; k and v do not filter it.
		c = instance.getReadableDatabase().query("QRSearch", new String[] { "count(*)" }, null, null, null, null, null);
		if(c.moveToNext()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}
}
