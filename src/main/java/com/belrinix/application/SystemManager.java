/*
 * Process-wide registry of activities plus a login flag, shared through getInstance. Callers add
 * activities, and getActivityByName finds them by a substring of their class name. finish, clear
 * and exit call finish on registered activities, and exit also ends the process. No method here
 * removes entries, so finished activities stay in the list.
 */
package com.belrinix.application;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class SystemManager {
    private List<Activity> activityList = new LinkedList<>();
    private static SystemManager instance;
    private boolean isLogin = false;

    public SystemManager() {
        Log.e("SystemManager", "new -----------------------");
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * Synchronized so concurrent first calls create only one shared instance.
     */
    public synchronized static SystemManager getInstance() {
        if (instance == null) {
            instance = new SystemManager();
        }
        return instance;
    }

    public void add(Activity activity) {
        activityList.add(activity);
    }

    public Activity getActivityByName(String name) {
        Activity object = null;
        try {
            for (Activity activity : activityList) {
                // Later matches overwrite earlier ones, so the last added activity whose class
                // name contains name wins. An exception, such as a null intent or component, stops
                // the search and returns what was found so far.
                if (activity.getIntent().getComponent().getClassName().indexOf(name) >= 0) {
                    object = activity;
                }
            }
        } catch (Exception e) {
        }
        return object;
    }

    public void finish(String activityName) {
        Activity activity = getActivityByName(activityName);
        if (activity != null) {
            activity.finish();
        }
    }

    public void exit() {
        try {
            for (Activity activity : activityList) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
        } finally {
            // Inside finally, the process exits even if finishing an activity threw.
            System.exit(0);
            System.gc();
        }
    }

    public void clear() {
        // Unlike exit, this leaves the process running and the list unchanged.
        for (Activity activity : activityList) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    public void setActivityList(List<Activity> activityList) {
        this.activityList = activityList;
    }
}
