/*
 * On each widget update, starts FenrenorWidgetService with a plain intent.
 */
package jp.fenrenor.reader;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class FenrenorWidget extends AppWidgetProvider {
    /**
     * The widget ids and the manager are not passed to the service.
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
    	
    	// ウィジェット用サービス起動
    	Intent intent = new Intent(context, FenrenorWidgetService.class);         
        // Each widget update starts FenrenorWidgetService.
        context.startService(intent);
    }
}
