/*
 * Keeps process-wide, lazily loaded in-memory copies of download and install state: per-status
 * lists of software ids read from FileDao, saved DownloadTask2 records keyed by id, installed
 * items keyed by package name, and items scanned from MarketApi.SYSTEM_DIR. Every collection lives
 * in a static field that the single constructor run creates, and that run also stores the Context,
 * so getInstance must be called before any static method. Each collection has a loaded flag: the
 * first query fills it from its source, later queries use memory, and a clear method empties it
 * and drops the flag so the next query reloads. assignStatus and assignStatusBasic read these
 * lists to write a status code into a SoftItem's score.
 */
package com.evletix.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evletix.application.MyApp;
import com.evletix.download.FileDao;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SoftCache {

	//数据库中状态为2的软件id
	public static Vector<String> status2Ids = null;
	/**
	 * Each statusNLoaded flag records that its id list has been filled from the database, and
	 * while it is false the next query reads FileDao again.
	 */
	private static boolean status2Loaded = false;
	
	//数据库中状态为3的软件id
	private static Vector<String> status3Ids = null;
	private static boolean status3Loaded = false;
	
	//数据库中状态为5或10的软件id
	private static Vector<String> status5Ids = null;
    /**
     * Changed only through addExtraId and removeExtraId, never loaded from the database, and not
     * emptied by clearStatus5Ids.
     */
    private static Vector<String> extraIds = null;
	/**
	 * Covers both database statuses 5 and 10, which share the status5Ids list.
	 */
	private static boolean status5Loaded = false;
	
	//数据库中状态为7的软件id
	private static Vector<String> status7Ids = null;
	private static boolean status7Loaded = false;
	
	//数据库中状态为4的软件id
	private static Vector<String> status4Ids = null;
	private static boolean status4Loaded = false;
	
	//数据库中状态为1的软件id
	private static Vector<String> status1Ids = null;
	private static boolean status1Loaded = false;
	
	//数据库中状态为6的软件id
	private static Vector<String> status6Ids = null;
	private static boolean status6Loaded = false;
	
	/**
	 * Installed items keyed by package name, where putSoftItem keeps the first item stored for a
	 * package.
	 */
	public static Map<String, SoftItem> softItems = null;
	/**
	 * Set once requestInstallList has run, and reset by clearSoftItems.
	 */
	private static boolean installListRequested = false;
	
	/**
	 * Items found by scanning MarketApi.SYSTEM_DIR, keyed by package name; this is null whenever
	 * the scan returned null.
	 */
	public static Map<String, SoftItem> remoteSoftItems = null;
	private static boolean remoteLoaded = false;
	
	/**
	 * Saved DownloadTask2 records keyed by getId, filled from FileDao.getAll on first access.
	 */
	public static Map<String, DownloadTask2> cachedTasks = null;
	private static boolean cacheLoaded = false;
	
	public static List<SoftItem> softItemList = null;
	
	/**
	 * Used by every lazy loader for FileDao and preference access, and set only by the first
	 * getInstance call.
	 */
	private static Context context =null;
	
	/**
	 * Runs once, from getInstance, creating every collection and resetting every flag; the static
	 * methods dereference these fields, so they depend on this having run.
	 */
	private SoftCache(Context context){
		this.context=context;
		status2Ids = new Vector<String>();
		status2Loaded = false;
		
		status3Ids = new Vector<String>();
		status3Loaded = false;
		
		status5Ids = new Vector<String>();
		status5Loaded = false;
		
        extraIds = new Vector<String>();
        
		status7Ids = new Vector<String>();
		status7Loaded = false;
		
		status4Ids = new Vector<String>();
		status4Loaded = false;
		
		status1Ids = new Vector<String>();
		status1Loaded = false;
		
		status6Loaded = false;
		status6Ids = new Vector<String>();
		installListRequested=false;
		
		softItems = new HashMap<String, SoftItem>();
		remoteLoaded = false;
		remoteSoftItems = new HashMap<String, SoftItem>();
		
		cacheLoaded = false;
		cachedTasks = new HashMap<String, DownloadTask2>();
	}
	
	private static SoftCache instance = null;

	/**
	 * Only the first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized SoftCache getInstance(Context context) {
		if (instance == null)
			instance = new SoftCache(context);
		return instance;
	}
    /**
     * Locks on the class so concurrent callers cannot both load. The flag is set only when
     * FileDao.getInstance returns non-null, so a null DAO leaves the next call to retry. Tasks
     * sharing an id overwrite each other, so the last one from getAll wins.
     */
    public static synchronized void loadCache() {
        if (!cacheLoaded) {
            FileDao dao = FileDao.getInstance(context);
            if (dao != null) {
                cacheLoaded = true;
                List<DownloadTask2> list = dao.getAll();
                if (list != null && !list.isEmpty())
                    for (DownloadTask2 item : list) {
                        cachedTasks.put(item.getId(), item);
                    }
            }
        }
    }

    /**
     * Only the in-memory entry is dropped; the database record is not touched.
     */
    public void removeCached(String id) {
        if (cachedTasks.containsKey(id))
            cachedTasks.remove(id);
    }

    /**
     * Loads first so the saved tasks are present, then the given task replaces any task with the
     * same id.
     */
    public static void putCached(DownloadTask2 task) {
        loadCache();
        String id = task.getId();
        cachedTasks.put(id, task);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in the cache.
     */
    public Map<String, DownloadTask2> getCachedTasks() {
        loadCache();
        return cachedTasks;
    }

    public DownloadTask2 getCachedTask(String id) {
        loadCache();
        return cachedTasks.get(id);
    }

    /**
     * Dropping the flag makes the next getCachedTask, getCachedTasks, putCached or hasTask reload
     * from FileDao.
     */
    public void clearCached() {
        cachedTasks.clear();
        cacheLoaded = false;
    }
    /**
     * The flag is set before the rows are added because addStatus6Id calls back into this method;
     * if it were set afterwards, each add would start the load again and recurse without end.
     * Every loadStatusNIds method follows the same pattern.
     */
    public static void loadStatus6Ids() {
        if (!status6Loaded) {
            status6Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("6");
            if (ids != null)
                for (String softId : ids)
                    addStatus6Id(softId);
        }
    }

    /**
     * Skips an id already in the list, so the list holds each id at most once.
     */
    public static void addStatus6Id(String softId) {
        loadStatus6Ids();
        if (!status6Ids.contains(softId))
            status6Ids.addElement(softId);
    }

    /**
     * Loads first so that a later lazy load cannot put the removed id back from the database.
     */
    public void removeStatus6Id(String softId) {
        loadStatus6Ids();
        if (status6Ids.indexOf(softId) != -1) {
            status6Ids.remove(softId);
        }
    }

    public boolean isStatus6Id(String softId) {
        loadStatus6Ids();
        return status6Ids.contains(softId);
    }
    
    /**
     * The next status 6 query reloads from the database, so ids that were only added in memory are
     * lost.
     */
    public void clearStatus6Ids() {
        status6Ids.clear();
        status6Loaded = false;
    }
    

    /**
     * The body runs once until clearSoftItems resets the flag: it commits the needget_installlist
     * preference as true, then calls AppUtils.loadInstalledSoftItems. Because commit writes
     * synchronously, the preference is stored before loading starts.
     */
    public synchronized static void requestInstallList(){
        if (!installListRequested) {
            
            SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
            ps.edit().putBoolean("needget_installlist", true).commit();
            AppUtils.loadInstalledSoftItems();
            installListRequested = true;
        }
    }
    
    /**
     * Copies the map's values into a new list on each call; the SoftItem objects themselves are
     * shared with the map.
     */
    public List<SoftItem> getSoftItemList() {
        requestInstallList();
        List<SoftItem> list=new ArrayList<SoftItem>();
        for(SoftItem item:softItems.values()){
        	list.add(item);
        }
        return list;
    }
    
    public Map<String, SoftItem> getSoftItems() {
        requestInstallList();
        return softItems;
    }

    /**
     * If the package already has an entry, that entry is kept and the new item is dropped rather
     * than replacing it.
     */
    public static void putSoftItem(String packageName, SoftItem item) {
        requestInstallList();
        if (!softItems.containsKey(packageName)) {
            softItems.put(packageName, item);
        }
    }
    
    /**
     * Returns false both for a missing package and for one mapped to null.
     */
    public synchronized static boolean containsSoftItem(String packageName) {
        requestInstallList();
        return softItems.get(packageName)!=null;
    }

    /**
     * Resetting the flag lets the next access run requestInstallList again.
     */
    public void clearSoftItems() {
        softItems.clear();
        installListRequested = false;
    }

    public SoftItem removeSoftItem(String packgeName) {
        if (softItems == null)
            return null;
        if (softItems.containsKey(packgeName)) {
            return  softItems.remove(packgeName);
        }
        return null;
    }
	
    /**
     * Scans only once; a null result is still marked loaded, so it is not rescanned and callers
     * see null.
     */
    public synchronized static void loadRemoteSoftItems() {
    	if(!remoteLoaded){
    		remoteSoftItems=AppUtils.scanSoftFiles(MarketApi.SYSTEM_DIR);
    		remoteLoaded = true;
    	}
    }
    
    /**
     * Returns null rather than an empty list when the scan produced no map.
     */
    public List<SoftItem> getRemoteSoftItemList() {
        loadRemoteSoftItems();
        List<SoftItem> list=null;
        if(remoteSoftItems!=null){
        	list=new ArrayList<SoftItem>();
            for(SoftItem item:remoteSoftItems.values()){
            	list.add(item);
            }
        }
		return list;
    }

    /**
     * Creates the map when the scan returned null, so a put still succeeds after an empty scan; an
     * existing entry for the package is kept.
     */
    public static void putRemoteSoftItem(String packageName, SoftItem item) {
        loadRemoteSoftItems();
        if (remoteSoftItems == null)
            remoteSoftItems = new HashMap<String, SoftItem>();
        if (!remoteSoftItems.containsKey(packageName)) {
        	remoteSoftItems.put(packageName, item);
        }
    }

    /**
     * Returns the removed item, or null when the map is absent or has no entry for the package.
     */
    public SoftItem removeRemoteSoftItem(String packgeName) {
        if (remoteSoftItems == null)
            return null;
        if (remoteSoftItems.containsKey(packgeName)) {
            return remoteSoftItems.remove(packgeName);
        }
        return null;
    }

    
    /**
     * Ids with status 5 and status 10 are merged into one list, and an id found under both is
     * stored once because addStatus5Id skips duplicates.
     */
    public static void loadStatus5Ids() {
        if (!status5Loaded) {
            status5Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("5");
            String[] ids10 = dao.getSoftIdsByStatus("10");
            if (ids != null)
                for (String softId : ids)
                    addStatus5Id(softId);
            if (ids10 != null)
                for (String softId : ids10)
                    addStatus5Id(softId);
        }
    }

    public static void addStatus5Id(String softId) {
        loadStatus5Ids();
        if (!status5Ids.contains(softId))
            status5Ids.addElement(softId);
    }

    public void removeStatus5Id(String softId) {
        loadStatus5Ids();
        if (status5Ids.indexOf(softId) != -1) {
            status5Ids.remove(softId);
        }
    }

    public boolean isStatus5Id(String softId) {
        loadStatus5Ids();
        return status5Ids.contains(softId);
    }
    
    /**
     * Needs no load step, unlike the status lists; the list starts empty when getInstance creates
     * it.
     */
    public void addExtraId(String softId) {
        if(!extraIds.contains(softId)) {
            extraIds.addElement(softId);
        }
    }
    
    public void removeExtraId(String softId) {
        if (extraIds.indexOf(softId) != -1) {
            extraIds.remove(softId);
        }
    }
    
    public boolean isExtraId(String softId) {
        return extraIds.contains(softId);
    }
    
    /**
     * Clears only status5Ids; extraIds keeps its contents.
     */
    public void clearStatus5Ids() {
        status5Ids.clear();
        status5Loaded = false;
    }

    
    public static void loadStatus4Ids() {
        if (!status4Loaded) {
            status4Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("4");
            if (ids != null)
                for (String softId : ids)
                    addStatus4Id(softId);
        }
    }

    public static void addStatus4Id(String softId) {
        loadStatus4Ids();
        if (!status4Ids.contains(softId))
            status4Ids.addElement(softId);
    }

    

    public void removeStatus4Id(String softId) {
        loadStatus4Ids();
        if (status4Ids.indexOf(softId) != -1) {
            status4Ids.remove(softId);
        }
    }

    

    public boolean isStatus4Id(String softId) {
        loadStatus4Ids();
        return status4Ids.contains(softId);
    }

    

    
    public void clearStatus4Ids() {
        status4Ids.clear();
        status4Loaded = false;
    }

    
    public static void loadStatus7Ids() {
        if (!status7Loaded) {
            status7Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("7");
            if (ids != null)
                for (String softId : ids)
                    addStatus7Id(softId);
        }
    }

    public static void addStatus7Id(String softId) {
        loadStatus7Ids();
        if (!status7Ids.contains(softId))
            status7Ids.addElement(softId);
    }

    

    public void removeStatus7Id(String softId) {
        loadStatus7Ids();
        if (status7Ids.indexOf(softId) != -1) {
            status7Ids.remove(softId);
        }
    }

    

    public static boolean isStatus7Id(String softId) {
        loadStatus7Ids();
        return status7Ids.contains(softId);
    }

    
    public void clearStatus7Ids() {
        status7Ids.clear();
        status7Loaded = false;
    }

    
    public static void loadStatus1Ids() {
        if (!status1Loaded) {
            status1Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("1");
            if (ids != null)
                for (String softId : ids)
                    addStatus1Id(softId);
        }
    }

    public static void addStatus1Id(String softId) {
        loadStatus1Ids();
        if (!status1Ids.contains(softId))
            status1Ids.addElement(softId);
    }

    

    public void removeStatus1Id(String softId) {
        loadStatus1Ids();
        if (status1Ids.indexOf(softId) != -1) {
            status1Ids.remove(softId);
        }
    }

    

    public static boolean isStatus1Id(String softId) {
        loadStatus1Ids();
        return status1Ids.contains(softId);
    }

    
    public void clearStatus1Ids() {
        status1Ids.clear();
        status1Loaded = false;
    }

    
    

    
    /**
     * The debug log is written on each first load, whatever the query returned.
     */
    public static void loadStatus3Ids() {
        if (!status3Loaded) {
            status3Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("3");
            Logger.logDebug("ZmStoreCache:initDownLoadIngList.........close()");
            if (ids != null)
                for (String softId : ids)
                    addStatus3Id(softId);
        }
    }

    public static void addStatus3Id(String softId) {
        loadStatus3Ids();
        if (!status3Ids.contains(softId))
            status3Ids.addElement(softId);
    }

    public void removeStatus3Id(String softId) {
        loadStatus3Ids();
        if (status3Ids.indexOf(softId) != -1) {
            status3Ids.remove(softId);
        }
    }

    public static boolean isStatus3Id(String softId) {
        loadStatus3Ids();
        return status3Ids.contains(softId);
    }

    
    public void clearStatus3Ids() {
        status3Ids.clear();
        status3Loaded = false;
    }

    
    
    
    public static void loadStatus2Ids() {
        if (!status2Loaded) {
            status2Loaded = true;
            FileDao dao = FileDao.getInstance(context);
            String[] ids = dao.getSoftIdsByStatus("2");
            if (ids != null)
                for (String softId : ids)
                    addStatus2Id(softId);
        }
    }

    

    public static void addStatus2Id(String softId) {
        loadStatus2Ids();
        if (!status2Ids.contains(softId))
            status2Ids.addElement(softId);
    }

    public void removeStatus2Id(String softId) {
        loadStatus2Ids();
        if (status2Ids.indexOf(softId) != -1) {
            status2Ids.remove(softId);
        }
    }

    public static boolean isStatus2Id(String softId) {
        loadStatus2Ids();
        return status2Ids.contains(softId);
    }

    
    public void clearStatus2Ids() {
        status2Ids.clear();
        status2Loaded = false;
    }

    
    /**
     * The checks run in this fixed order and the first match sets the score, so an id that is in
     * both the status 5 and status 4 lists gets "5". The id is read from getVersion and the
     * package name from getChannel. The codes are not all carried over: status 7 gives score "1"
     * and status 1 gives "7".
     */
    public void assignStatus(SoftItem item) {
        String softId = item.getVersion();
        
        String packgeName=item.getChannel();
        // Each is* call may start its own database load the first time it is used.
        if (isStatus5Id(softId))
            item.setScore("5");
        else if (isStatus4Id(softId))
            item.setScore("4");
        else if (containsSoftItem(packgeName)) {
        	// A package found in softItems is looked up in MyApp's installedItems; a match copies
        	// that item's source and sets "9", and no match sets "6".
        	SoftItem temp=AppUtils.findSoftItemByPackage(packgeName, MyApp.getInstance().installedItems);
            if (temp!=null){
                item.setSource(temp.getSource());
                item.setScore("9");
            }else{
                item.setScore("6");
            }
        } else if (isStatus7Id(softId))
            item.setScore("1");
        else if (isStatus1Id(softId))
            item.setScore("7");
        else if (isStatus2Id(softId))
            item.setScore("2");
        else if (isStatus3Id(softId))
            item.setScore("3");
        else
            item.setScore("0");
    }

    
    /**
     * Runs the same order as assignStatus without the installed-package step, so an item whose
     * package is installed but whose id is in no list gets "0" here instead of "6" or "9".
     */
    public void assignStatusBasic(SoftItem item) {
        String softId = item.getVersion();
        if (isStatus5Id(softId))
            item.setScore("5");
        else if (isStatus4Id(softId))
            item.setScore("4");
        else if (isStatus7Id(softId))
            item.setScore("1");
        else if (isStatus1Id(softId))
            item.setScore("7");
        else if (isStatus2Id(softId))
            item.setScore("2");
        else if (isStatus3Id(softId))
            item.setScore("3");
        else
            item.setScore("0");
    }

	/**
	 * After loading the saved tasks, softId is matched against the task ids taken from
	 * DownloadTask2.getId.
	 */
	public boolean hasTask(String softId) {
		loadCache();
        return cachedTasks.containsKey(softId);
	}
    
	
	
}
