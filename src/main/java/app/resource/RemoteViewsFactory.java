/*
 * A shared singleton that wraps the RemoteViews constructor taking a package name, a layout ID and
 * a view ID.
 */
package app.resource;

import android.widget.RemoteViews;

public final class RemoteViewsFactory
{
    public static final RemoteViewsFactory INSTANCE;
    
    static {
        INSTANCE = new RemoteViewsFactory();
    }
    
    public final RemoteViews createRemoteViews(String packageName, int layoutId, int viewId) {
        return new RemoteViews(packageName, layoutId, viewId);
    }
}
