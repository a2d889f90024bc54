/*
 * Wraps one SQLite database with five tables: POSTS, CATEGORIES, CATEGORYPOST, FEED and GALLERY.
 * The insert methods open the database, write and close it again themselves. The query and
 * table-rebuilding methods work on whatever handle open() last produced, so callers must call
 * open() before them and close() after they finish with the returned cursor. A post fans out into
 * a POSTS row, one CATEGORYPOST row per category and, when a category is the gallery, a GALLERY
 * row; categories come from a bundled XML resource instead. Most table and column names are read
 * from string resources through the shared context.
 */
package ie.obledor.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DatabaseConnector

{
	// This class drives all interaction with the database, such as inserting data to the database and updating
	// it.
	
    // database name
    private static final String DATABASE_NAME = "ObleDorDataBase"; 
    /**
     * Reassigned by every open(); close() closes it but leaves the reference set.
     */
    private SQLiteDatabase database; 
    private DatabaseOpenHelper databaseOpenHelper; 
    /**
     * Static and overwritten by each new connector, so all instances resolve resource strings
     * through the most recently passed context.
     */
    private static Context context;
    
    // static for the database version db update
    private static final int DATABASE_VERISON = 53;
    private static final String UID = "_id";

    // public constructor for DatabaseConnector
    public DatabaseConnector(Context conext)
    {
    	// The helper is given version 53. A database stored with an older version is wiped and
    	// rebuilt through onUpgrade on the next open.
    	context = conext;
        // create a new DatabaseOpenHelper
    	databaseOpenHelper = 
           new DatabaseOpenHelper(context, DATABASE_NAME, null, DATABASE_VERISON); 
    } 

    // open the database connection
    public void open() throws SQLException 
    { 
       // create or open a database for reading/writing
    	database = databaseOpenHelper.getWritableDatabase(); 
    } 

    // close the database connection
    public void close() 
    { 
       // Does nothing if open() has never run, because database is still null then.
       if (database != null)
    	  database.close(); // close the database connection
    } 

    // inserts a array of posts
    public void insertPosts(ArrayList<Post> arrayPost) 
    { 
    	
    	// Each post goes through insertPost, which opens and closes the database for every row it
    	// adds. So n posts with k categories each cost n times (k plus one) open and close cycles,
    	// and more for gallery posts.
    	for(Post post : arrayPost) {
    	 insertPost(post);
    	}
       
    } 
    
    //Inserts a single post to the database
    
    public long insertPost(Post post)
    { 
    	// Category links and any gallery copy are written before the POSTS row itself.
    	insertCategoryPost(post);
        ContentValues newPost = new ContentValues(); 
        newPost.put(context.getString(R.string.slug), post.getSlug()); 
        newPost.put(context.getString(R.string.title), post.getTitle()); 
        newPost.put(context.getString(R.string.content), post.getContent()); 
        newPost.put(context.getString(R.string.thumbnail), post.getThumbnailUrl());
        newPost.put(context.getString(R.string.geoLatitude), post.getGeoLatitude());
        newPost.put(context.getString(R.string.geoLongitude), post.getGeoLongitude());
        newPost.put(context.getString(R.string.phone), post.getPhone());
        newPost.put(context.getString(R.string.subtitle), post.getSubtitle());
        newPost.put(context.getString(R.string.photoCredit), post.getPhotoCredit());
        newPost.put(context.getString(R.string.website), post.getWebsite());
       
        open(); // open the database
        // Returns the new row id, or -1 if SQLite rejects the insert, as SQLiteDatabase.insert
        // does.
        long rowID = database.insert(context.getString(R.string.databasePosts), null, newPost);
        close(); // close the database         
        return rowID;
     } 
       
        
     // inserts all the relations on each post to the database   
     public long insertCategoryPost(Post post)
     {
        // Stays 0 when the post has no categories; otherwise it ends as the id of the last
        // CATEGORYPOST row written.
        long rowID = 0;
        // An empty array writes nothing; a null array throws at cats.length.
        Category cats[] = post.getCategories();

        for(int i=0;i<cats.length;i++)
        {
          ContentValues newCategoryPost = new ContentValues();
          newCategoryPost.put(context.getString(R.string.postSlug), post.getSlug()); 
          newCategoryPost.put(context.getString(R.string.postTitle), post.getTitle()); 
          newCategoryPost.put(context.getString(R.string.categorySlug), cats[i].getSlug()); 
          newCategoryPost.put(context.getString(R.string.categoryTitle), cats[i].getTitle()); 
          newCategoryPost.put(context.getString(R.string.placeholder), cats[i].getPlaceholder()); 
          newCategoryPost.put(context.getString(R.string.thumbnail), post.getThumbnailUrl());  
          newCategoryPost.put(context.getString(R.string.postSubtitle), post.getSubtitle()); 
          open(); // open the database 
          rowID = database.insert(context.getString(R.string.CATEGORYPOST), null, newCategoryPost);
          close(); // close the database
          
           // A case-insensitive match on the gallery slug also copies the whole post into GALLERY,
           // so a post listed under that category twice gets two GALLERY rows.
           if(cats[i].getSlug().equalsIgnoreCase(context.getString(R.string.gallery)))
          {
        	  insertGalleryPost(post);
          }
          
          
        }   
      return rowID;
    }
     
     // Used to insert a single post to the gallery
     public long insertGalleryPost(Post post)
     {
    	 // Same columns in the same order as the POSTS row in insertPost; only the target table
    	 // differs.
    	 ContentValues newPost = new ContentValues();
         newPost.put(context.getString(R.string.slug), post.getSlug()); 
         newPost.put(context.getString(R.string.title), post.getTitle()); 
         newPost.put(context.getString(R.string.content), post.getContent()); 
         newPost.put(context.getString(R.string.thumbnail), post.getThumbnailUrl());
         newPost.put(context.getString(R.string.geoLatitude), post.getGeoLatitude());
         newPost.put(context.getString(R.string.geoLongitude), post.getGeoLongitude());
         newPost.put(context.getString(R.string.phone), post.getPhone());
         newPost.put(context.getString(R.string.subtitle), post.getSubtitle());
         newPost.put(context.getString(R.string.photoCredit), post.getPhotoCredit());
         newPost.put(context.getString(R.string.website), post.getWebsite());
        
         open(); // open the database
         long rowID = database.insert(context.getString(R.string.databaseGallery), null, newPost);
         close(); // close the database         
         return rowID;
     }
    
     
     // inserts a individual json feed object into the base  
     public long insertFeed(String feed)
     {
    	 
    	 // The feed string is stored as one TEXT value in its own row. Earlier rows are kept
    	 // unless upDateFeed clears the table.
    	 open();
    	 ContentValues newFeed = new ContentValues();
         newFeed.put(context.getString(R.string.feed), feed);
         long rowID = database.insert(context.getString(R.string.databasefeed), null, newFeed);
         close();
         return rowID;
    	 
     }
     
    // inserts the categories from the categories xml
      
    public void insertCategories()
    { 
          open(); // open the database
          // One ContentValues is reused for every item, and each put replaces the same four keys.
          // An attribute missing from an item is stored as null, because getAttributeValue returns
          // null for it.
          ContentValues newCategory = new ContentValues(); 
          XmlResourceParser xpp = context.getResources().getXml(R.xml.categories ); 

    	  try{ 
			
          String title;       
          String parent;
          String slug;
          String placeholder;
          
			int eventType = xpp.getEventType();
		
			
          // Walks every parser event. Only start tags named by the item string produce a row, so
          // other tags in the file are skipped.
          while (eventType != XmlPullParser.END_DOCUMENT) 
          { 
             if(eventType == XmlPullParser.START_TAG) 
               {
            	
            	if (xpp.getName().equals(context.getString(R.string.item)))
            	{	  
            	  title = xpp.getAttributeValue(null, context.getString(R.string.title)); 
            	  parent = xpp.getAttributeValue(null, context.getString(R.string.parent)); 
                  slug = xpp.getAttributeValue(null, context.getString(R.string.slug)); 
                  placeholder = xpp.getAttributeValue(null, context.getString(R.string.placeholder)); 
            	  
            	  newCategory.put(context.getString(R.string.title), title); 
            	  newCategory.put(context.getString(R.string.parent), parent); 
            	  newCategory.put(context.getString(R.string.slug), slug); 
            	  newCategory.put(context.getString(R.string.placeholder), placeholder); 
            	  
            	  database.insert(context.getString(R.string.categories), null, newCategory); 
      			}
            	
            	
            } 
               	 eventType = xpp.next(); 
		}
		} catch (XmlPullParserException e) { 
			// A parse or read error stops the loop. Rows inserted before it stay in the table and
			// the method returns normally.
			Log.e(context.getString(R.string.database),e.getMessage(), e); 
		}  	catch (IOException e) {
			Log.e(context.getString(R.string.database),e.getMessage(), e);
		           
		}
    	finally
		  {
		  // The parser is released in every case, and the database is closed after it.
		  xpp.close();
		  }
        close(); // close the database
    } 

     // gets a Cursor containing all categories 
    public Cursor getAllCategories()
    { 
       // Requires an open database; returns _id and title for every category, sorted by title.
       return database.query(context.getString(R.string.categories),
    		   new String[]{context.getString(R.string._id), context.getString(R.string.title)}, null, null, null, null, 
          context.getString(R.string.title));
    } 
    
     // Gets the sub categories for a particular category
    public Cursor getSubCategories(String categorySlug)
    { 
       String selectQuery = "SELECT  * FROM  CATEGORYPOST where categorySlug = ? ORDER BY postTitle";
       // The slug is bound as a parameter. String.valueOf turns a null slug into the text null, so
       // the query then matches rows whose categorySlug is that literal word.
       return database.rawQuery(selectQuery, new String[]{String.valueOf(categorySlug)}); // perform the query
    }  

    //Gets all the cateogories for a particular post
    public Cursor getPostCategories(String postSlug)
    { 
       String selectQuery = "SELECT  * FROM  CATEGORYPOST where postSlug = ? ORDER BY postTitle";
       return database.rawQuery(selectQuery, new String[]{String.valueOf(postSlug)}); // perform the query
    }    
    
    //gets all gallery posts
    
    public Cursor getAllGallery()
    { 
       String selectQuery = "SELECT  * FROM  GALLERY";
       return database.rawQuery(selectQuery, null); // perform the query
    } 
    
    //Gets the categories whose parent is the given category
    public Cursor getCategories(String parent)
    { 
       // The parent column holds the parent's slug, so this lists the children of one node in the
       // CATEGORIES tree, ordered by title.
       String selectQuery = "SELECT  * FROM  CATEGORIES where parent = ? ORDER BY title";
       return database.rawQuery(selectQuery, new String[]{String.valueOf(parent)}); // perform the query
    }  

    // get a Cursor that contains a single post based on the post slug 
    public Cursor getOnePost(String postSlug)
    { 
    	String selectQuery = "SELECT  * FROM  POSTS where slug = ?";
    	return database.rawQuery(selectQuery, new String[]{String.valueOf(postSlug)}); // perform the query
    } 
    
    public Cursor getFeed()
    {
    	String selectQuery = "SELECT  * FROM  Feed";
        return database.rawQuery(selectQuery, null); // perform the query
    }
    
    // recreates the feed table empty
    public void upDateFeed(String newFeed)
    {
    	// Requires an open database. FEED is recreated with the same schema as in onCreate.
    	database.execSQL("drop table if exists FEED;");
        String createTableFeed = "CREATE TABLE FEED(_id integer primary key autoincrement,feed TEXT);";
        database.execSQL(createTableFeed);  
    }
    
 // used to delete the database and start again
    public void deleteData()
    {
    	// CATEGORIES is not dropped, so the XML-loaded category tree survives while the post
    	// tables and the feed are emptied. These schemas repeat those in onCreate and must be kept
    	// in step with them.
    	database.execSQL("drop table if exists POSTS;");
    	database.execSQL("drop table if exists CATEGORYPOST;");
    	database.execSQL("drop table if exists FEED;");
    	database.execSQL("drop table if exists GALLERY;");
    	String createTablePost = "CREATE TABLE POSTS(_id integer primary key autoincrement,slug TEXT, title TEXT, content TEXT, " +
                "thumbnail TEXT, geolatitude TEXT, geolongitude TEXT, phone TEXT, subtitle TEXT, " +
                "photoCredit TEXT, website TEXT);";
    	database.execSQL(createTablePost); 
    	
    	 String createTableCategoriesPosts = "CREATE TABLE  CATEGORYPOST (_id INTEGER PRIMARY KEY AUTOINCREMENT,postSlug TEXT, postTitle Text,categorySlug TEXT, " +
                 " categoryTitle TEXT, thumbnail TEXT, placeholder TEXT , postSubtitle TEXT);"; 
      database.execSQL(createTableCategoriesPosts);
      String createTableFeed = "CREATE TABLE FEED(_id integer primary key autoincrement,feed TEXT);";
      database.execSQL(createTableFeed);  
      String createTableGallery = "CREATE TABLE GALLERY(_id integer primary key autoincrement,slug TEXT, title TEXT, content TEXT, " +
              "thumbnail TEXT, geolatitude TEXT, geolongitude TEXT, phone TEXT, subtitle TEXT, " +
              "photoCredit TEXT, website TEXT);";
  	database.execSQL(createTableGallery); 
    }
       
   //get a cursor that coontains a title based on the slug
    
    public String getCategoryTitle(String slug)
    {
    	String selectQuery = "select  * from CATEGORIES where slug = ?";
    	 // Expects at least one row. With none, moveToFirst returns false and getString on the
    	 // unpositioned cursor throws; with several, the first row's title is returned.
    	 Cursor cur = database.rawQuery(selectQuery, new String[]{String.valueOf(slug)}); 
    	
         int titleCol = cur.getColumnIndex(context.getString(R.string.title));  
         cur.moveToFirst(); 
         String title = cur.getString(titleCol);
         cur.close();
         return title;
         
    }
   
    
    // private class DatabaseOpenHelper
    private class DatabaseOpenHelper extends SQLiteOpenHelper 
    { 
       // public constructor
       public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
       { 
          // SQLiteOpenHelper calls onCreate on the first open of a new database and onUpgrade when
          // the stored version is lower than the one passed here.
          super(context, name, factory, version); 
       } 

       @Override
       public void onCreate(SQLiteDatabase db) 
       {    	   

    	   	// Builds all five tables empty. insertCategories fills CATEGORIES later, and the other
    	   	// insert methods fill the rest.
    	   	String createTablePost = "CREATE TABLE POSTS(_id integer primary key autoincrement,slug TEXT, title TEXT, content TEXT, " +
                    "thumbnail TEXT, geolatitude TEXT, geolongitude TEXT, phone TEXT, subtitle TEXT, " +
                    "photoCredit TEXT, website TEXT);";
    	  
    	   db.execSQL(createTablePost);
    	   
    	   String createTableCategories = "CREATE TABLE CATEGORIES(_id INTEGER PRIMARY KEY AUTOINCREMENT,slug TEXT, title TEXT, parent TEXT , " +
                   "placeholder TEXT);";
    	   
    	   db.execSQL(createTableCategories);
    	  
    	   
               String createTableCategoriesPosts = "CREATE TABLE  CATEGORYPOST (_id INTEGER PRIMARY KEY AUTOINCREMENT,postSlug TEXT, postTitle Text,categorySlug TEXT, " +
                        " categoryTitle TEXT, thumbnail TEXT, placeholder TEXT , postSubtitle TEXT);"; 
               
          db.execSQL(createTableCategoriesPosts);
          
          String createTableFeed = "CREATE TABLE FEED(_id integer primary key autoincrement,feed TEXT);";
          db.execSQL(createTableFeed);
          
          String createTableGallery = "CREATE TABLE GALLERY(_id integer primary key autoincrement,slug TEXT, title TEXT, content TEXT, " +
                  "thumbnail TEXT, geolatitude TEXT, geolongitude TEXT, phone TEXT, subtitle TEXT, " +
                  "photoCredit TEXT, website TEXT);";
      	  db.execSQL(createTableGallery); 
       } 

       @Override
       public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
       {    	 
    	   
    	   // Every upgrade, whatever the old version, discards all data, CATEGORIES included, and
    	   // rebuilds the empty schema, so the categories need insertCategories again.
    	   db.execSQL("drop table if exists POSTS;");
    	   db.execSQL("drop table if exists CATEGORIES;");
    	   db.execSQL("drop table if exists CATEGORYPOST;");
    	   db.execSQL("drop table if exists FEED;");
    	   db.execSQL("drop table if exists GALLERY;");
    	    
    	   onCreate(db);
       } 
    } 
 }
