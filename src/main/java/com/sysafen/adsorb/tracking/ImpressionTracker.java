/*
 * Records an ad-tracking event on a remote server and then logs follow-up events tied to it. The
 * constructor immediately issues an HTTPS GET for the event itself. When the JSON reply arrives on
 * the main thread, the tracker keeps its eventId, sets status to STORED, notifies the listener and
 * sends any events queued in the meantime. Follow-up events logged before that point wait in two
 * parallel queues. Afterwards they go out at once, each carrying this tracker's eventId as its
 * parent.
 */
package com.sysafen.adsorb.tracking;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ImpressionTracker
{
	protected static final String TRACKING_SERVER_SCHEME = "https";
	protected static final String TRACKING_SERVER_HOST = "collect.tracking.example";
	protected static final String TRACKING_EVENT_LOG_PATH = "log-event";
	
	private static final String TAG = "FGLSDK::ImpressionTracker";
	
	/**
	 * Lifecycle of the tracker's own storage request: PENDING until store runs, SENDING while the
	 * request is out, then STORED or FAILED as set by impressionStorageCallback.
	 */
	public enum ImpressionStorageStatus 
	{
		PENDING,
		SENDING,
		STORED,
		FAILED
    }
	
	protected String packageName;
	protected String eventName;
	protected String slotName;
	protected String network;
	protected String param;
	protected String meta;
	protected String advertisingId;
	/**
	 * Server-assigned id of this event; 0 means it has not arrived yet, and child events check for
	 * 0 before naming it as their parent.
	 */
	protected long eventId;
	
	protected ImpressionStorageStatus status;
	/**
	 * Optional tracker whose eventId is sent as this event's parent; it is read only once, when
	 * store builds the request.
	 */
	protected ImpressionTracker parent;
	
	public ImpressionTracker(String packageName, String eventName, String slotName, String network, String advertisingId, String param, String meta, ImpressionTracker parent, ImpressionEventListener listener)
	{
		this.packageName = packageName;
		this.eventName = eventName;
		this.slotName = slotName;
		this.network = network;
		this.advertisingId = advertisingId;
		this.param = param;
		this.meta = meta;
		this.eventId = 0;
		
		this.status = ImpressionStorageStatus.PENDING;
		this.parent = parent;
		
		this.listener = listener;
		
		// store only starts a background request, so the constructor returns before any reply, and
		// the callback that uses listener and events runs later.
		this.store();
	}
	
	public String getNetwork() {
		return this.network;
	}
	
	// Event tracking
	protected ImpressionEventListener listener;	
	
	/**
	 * Created by the field initializer, which runs before the constructor body, so it already
	 * exists when the constructor calls store.
	 */
	protected QueuedEventTracker events = new QueuedEventTracker();
	
	public void logEvent(String impressionType) 
	{
		this.events.logEvent(impressionType);
	}
	
	public void logEvent(String impressionType, String param) 
	{
		this.events.logEvent(impressionType, param);
	}
	
	/**
	 * Holds child events until this tracker's own event id is known, because each child request
	 * names that id as its parent.
	 */
	class QueuedEventTracker
	{
		/**
		 * Both queues are filled and drained together, so the nth param belongs to the nth event;
		 * both stay null until the first event is queued.
		 */
		public Queue<String> queuedEvents;
		public Queue<String> queuedParams;
		
		public void logEvent(String impressionType) 
		{
			this.logEvent(impressionType, "");
		}
		
		public void logEvent(String impressionType, String param) {
			// Any status other than STORED causes queuing, FAILED included; flushQueue is called
			// only on the success path, so events queued before a failure are not sent.
			if (ImpressionTracker.this.status != ImpressionStorageStatus.STORED)
			{
				if (this.queuedEvents == null) {
					this.queuedEvents = new LinkedBlockingQueue<String>(); 
				}
				if (this.queuedParams == null) {
					this.queuedParams = new LinkedBlockingQueue<String>(); 
				}
					
				this.queuedEvents.add(impressionType);
				this.queuedParams.add(param);
				Log.d(TAG, "Queued event: " + impressionType + " [" + param + "]");
			}
			else {
				this.send(impressionType, param);
			}
		}
		
		private void send(String impressionType, String param)
		{
			Log.d(TAG, "Sending event: " + impressionType + " [" + param + "]");
			
			// Add URL parameters
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ImpressionTracker.TRACKING_SERVER_SCHEME).authority(ImpressionTracker.TRACKING_SERVER_HOST).appendPath(ImpressionTracker.TRACKING_EVENT_LOG_PATH);
	        
	        // Add package name
	        builder.appendQueryParameter("packageName", ImpressionTracker.this.packageName);
	        
	        // Add an event type
	        builder.appendQueryParameter("eventType", impressionType);
	        
	        // Add string 1
	        if (!param.equals("")) {
	        	// An empty param, as passed by the one-argument logEvent, leaves string1 out of
	        	// the URL.
	        	builder.appendQueryParameter("string1", param);
	        }
	        
	        // Add advertising id
	        builder.appendQueryParameter("userId", ImpressionTracker.this.advertisingId);
	        
	        // Add parent Id
        	builder.appendQueryParameter("parent", String.valueOf(ImpressionTracker.this.eventId));
	        
	        // Send the request
	        new EventStorageTask().execute(builder.build().toString());
		}
		
		/**
		 * Called only after status is set to STORED, so once the queues are reset to null, later
		 * logEvent calls send directly instead of queuing again.
		 */
		public void flushQueue()
		{
			if (this.queuedEvents != null) {
				Log.d(TAG, "Flushing queued events");
				while (this.queuedEvents.size() > 0)
				{
					// Polling both queues in the same step keeps each event paired with the param
					// it was logged with, in logging order.
					this.send(this.queuedEvents.poll(), this.queuedParams.poll());
				}
			}
			this.queuedEvents = null;
			this.queuedParams = null;
		}
	}
	
	// Event storage
	protected void store() {
		// The PENDING check means store sends at most one request per tracker, because status
		// never returns to PENDING.
		if (this.status == ImpressionStorageStatus.PENDING) 
		{
			this.status = ImpressionStorageStatus.SENDING;
			
			// Add URL parameters
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ImpressionTracker.TRACKING_SERVER_SCHEME).authority(ImpressionTracker.TRACKING_SERVER_HOST).appendPath(ImpressionTracker.TRACKING_EVENT_LOG_PATH);
	        
	        // Add package name
	        builder.appendQueryParameter("packageName", this.packageName);
	        
	        // Add an event type
	        builder.appendQueryParameter("eventType", this.eventName);
	        
	        // Add string 1
	        if (this.network != null) {
	        	builder.appendQueryParameter("string1", this.network);
	        }
	        
	        // Add string 2
	        if (this.slotName != null) {
	        	builder.appendQueryParameter("string2", this.slotName);
	        }
	        
	        // Add string 3
	        if (this.param != null) {
	        	builder.appendQueryParameter("string3", this.param);
	        }
	        
	        // Add meta
	        if (this.meta != null) {
	        	builder.appendQueryParameter("meta", this.meta);
	        }		        
	        
	        // Add advertising id
	        builder.appendQueryParameter("userId", this.advertisingId);
	        
	        // Add parent event if possible
	        if (this.parent != null && this.parent.eventId != 0) {
	        	// Example: if the parent holds eventId 42, the request gains parent=42; if the
	        	// parent's id is still 0, the parameter is omitted, and store never runs again to
	        	// add it.
	        	builder.appendQueryParameter("parent", String.valueOf(this.parent.eventId));
	        }
	        
	        // Send the request
	        new ImpressionStorageTask().execute(builder.build().toString());
		}
	}
	
	/**
	 * Runs on the main thread via onPostExecute. A null result from a failed request, a body that
	 * is not JSON, or a missing eventId all throw; status is then set to FAILED and the listener
	 * is not called.
	 */
	private void impressionStorageCallback(String result) 
	{
		try 
		{
			JSONObject json = new JSONObject(result);
			this.eventId = json.getLong("eventId");
			this.status = ImpressionStorageStatus.STORED;
			Log.d(TAG, "Event ID is: " + this.eventId);
			if (this.listener != null) {
				this.listener.onImpressionIdReceived();
			}
			
			// Go through the event queue
			this.events.flushQueue();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Bad response from server:", e);
			this.status = ImpressionStorageStatus.FAILED;
		}
	}
	
	/**
	 * Child-event requests: the response is returned but never read, and the client is shut down
	 * once it has arrived.
	 */
	class EventStorageTask extends AsyncTask<String, Void, HttpResponse> 
	{
		@Override
	    protected HttpResponse doInBackground( String... urls ) 
		{
	        HttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet(urls[0]);

	        Log.d(TAG, "GET: " + urls[0]);
	        
	        HttpResponse response = null;
	        try 
	        {
	            // A failure is only logged and the task returns null; the request is not retried.
	            response = client.execute(get);
	        } 
	        catch (Exception e) 
	        {
	        	Log.e(TAG, "Failed to send event", e);
	        }
	        client.getConnectionManager().shutdown();
	        
	        return response;
	    }
	}
		
	/**
	 * Storage request for the tracker's own event. It returns the response body as UTF-8 text, or
	 * null if sending or reading fails, and passes that result to impressionStorageCallback.
	 */
	class ImpressionStorageTask extends AsyncTask<String, Void, String> 
	{
		@Override
	    protected String doInBackground( String... urls ) 
		{
	        HttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet(urls[0]);

	        Log.d(TAG, "GET: " + urls[0]);
	        
	        String result = null;
	        try 
	        {
	            HttpResponse response = client.execute(get);
	            result = EntityUtils.toString(response.getEntity(), "UTF-8");
	        } 
	        catch (Exception e) 
	        {
	        	Log.e(TAG, "Failed to send impression", e);
	        }
	        // Runs whether or not the request succeeded, because the exception above is caught and
	        // logged.
	        client.getConnectionManager().shutdown();
	        
	        return result;
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			impressionStorageCallback(result);
		}
	}
	
	// Ad impression id listener
	public interface ImpressionEventListener {
		/**
		 * Invoked on the main thread once this tracker's event id has been stored.
		 */
		public void onImpressionIdReceived();
	}	
}
