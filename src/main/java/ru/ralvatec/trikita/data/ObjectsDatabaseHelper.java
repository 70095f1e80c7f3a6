/*
 * Opens a SQLite file from the app's cache directory and answers read queries for a navigation
 * plan: floors, plan objects and their images, navigation objects grouped into sections, media,
 * time-limited stocks, key/value properties and the waypoint graph. A single lazily created
 * instance holds the one database handle. Every query method first checks that handle and returns
 * null, an empty string, zero or an empty list when the file was missing, empty or failed to open.
 * Each method runs a parameterised raw query, maps rows to model objects through their Cursor
 * constructors and closes the cursor before returning. closeDatabase releases the handle and
 * clears the instance, so the next instance() call reopens the file.
 */
package ru.ralvatec.trikita.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.model.FloorModel;
import ru.ralvatec.trikita.model.MediaModel;
import ru.ralvatec.trikita.model.NavigationArc;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.PlanObjectImage;
import ru.ralvatec.trikita.model.SectionModel;
import ru.ralvatec.trikita.model.StockModel;
import ru.ralvatec.trikita.model.Waypoint;

public class ObjectsDatabaseHelper {

	/**
	 * Stays null when the file is absent, has zero length or fails to open; every query method
	 * tests it before touching SQLite.
	 */
	private SQLiteDatabase database;
	public static final String FILE_NAME = "package_database.info";
	private static ObjectsDatabaseHelper instance;
	
	/**
	 * The context passed on the first call is the one used to find and open the file. Contexts
	 * passed later are ignored until closeDatabase clears the instance.
	 */
	public static ObjectsDatabaseHelper instance(Context context) {
		if(instance == null){
			instance = new ObjectsDatabaseHelper(context);
		}
		return instance;
	}
	
	private ObjectsDatabaseHelper(Context context){
		File databaseFile = new File(context.getCacheDir(), FILE_NAME);
	    // A zero-length file counts as missing. The helper is still created and cached with a null
	    // database, so a file that appears later is not opened until closeDatabase resets the
	    // instance.
	    if(!databaseFile.exists() || databaseFile.length() <= 0){
	    	return;
	    }
		try {
		database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), 
	                null, 
	                SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e){
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.object_database_open_error), Toast.LENGTH_LONG).show();
				}
			});
			
		}
	}
	
	/**
	 * Finds the navigation object linked to a plan object through the
	 * navigation_objects_plan_objects table. If several navigation objects link to the same plan
	 * object, the loop overwrites the description on each row, so the last row returned wins.
	 * Returns null when no link exists.
	 */
	public PlanObjectDescription getPlanObjectDescription(PlanObject object){
		if(database == null){
			return null;
		}
		String[] queryArguments = new String[]{String.valueOf(object.id)};
		Cursor cursor = database.rawQuery("select * from navigation_objects inner join navigation_objects_plan_objects on " +
				"navigation_objects.id = navigation_objects_plan_objects.navigation_object_id " +
				"where navigation_objects_plan_objects.plan_object_id = ?", queryArguments);
		PlanObjectDescription description = null;
		if (cursor.moveToFirst()) {
			do {
				// Each PlanObjectDescription is built from the cursor's current row, and only the
				// final one is kept.
				description = new PlanObjectDescription(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return description;
	}
	
	/**
	 * Same join as the plan-object overload, but it filters on the navigation object's own id.
	 * Because the join is inner, a navigation object with no plan-object link yields null. When it
	 * has several links, the description comes from the last joined row.
	 */
	public PlanObjectDescription getPlanObjectDescription(int objectId){
		if(database == null){
			return null;
		}
		String[] queryArguments = new String[]{String.valueOf(objectId)};
		Cursor cursor = database.rawQuery("select * from navigation_objects inner join navigation_objects_plan_objects on " +
				"navigation_objects.id = navigation_objects_plan_objects.navigation_object_id " +
				"where navigation_objects.id = ?", queryArguments);
		PlanObjectDescription description = null;
		if (cursor.moveToFirst()) {
			do {
				description = new PlanObjectDescription(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return description;
	}
	
	/**
	 * GROUP BY navigation_objects.id collapses an object linked to several plan objects into one
	 * row. The list is ordered by name and contains only objects with at least one plan link.
	 */
	public ArrayList<PlanObjectDescription> getObjects(){
		ArrayList<PlanObjectDescription> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from navigation_objects inner join navigation_objects_plan_objects on " +
				"navigation_objects.id = navigation_objects_plan_objects.navigation_object_id " +
				"GROUP by navigation_objects.id order by name";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new PlanObjectDescription(cursor));
			} while (cursor.moveToNext());
		}		
		cursor.close();
		return result;
	}
	
	/**
	 * Adds a join to section_links restricted to the NavigationObject type, so only objects placed
	 * in the given section are returned. They are grouped and sorted by name as in getObjects.
	 */
	public ArrayList<PlanObjectDescription> getObjectsBySectionId(int sectionID){
		ArrayList<PlanObjectDescription> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from navigation_objects inner join "
				+ "navigation_objects_plan_objects on " +
				"navigation_objects.id = navigation_objects_plan_objects.navigation_object_id " +
				"inner join section_links on navigation_objects.id = section_links.sectionable_id " +
				"where sectionable_type = 'NavigationObject' " + 
				" and section_id = ?" + 
				" GROUP by navigation_objects.id order by name";
		
		Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(sectionID)});
		if (cursor.moveToFirst()) {
			do {
				result.add(new PlanObjectDescription(cursor));
			} while (cursor.moveToNext());
		}		
		cursor.close();
		return result;
	}
	
	public ArrayList<StockModel> getStocks(){

		// Current time in whole Unix seconds, which is the unit the start and end columns are
		// compared against.
		Calendar calendar = Calendar.getInstance();
		long currentDateUnix = calendar.getTimeInMillis() / 1000;
		// Both bounds are strict. With now = 1000, a stock with start 999 and end 1001 is
		// included, but one with start 1000 or end 1000 is not.
		String query = "Select * from stocks where stocks.start < ? and stocks.end > ?";
		String[] queryArguments = new String[]{String.valueOf(currentDateUnix), String.valueOf(currentDateUnix)};

		ArrayList<StockModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new StockModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	public ArrayList<StockModel> getStocksForNavigationObject(int navigationObjectId){
		Calendar calendar = Calendar.getInstance();
		long currentDateUnix = calendar.getTimeInMillis() / 1000;

		// Same time window as getStocks, narrowed to one navigation object.
		String query = "Select * from stocks where navigation_object_id = ? and stocks.start < ? and stocks.end > ?";
		String[] queryArguments = new String[]{String.valueOf(navigationObjectId), String.valueOf(currentDateUnix), String.valueOf(currentDateUnix)};

		ArrayList<StockModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new StockModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Matches on mediable_id only, so media rows of any mediable_type that share this id are all
	 * returned. MediaModel receives exactly the three selected columns.
	 */
	public ArrayList<MediaModel> getObjectMedia(int objectId){
		ArrayList<MediaModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "select media_links.mediable_type, media_links.kind, media.url from media_links " +
				"inner join media on media.id=media_links.media_id " +
				"where media_links.mediable_id=?";
		String[] queryArguments = new String[]{String.valueOf(objectId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new MediaModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Unlike getObjectMedia, this restricts links to the 'Stock' type, so ids shared with other
	 * kinds of owner do not leak in.
	 */
	public ArrayList<MediaModel> getStockMedia(int stockId){

		ArrayList<MediaModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "select media_links.mediable_type, media_links.kind, media.url from media_links " +
				"inner join media on media.id=media_links.media_id " +
				"where media_links.mediable_id=? and media_links.mediable_type='Stock'";
		String[] queryArguments = new String[]{String.valueOf(stockId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new MediaModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Reads the phone_number property of a navigation object. If several rows match, the last one
	 * read is returned; null means no such property.
	 */
	public String getObjectPhone(int objectId){
		if(database == null){
			return null;
		}
		String phoneNumber = null;
		String query = "select value" +
				" from properties" +
				" where propertable_type = 'NavigationObject'" +
				" and key = 'phone_number'" +
				" and propertable_id = ?";
		String[] queryArguments = new String[]{String.valueOf(objectId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				phoneNumber = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return phoneNumber;
	}
	
	/**
	 * The first_floor_name property is not filtered by propertable_type, so any owner's row with
	 * that key counts. The last row read wins, and null is returned when none exists.
	 */
	public String getStartFloorKey(){
		if(database == null){
			return null;
		}
		String startKey = null;
		String query = "select value" +
				" from properties" +
				" where key = 'first_floor_name'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				startKey = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return startKey;
	}
	
	public ArrayList<SectionModel> getAllSections(){
		ArrayList<SectionModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from sections";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new SectionModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Children are ordered by descending priority, with name breaking ties.
	 */
	public ArrayList<SectionModel> getChildSections(int parentSectionId){
		ArrayList<SectionModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from sections " +
						"where sectionable_type = 'NavigationObject' and parent_id = ?" +
						" order by priority DESC, name";
		String[] queryArguments = new String[]{String.valueOf(parentSectionId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new SectionModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Only NavigationObject sections match. If several rows share the id, only the first is used.
	 */
	public SectionModel findSectionById(int id){
		SectionModel result = null;
		if(database == null){
			return result;
		}
		String query = "Select * from sections " +
				"where sectionable_type = 'NavigationObject' and id = ?";
		String[] queryArguments = new String[]{String.valueOf(id)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			result = new SectionModel(cursor);
		}
		cursor.close();
		return result;
	}

	/**
	 * Runs in two steps. First it reads the section id stored in the air_app_afisha_section_id
	 * property, where the last row wins. It then collects the media urls of 'Banner' items linked
	 * to that section. When the property is missing, the second query is skipped and the list is
	 * empty.
	 */
	public ArrayList<String> getAfishaImages(){
		ArrayList<String> imageNames = new ArrayList<>();
		if(database == null){
			return imageNames;
		}
		String query = "SELECT value FROM properties WHERE key = 'air_app_afisha_section_id'";
		Cursor cursor = database.rawQuery(query, null);
		String sectionId = null;
		if (cursor.moveToFirst()) {
			do {
				sectionId = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		if(sectionId != null) {
			query = "SELECT c.url AS media_logo_file_name " +
					"FROM Banners AS a " +
					"LEFT JOIN Media_links AS b ON a.id = b.mediable_id " +
					"LEFT JOIN Media AS c ON c.id = b.media_id " +
					"LEFT JOIN Section_links AS d ON a.id = d.sectionable_id " +
					"LEFT JOIN Sections AS e ON e.id = d.section_id " +
					"WHERE b.mediable_type = 'Banner' AND d.section_id = ?";

			// The property value is passed through as a string argument, without conversion to a
			// number.
			cursor = database.rawQuery(query, new String[]{sectionId});
			if (cursor.moveToFirst()) {
				do {
					imageNames.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return imageNames;
	}

	/**
	 * Returns the names of every section the object is directly linked to, in the order the query
	 * yields them. An object in no section gives an empty list.
	 */
	public ArrayList<String> getSectionsNamesForObject(int objectId){
		ArrayList<String> sectionAndSubsectionsNames = new ArrayList<>();
		if(database == null){
			return sectionAndSubsectionsNames;
		}
		String query = "select name from section_links " +
				"inner join sections on section_links.section_id=sections.id " +
				"where section_links.sectionable_type = 'NavigationObject' and section_links.sectionable_id=?";
		String[] queryArguments = new String[]{String.valueOf(objectId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				sectionAndSubsectionsNames.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return sectionAndSubsectionsNames;
	}
	
	/**
	 * Clearing the static instance makes the next instance() call build a new helper and reopen
	 * the file. An earlier reference still points at this helper, whose handle is now closed, so
	 * callers should fetch a fresh instance.
	 */
	public void closeDatabase(){
		if(database != null){
			database.close();
		}
		instance = null;
	}
	
	/**
	 * Plan objects with floor_id 0 are included for every floor. Results follow the sorter column
	 * in ascending order.
	 */
	public ArrayList<PlanObject> getPlanObjectsForFloor(int floorId){
		ArrayList<PlanObject> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from plan_objects where (floor_id = ? or floor_id = 0) order by sorter ASC";
		String[] queryArguments = new String[]{String.valueOf(floorId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			do {
				result.add(new PlanObject(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns the first row with this id, or null when there is none.
	 */
	public PlanObject getPlanObjectById(int id){
		PlanObject result = null;
		if(database == null){
			return result;
		}
		String query = "Select * from plan_objects where id = ?";
		String[] queryArguments = new String[]{String.valueOf(id)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			result = new PlanObject(cursor);
		}
		cursor.close();
		return result;
	}
	
	public ArrayList<FloorModel> getFloors(){
		ArrayList<FloorModel> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from floors";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new FloorModel(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns an empty string, not null, when there is no database or no floor with this id.
	 */
	public String getFloorKeyById(int floorId) {
		String key = "";
		if(database == null){
			return key;
		}
		String query = "Select key from floors where floors.id=?";
		String[] queryArguments = new String[]{String.valueOf(floorId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			key = cursor.getString(0);
		}
		cursor.close();
		return key;
	}

	/**
	 * Loads the whole floor row into a FloorModel and returns its key. This gives the same value
	 * as getFloorKeyById, but the row is built through the model's constructor.
	 */
	public String getFloorDescription(int floorId){
		String floor = "";
		if(database == null){
			return floor;
		}
		String query = "Select * from floors where floors.id=?";
		String[] queryArguments = new String[]{String.valueOf(floorId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			FloorModel floorModel = new FloorModel(cursor);
			floor = floorModel.key;
		}
		cursor.close();
		return floor;

	}
	
	/**
	 * Joins each plan-object image link to its SVG record. PlanObjectImage is constructed from a
	 * cursor holding only these six columns: svg, plan object id, padding_x, padding_y, scale and
	 * rotation.
	 */
	public ArrayList<PlanObjectImage> getImages(){
		ArrayList<PlanObjectImage> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select images.svg, plan_objects_images.plan_object_id, plan_objects_images.padding_x, " +
				"plan_objects_images.padding_y, plan_objects_images.scale, plan_objects_images.rotation from " +
				"plan_objects_images " +
				"inner join images on images.id = plan_objects_images.image_id";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new PlanObjectImage(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Loads every arc and every waypoint (below) without filtering. Together they form the whole
	 * navigation graph.
	 */
	public ArrayList<NavigationArc> getNavigationArcs(){
		ArrayList<NavigationArc> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from arcs";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new NavigationArc(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	public ArrayList<Waypoint> getWaypoints(){
		ArrayList<Waypoint> result = new ArrayList<>();
		if(database == null){
			return result;
		}
		String query = "Select * from waypoints";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new Waypoint(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * First looks for an arc leaving the location (from_type 'location') and takes its to_id. If
	 * none exists, it looks for an arc entering the location and takes its from_id. Zero means
	 * neither was found. Only the first matching arc in each direction is used.
	 */
	public int getWaypointIdNearObject(int objectId){
		if(database == null){
			return 0;
		}
		int waypointId = 0;
		String query = "select arcs.to_id from arcs where arcs.from_type = ? and arcs.from_id = ?";
		String[] queryArguments = new String[]{"location", String.valueOf(objectId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		if (cursor.moveToFirst()) {
			waypointId = cursor.getInt(0);
			// The first cursor is closed in both branches before the variable is reused for the
			// fallback query.
			cursor.close();
		} else {
			cursor.close();
			query = "select arcs.from_id from arcs where arcs.to_type = ? and arcs.to_id = ?";
			queryArguments = new String[]{"location", String.valueOf(objectId)};
			cursor = database.rawQuery(query, queryArguments);
			if (cursor.moveToFirst()) {
				waypointId = cursor.getInt(0);
			} 
			cursor.close();
		}	
		return waypointId;
	}
	
	/**
	 * Computes the floor's drawing extent as the largest right edge and bottom edge over its plan
	 * objects, including the floor_id 0 objects. For example, objects at x 10 with width 50 and at
	 * x 100 with width 20 give a width of 120.
	 */
	public Point getFloorImageSize(int floorId){
		Point result = null;
		if(database == null){
			return result;
		}
		String query = "Select max(plan_objects.x + plan_objects.width), " +
				"max(plan_objects.y + plan_objects.height) " +
				"from plan_objects where (plan_objects.floor_id = ? or plan_objects.floor_id = 0)";
		String[] queryArguments = new String[]{String.valueOf(floorId)};
		Cursor cursor = database.rawQuery(query, queryArguments);
		// An aggregate query without GROUP BY always returns one row. moveToFirst therefore
		// succeeds even for a floor with no plan objects.
		if (cursor.moveToFirst()) {
			result = new Point(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		return result;
	}

}
