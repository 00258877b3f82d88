/*
 * Activity base class that passes its create, start, stop and destroy callbacks on to registered
 * listeners, so other objects can react to the activity's lifecycle without subclassing it.
 * Listeners are called in the order they were added. Each override runs the framework's handling
 * through super first, then calls every listener with this activity. EmptyLifecycleListener gives
 * empty bodies for all four methods, so a caller can override only the ones it needs.
 */
package com.peltelix.fingerlock.Activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class LifecycleActivity extends Activity
{
    public static interface LifecycleListener
    {
        public void onActivityCreate(LifecycleActivity activity);
        
        public void onActivityDestroy(LifecycleActivity activity);
        
        public void onActivityStart(LifecycleActivity activity);
        
        public void onActivityStop(LifecycleActivity activity);
    }
    
    public static class EmptyLifecycleListener implements
            LifecycleActivity.LifecycleListener
    {
        @Override
        public void onActivityCreate(LifecycleActivity activity)
        {
        }
        
        @Override
        public void onActivityDestroy(LifecycleActivity activity)
        {
        }
        
        @Override
        public void onActivityStart(LifecycleActivity activity)
        {
        }
        
        @Override
        public void onActivityStop(LifecycleActivity activity)
        {
        }
    }
    
    /**
     * Holds listeners in insertion order with no duplicates. addListener skips an object the list
     * already contains by equals, so a listener added twice is still called once per event.
     */
    private final ArrayList<LifecycleListener> listeners;
    
    public LifecycleActivity()
    {
        super();
        listeners = new ArrayList<LifecycleListener>();
    }
    
    public void addListener(LifecycleListener lifecycleListener)
    {
        if (!listeners.contains(lifecycleListener))
        {
            listeners.add(lifecycleListener);
        }
    }
    
    public void removeListener(LifecycleListener lifecycleListener)
    {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(lifecycleListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Listeners run only after super.onCreate returns, so they see an activity whose framework
        // setup is complete.
        super.onCreate(savedInstanceState);
        
        for (LifecycleListener listener : listeners)
        {
            listener.onActivityCreate(this);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        for (LifecycleListener listener : listeners)
        {
            listener.onActivityDestroy(this);
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        for (LifecycleListener listener : listeners)
        {
            listener.onActivityStart(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        for (LifecycleListener listener : listeners)
        {
            listener.onActivityStop(this);
        }
    }
}
