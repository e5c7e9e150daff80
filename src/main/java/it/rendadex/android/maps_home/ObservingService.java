/*
 * Maps notification names to lists of Runnables; callers register or remove a Runnable for a name,
 * and posting that name runs each registered Runnable in registration order on the posting thread.
 * All three operations lock the single shared instance, so the Runnables run while the lock is
 * held.
 */
package it.rendadex.android.maps_home;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton notification center: runs the Runnables registered for a notification name when that notification is posted.
 */
public class ObservingService
{
    private static ObservingService _instance;
    public static synchronized ObservingService defaultCenter()
    {
        if(_instance == null)
            _instance = new ObservingService();
        return _instance;
    }
    private HashMap<String, ArrayList<Runnable>> registredObjects;

    private ObservingService()
    {
        this.registredObjects = new HashMap<>();
    }

    public synchronized void addFunctionForNotification(String notificationId, Runnable function)
    {
        // The list for a name is created lazily; adding the same Runnable twice makes it run twice
        // per post.
        ArrayList<Runnable> observers = this.registredObjects.get(notificationId);
        if(observers == null)
        {
            observers = new ArrayList<>();
            this.registredObjects.put(notificationId, observers);
        }
        observers.add(function);
    }
    public synchronized void removeFunctionForNotification(String notificationId, Runnable function)
    {
        ArrayList<Runnable> observers = this.registredObjects.get(notificationId);
        if(observers == null)
            return;
        // Removes one occurrence by equals; an emptied list stays in the map.
        observers.remove(function);
    }

    public synchronized void postNotification(String notificationId)
    {
        ArrayList<Runnable> observers = this.registredObjects.get(notificationId);
        if(observers == null)
            return;
        // The list is iterated directly, so a Runnable must not add or remove functions for the
        // same name while the post is running.
        for(Runnable action : observers)
        {
            action.run();
        }
    }
    
    public static String MAP_OK = "MAP_OK";
    public static String POSITION_OK = "POSITION_OK";
}
