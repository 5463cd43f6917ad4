/*
 * Keeps one static list of activities that any screen can walk to reach an open activity; a given
 * activity is listed at most once.
 */
package cn.com.heaton.coolshoe.base.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities the app has open.
 */
public class ActivityCollector {
    public static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!activities.contains(activity)) activities.add(activity);
    }
}
