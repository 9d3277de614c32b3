/*
 * Reads and writes courses, course structure nodes and resources in the tables made by DBHelper,
 * through one writable connection opened in the constructor and kept until closeDB. Each
 * addOrUpdate method looks up existing rows by key and then inserts or updates inside a
 * transaction, so a failure rolls the batch back. Every query runs rawQuery and passes the cursor
 * to a matching query helper, which turns rows into beans and closes the cursor.
 */
package com.fendario.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fendario.hawk.course.sdk.data.CourseBean;
import com.fendario.hawk.course.sdk.data.CourseStructureBean;
import com.fendario.hawk.course.sdk.data.ResourceBean;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private DBHelper helper;
	/**
	 * Opened once by the constructor and used by every method until closeDB.
	 */
	private SQLiteDatabase db;
	
	public DBManager(final Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}
	
	public void addOrUpdateCourse(final CourseBean courseBean) {
		// endTransaction in the finally block commits only if setTransactionSuccessful was
		// reached, so an exception rolls back both the lookup and the write.
		db.beginTransaction();
		try {
			List<CourseBean> beans = getCourseByKey(courseBean.getCourseKey());
			if(beans == null || beans.isEmpty()){
				// The null first value lets the autoincrement _id be assigned. The values that
				// follow must match the column order in DBHelper.onCreate.
				db.execSQL("INSERT INTO TCourse VALUES(null, ?, ?, ?)", new Object[]{
						courseBean.getCourseKey(), courseBean.getCourseTitle(),
						courseBean.getCourseImage()});
			}else{
				ContentValues cv = new ContentValues();
				cv.put("courseTitle", courseBean.getCourseTitle());
				cv.put("courseImage", courseBean.getCourseImage());
				// Updates every row with this courseKey, in case duplicates exist.
				db.update("TCourse", cv, "courseKey = ?", new String[]{courseBean.getCourseKey()});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public void addOrUpdateCourseStructure(final List<CourseStructureBean> structureBean) {
		db.beginTransaction();
		try {
			// The whole list runs in one transaction, so an exception on any item rolls back all
			// the earlier items in the list too.
			for(CourseStructureBean o: structureBean){
                List<CourseStructureBean> courseStructureBeans = getCourseStructureByKey(o.getCourseStructureKey());
				if(courseStructureBeans == null || courseStructureBeans.isEmpty()){
					db.execSQL("INSERT INTO TCourseStructure VALUES(null, ?, ?, ?, ?)", new Object[]{
							o.getCourseStructureKey(), o.getCourseKey(), o.getCourseStructureTitle(),
							o.getParentKey()});
				}else {
					ContentValues cv = new ContentValues();
					cv.put("courseKey", o.getCourseKey());
					cv.put("courseStructureTitle", o.getCourseStructureTitle());
					cv.put("parentKey", o.getParentKey());
					db.update("TCourseStructure", cv, "courseStructureKey = ?", new String[]{o.getCourseStructureKey()});
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}


	public void addOrUpdateResource(final List<ResourceBean> resourceBeans) {
		db.beginTransaction();
		try {
			for(ResourceBean o: resourceBeans){
			    // Booleans are stored as 0 or 1 integers; queryResourceStructure turns them back
			    // into booleans by comparing with "1".
			    int downloadBoolean = 0;
			    int resManagementBoolean = 0;
			    if (o.isDownload()) {
                    downloadBoolean = 1;
                }
                if (o.isResManagement()) {
                    resManagementBoolean = 1;
                }

                List<ResourceBean> storedBeans = getResourceBeansByKey(o.getResKey());
                if(storedBeans == null || storedBeans.isEmpty()){
                    db.execSQL("INSERT INTO TResource VALUES(null, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                            o.getResKey(), o.getCourseStructureKey(), o.getDownLoadUrl(), o.getFileName(), downloadBoolean,
                            resManagementBoolean, o.getReferenceId() });
                }else {
                    ContentValues cv = new ContentValues();
                    cv.put("fileName", o.getFileName());
                    cv.put("downLoadUrl", o.getDownLoadUrl());
                    cv.put("isDownload", downloadBoolean);
                    // Only the first stored row with this resKey is looked at when deciding which
                    // columns to keep.
                    final ResourceBean resourceBean = storedBeans.get(0);
                    // Once a stored row has isResManagement set, an incoming false does not clear
                    // it. For example, stored 1 and incoming false leaves 1, while stored 0 and
                    // incoming true gives 1.
                    if(!resourceBean.isResManagement()) {
                        cv.put("isResManagement", resManagementBoolean);
                    }
                    // A null or empty incoming referenceId keeps the stored value instead of
                    // blanking it.
                    if (o.getReferenceId() != null && !"".equals(o.getReferenceId())) {
                        cv.put("referenceId", o.getReferenceId());
                    }
                    db.update("TResource", cv, "resKey = ?", new String[]{o.getResKey()});
                }
            }
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 *
	 * @param o 必须有resKey
	 */
    public void updateResourceByResKey(final ResourceBean o){
        // Unlike addOrUpdateResource, every field is written, including isResManagement and
        // referenceId, so a null referenceId overwrites the stored one. If no row has the key,
        // nothing changes and no row is inserted.
        db.beginTransaction();
        try{
            int downloadBoolean = 0;
            int resManagementBoolean = 0;
            if (o.isDownload()) {
                downloadBoolean = 1;
            }
            if (o.isResManagement()) {
                resManagementBoolean = 1;
            }
            ContentValues cv = new ContentValues();
            cv.put("fileName", o.getFileName());
            cv.put("downLoadUrl", o.getDownLoadUrl());
            cv.put("isDownload", downloadBoolean);
            cv.put("isResManagement", resManagementBoolean);
            cv.put("referenceId", o.getReferenceId());
            db.update("TResource", cv, "resKey = ?", new String[]{o.getResKey()});
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

	/**
	 * Runs without a transaction and never inserts; a key that does not exist updates no rows.
	 */
	public void updateCourse(CourseBean courseBean) {
		ContentValues cv = new ContentValues();
		cv.put("courseTitle", courseBean.getCourseTitle());
		cv.put("courseImage", courseBean.getCourseImage());
		db.update("TCourse", cv, "courseKey = ?", new String[]{courseBean.getCourseKey()});
	}

	public void deleteOldCourse(CourseBean courseBean) {
		// String.valueOf turns a null key into the text "null", which is then matched as a literal
		// value.
		db.delete("TCourse", "courseKey = ?", new String[]{String.valueOf(courseBean.getCourseKey())});
	}

	/**
	 * Reads the cursor to its end and closes it, so the caller must not use it afterwards.
	 */
	public List<CourseBean> queryCourse(Cursor cursor) {
		ArrayList<CourseBean> courseBeans = new ArrayList<>();
		// A new cursor starts before the first row, so moveToNext visits every row; an empty
		// result gives an empty list.
		while (cursor.moveToNext()) {
			CourseBean course = new CourseBean();
			course.setCourseKey(cursor.getString(cursor.getColumnIndex("courseKey")));
			course.setCourseTitle(cursor.getString(cursor.getColumnIndex("courseTitle")));
			course.setCourseImage(cursor.getString(cursor.getColumnIndex("courseImage")));
			courseBeans.add(course);
		}
		cursor.close();
		return courseBeans;
	}
	/**
	 * 查询所有课程信息
	 */
	public List<CourseBean> getCourse() {
		Cursor cursor = db.rawQuery("SELECT * FROM TCourse", null);
		return queryCourse(cursor);

	}

	/**
	 * 1.根据课程键查询课程信息
	 *
	 * @param key
	 *            课程key
	 * @return 课程实体
	 */
	public List<CourseBean> getCourseByKey(String key) {
		Cursor cursor = db.rawQuery("SELECT * FROM TCourse where courseKey = ?",
				new String[] { key });
		return queryCourse(cursor);
	}

	/**
	 * 4根据课程键和父节点键查询课程具体结构信息
	 * @param courseKey
	 *            课程key
	 * @param parentKey
	 *            父节点key
	 */
	public List<CourseStructureBean> queryTheCursorCourseStructures(String courseKey,String parentKey)
    {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM TCourseStructure where courseKey = ? and parentKey = ?", new String[] {courseKey, parentKey});
        return queryCourseStructure(cursor);
    }

	/**
	 * 5 根据课程结构具体键值获取课程具体结构内容
	 * @param key
	 *            课程结构具体键值
	 */
	public List<CourseStructureBean> getCourseStructureByKey(String key)
    {
        // Used by addOrUpdateCourseStructure as its existence check before choosing insert or
        // update.
        Cursor cursor = db.rawQuery("SELECT * FROM TCourseStructure where courseStructureKey = ? ", new String[]{key});
        return queryCourseStructure(cursor);
    }

	public List<CourseStructureBean> getCourseStructuresByCourseKey(String courseKey)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM TCourseStructure where courseKey = ?", new String[]{courseKey});
		return queryCourseStructure(cursor);
	}

	public List<CourseStructureBean> queryCourseStructure(Cursor cursor) {
		ArrayList<CourseStructureBean> mList = new ArrayList<>();
		while (cursor.moveToNext()) {
			CourseStructureBean mCourseStructureBean = new CourseStructureBean();
			mCourseStructureBean.setCourseKey(cursor.getString(cursor.getColumnIndex("courseKey")));
			mCourseStructureBean.setCourseStructureTitle(cursor.getString(cursor.getColumnIndex("courseStructureTitle")));
			mCourseStructureBean.setParentKey(cursor.getString(cursor.getColumnIndex("parentKey")));
			mCourseStructureBean.setCourseStructureKey(cursor.getString(cursor.getColumnIndex("courseStructureKey")));
			mList.add(mCourseStructureBean);
		}
		cursor.close();
		return mList;
	}

	/**
	 7.根据课程结构具体键值获取资源信息
	 * @param key
	 *            课程结构具体键值
	 */
	public List<ResourceBean> getResourceBeans(String key)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM TResource where courseStructureKey = ?", new String[]{key});
        return queryResourceStructure(cursor);
    }

	/**
	 * 获取isResManagement为1的资源
	 */
    public List<ResourceBean> getResourceBeansIsResManagement() {
        // The text "1" is compared with an integer column; SQLite's integer affinity converts it,
        // so rows storing 1 match.
        Cursor cursor = db.rawQuery("SELECT * FROM TResource where isResManagement = ?", new String[]{"1"});
        return queryResourceStructure(cursor);
    }

	public List<ResourceBean> getResourceBeansByKey(String key) {
		// Used by addOrUpdateResource both to check whether a row exists and to read the stored
		// isResManagement flag.
		Cursor cursor = db.rawQuery("SELECT * FROM TResource where resKey = ?", new String[]{key});
		return queryResourceStructure(cursor);
	}

	public List<ResourceBean> queryResourceStructure(Cursor cursor) {
		ArrayList<ResourceBean> resourceBeans = new ArrayList<>();
		while(cursor.moveToNext()){
			ResourceBean resourceBean = new ResourceBean();
			resourceBean.setDownLoadUrl(cursor.getString(cursor.getColumnIndex("downLoadUrl")));
			resourceBean.setCourseStructureKey(cursor.getString(cursor.getColumnIndex("courseStructureKey")));
			resourceBean.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
			resourceBean.setResKey(cursor.getString(cursor.getColumnIndex("resKey")));
			// getString on the integer column returns "1" for a stored 1; any other value,
			// including null, becomes false.
			if ("1".equals(cursor.getString(cursor.getColumnIndex("isResManagement")))) {
                resourceBean.setResManagement(true);
            } else {
                resourceBean.setResManagement(false);
            }
			if ("1".equals(cursor.getString(cursor.getColumnIndex("isDownload")))) {
                resourceBean.setDownload(true);
            } else {
                resourceBean.setDownload(false);
            }
			resourceBean.setReferenceId(cursor.getString(cursor.getColumnIndex("referenceId")));

			resourceBeans.add(resourceBean);
		}
		cursor.close();
		return resourceBeans;
	}

	public void closeDB() {
		// db is never reopened, so this DBManager cannot be used after this call.
		db.close();
	}
}
