/*
 * Creates and opens the app's SQLite database under a name the caller gives. The constructor
 * records that name and its directory in static fields. delete rebuilds the five content tables
 * (POSTS, CATEGORIES, CATEGORYPOST, FEED, GALLERY) empty, using a database handle the caller
 * passes in. openDataBase opens a separate read-only connection to the same file, which close
 * later releases. onCreate and onUpgrade do nothing, so the schema exists only after delete has
 * run.
 */
package ie.obledor.app;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	//DATABASE NAME
	private static String DB_NAME ;
	/**
	 * Primary-key column used by every table that delete creates.
	 */
	private static final String UID = "_id";

	
	//DATABASE VERSION
	private static final int DATABASE_VERSION=53;

	//Variable to hold the database instance
	private SQLiteDatabase myDataBase; 

	//Context of the application using the database.
	private final Context myContext;

	private static String DB_PATH;

	public DatabaseHelper(Context context, String db_name) {
		// The version goes to the platform for tracking, but onUpgrade is empty, so raising it
		// changes no tables.
		super(context, db_name, null, DATABASE_VERSION);
		this.myContext = context;
		// DB_NAME and DB_PATH are static, so each new helper overwrites them for all instances,
		// and openDataBase uses the name from the most recently constructed helper.
		DB_NAME=db_name;
		DB_PATH=context.getDatabasePath(db_name).getParent()+"/";

	}   

	public void delete(SQLiteDatabase db)
	{

		// Dropping before creating lets delete run on both a fresh and a filled database, and
		// every existing row in these tables is lost.
		db.execSQL("drop table if exists "+"POSTS"+";");
		db.execSQL("drop table if exists "+"CATEGORIES"+";");
		db.execSQL("drop table if exists "+"CATEGORYPOST"+";");
		db.execSQL("drop table if exists "+"FEED"+";");
		db.execSQL("drop table if exists "+"GALLERY"+";");


		//create posts table
		final String  createTablePost = "CREATE TABLE POSTS" + "("
				+ UID + " integer primary key autoincrement,"
				+ "slug" + " TEXT, "
				+ "title" + " TEXT, "
				+ "content" + " TEXT, "
				+ "thumbnail" + " TEXT, "
				+ "geolatitude" + " TEXT, "
				+ "geolongitude" + " TEXT, "
				+ "phone" + " TEXT, "
				+ "subtitle" + " TEXT, "
				+ "photoCredit" + " TEXT, "
				+ "website" + " TEXT);";
		//end create posts table
		db.execSQL(createTablePost);


		//create categories table
		final String  createTableCategories = "CREATE TABLE CATEGORIES(" 
				+ UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "slug" + " TEXT, " 
				+ "title" + " TEXT, "
				+ "parent" + " TEXT , "
				+ "placeholder" + " TEXT);";
		//end create categories table
		db.execSQL(createTableCategories);


		//create categories posts table
		final String  createTableCategoriesPosts = "CREATE TABLE  CATEGORYPOST ("+
				UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "postSlug" + " TEXT, " 
				+"postTitle" +" Text,"
				+ "categorySlug" +" TEXT, " 
				+ "categoryTitle" + " TEXT, "
				+"thumbnail" + " TEXT, "
				+ "placeholder" + " TEXT , " 
				+ "postSubtitle" + " TEXT);";
		//end create categories posts 
		db.execSQL(createTableCategoriesPosts);

		//create FEED
		final String  createTableFeed = "CREATE TABLE FEED" + "("
				+ UID + " integer primary key autoincrement,"
				+ "feed" + " TEXT);";
		//end create feed table
		db.execSQL(createTableFeed);
		
		//create GALLERY table
		final String  createTableGallery = "CREATE TABLE GALLERY" + "("
				+ UID + " integer primary key autoincrement,"
				+ "slug" + " TEXT, "
				+ "title" + " TEXT, "
				+ "content" + " TEXT, "
				+ "thumbnail" + " TEXT, "
				+ "geolatitude" + " TEXT, "
				+ "geolongitude" + " TEXT, "
				+ "phone" + " TEXT, "
				+ "subtitle" + " TEXT, "
				+ "photoCredit" + " TEXT, "
				+ "website" + " TEXT);";
		//end create gallery table
		db.execSQL(createTableGallery);

	}
	/**
	 * Open the database
	 */
	public void openDataBase() throws SQLException{
		//Open the database
		String myPath = DB_PATH + DB_NAME;
		// The path is DB_PATH, which already ends in "/", joined to DB_NAME. The connection is
		// read-only, so any write through myDataBase fails.
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public synchronized void close() {
		// myDataBase stays null until openDataBase succeeds, so close also works before it.
		// super.close then releases the helper's own connection.
		if(myDataBase != null)
			myDataBase.close();
		super.close();
	}



	@Override
	public void onCreate(SQLiteDatabase db) { 

	} 

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		



	}   

}
