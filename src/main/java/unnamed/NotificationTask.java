/*
 * Fetches a notification payload from NotificationIntentService off the main thread and posts it
 * as a system notification. The background step first restores lastUniqueId from preferences,
 * keeping its current value as the default, then asks the service for the data. onPostExecute
 * shows the notification only when at least three entries came back.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import edu.entertaiment.masokaraokeoffline.Play;
import edu.entertaiment.masokaraokeoffline.R;
import edu.entertaiment.masokaraokeoffline.broadcast_receivers.NotificationEventReceiver;
import edu.entertaiment.masokaraokeoffline.notifications.NotificationIntentService;

public class NotificationTask extends AsyncTask<NotificationIntentService, Void, String[]>{
	/**
	 * Set in the background step and used in onPostExecute as the Context for the builder, intent
	 * and manager.
	 */
	NotificationIntentService service = null;
	@Override
	protected String[] doInBackground(NotificationIntentService... params) {
		return fetchNotification(params);
	}
	
	@Override
    protected void onPostExecute(String[] result) {
		showNotification(result);
	}
	
	protected String[] fetchNotification(NotificationIntentService... params){
		service = params[0];
		if (service != null) {
			try {
				NotificationIntentService.lastUniqueId =  AppUtils.getPreference("LastUniqueID",  service , NotificationIntentService.lastUniqueId);	
				return service.loadNotificationData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	protected void showNotification(String[] result){
		System.out.println("Service is running!");
		// result[0] is the text and result[1] the new unique id, which is saved; result[2] goes to
		// Play as the Options extra. A fourth entry becomes the expanded text only when exactly
		// four are present.
		if (result != null && result.length >= 3) {
			NotificationIntentService.lastUniqueId = result[1];
			AppUtils.savePreference("LastUniqueID",  NotificationIntentService.lastUniqueId, NotificationIntentService.appContext);
			
			Notification.Builder builder = new Notification.Builder(service)
			.setContentTitle("B\ufffdo h\ufffdm nay")
		    .setAutoCancel(true)
		    .setContentText(result[0])
		    .setSmallIcon(R.drawable.icon);
			if (result.length == 4) {
				Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
				bigTextStyle.bigText(result[3]);
				builder.setStyle(bigTextStyle);
			}
		    
		    Intent intent = new Intent(service, Play.class);
		    intent.putExtra("Options", result[2]);
		    // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and
		    // refreshes its Options extra, and notify id 1 likewise replaces any earlier
		    // notification.
		    PendingIntent pintent = PendingIntent.getActivity(service,1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    builder.setContentIntent(pintent);
		    //Add Cancel Action
		    builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(service));
		    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    manager.notify(1, builder.build());
		}
	}
}
