/*
 * Sends queued packets to the servers and deletes whatever each server accepted. onCreate goes
 * foreground (API 26+) and registers the "send_by_alarm_intent" receiver. Each start command and
 * each broadcast queues one sendRun on a single worker thread. sendRun reads the rows, send talks
 * to one server and returns the accepted rows, and sendRun deletes them. Rows that were refused or
 * never reached stay queued for a later run. A "stopself" run posts stopSelf to the main thread
 * when it ends.
 */
package com.app.realtimetracker;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.protocols.ConnectionParams;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.ProtocolClient;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the queued packets: coords_queue to the primary server and, when the secondary server is
 * enabled, the ProtocolCache table of its protocol to the secondary server. Each run works on a
 * worker thread, deletes what the server accepted, writes last_send_time and broadcasts
 * "com.app.rtt.changequeue". Extras: "stopself" (stop after the run), "tracker_type" (who started
 * it). While it runs, "send_by_alarm_intent" starts another run.
 */
public class Service_Send extends Service
{
	private static final String Tag = "Service_Send";
	private static final String CHANNEL_ID = "Service_TimeGPS";
	/**
	 * Notification id for the foreground notification. No other code here uses it.
	 */
	private static final int FOREGROUND_ID = 3378;

	/**
	 * A single thread makes runs go one at a time in arrival order, so two runs never read and
	 * delete the same rows at once.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final BroadcastReceiver sendReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.i(Tag, "Send by broadcast", true);
			worker.execute(() -> sendRun(false));
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Intent start = new Intent(this, Activity_RealTimeTracker.class).setPackage(getPackageName());
			Notification n = CustomTools.get_chanel_notification(this, CHANNEL_ID, start, R.drawable.gps_indicator_green,
					R.drawable.gps_indicator_large_green, getString(R.string.send_notification_title), "", false, true, null);
			startForeground(FOREGROUND_ID, n);
		}
		ContextCompat.registerReceiver(this, sendReceiver, new IntentFilter("send_by_alarm_intent"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is treated as stopself false.
		boolean stopself = intent != null && intent.getBooleanExtra("stopself", false);
		Logger.i(Tag, "Send started, tracker type " + (intent == null ? -1 : intent.getIntExtra("tracker_type", -1)), true);
		worker.execute(() -> sendRun(stopself));
		// START_NOT_STICKY means the system does not restart the service after its process is
		// killed. Unsent rows wait in the database for the next start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The receiver is unregistered before shutdown, so no broadcast can hand work to an
		// executor that refuses it. Runs already queued still finish.
		unregisterReceiver(sendReceiver);
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** One send run: queue to the primary server, then the secondary cache. */
	private void sendRun(boolean stopself)
	{
		ConnectionParams params = new ConnectionParams(this);
		SQLiteDatabase db = SQL_DataBaseWrapper.getDatabase();

		ArrayList<ProtocolCache.Cache> queue = new ArrayList<>();
		// Ordered by _id, so the oldest packets go first. This matters because both a Wialon box
		// answer and the per-packet protocols accept a leading run of rows.
		try (Cursor c = db.query("coords_queue", new String[]{"_id", "coord_string"}, null, null, null, null, "_id"))
		{
			while (c.moveToNext())
			{
				ProtocolCache.Cache row = new ProtocolCache.Cache();
				row.id = c.getLong(0);
				row.data = c.getString(1);
				queue.add(row);
			}
		}
		List<ProtocolCache.Cache> sent = send(params, ConnectionParams.ServerType.MAIN, queue);
		// The deletes run in one transaction, so the queue loses either all of the accepted rows
		// or none.
		db.beginTransaction();
		try
		{
			for (ProtocolCache.Cache row : sent)
				db.delete("coords_queue", "_id=?", new String[]{String.valueOf(row.id)});
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		// The secondary server sends from its protocol's ProtocolCache table, not from
		// coords_queue.
		if (params.isSecondaryServerEnable())
		{
			String table = ProtocolCache.tableOf(params.getSecondaryProtocol());
			if (!table.isEmpty())
				ProtocolCache.deleteCacheItems(ProtocolCache.APP_DATABASE, table, send(params, ConnectionParams.ServerType.SECONDARY, ProtocolCache.getAllCacheItems(ProtocolCache.APP_DATABASE, table)));
		}

		// Written after every run, whatever was accepted, so Commons.check_send counts its
		// interval from the last attempt.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_send_time", System.currentTimeMillis()).apply();
		sendBroadcast(new Intent("com.app.rtt.changequeue").setPackage(getPackageName()));
		// stopSelf is posted to the main looper, where the service's lifecycle runs. onDestroy
		// then lets any runs still queued on the worker finish.
		if (stopself)
			new Handler(Looper.getMainLooper()).post(this::stopSelf);
	}

	/**
	 * Sends the packets to one server in its protocol and returns the rows the server accepted.
	 * Wialon: login, then one data packet (one row) or one box (all rows; the first n rows of an
	 * "#AB#n" answer are accepted). MT60/TK102: per packet, "DATA ACCEPT"; GL200: any answer.
	 * The per-packet protocols stop at the first refused packet.
	 */
	private ArrayList<ProtocolCache.Cache> send(ConnectionParams params, ConnectionParams.ServerType type, ArrayList<ProtocolCache.Cache> rows)
	{
		ArrayList<ProtocolCache.Cache> accepted = new ArrayList<>();
		String host = params.getServerName(type), imei = params.getServerImei(type);
		int port;
		try
		{
			// An unparseable port becomes -1, which the range check below rejects.
			port = Integer.parseInt(params.getServerPort(type).trim());
		}
		catch (NumberFormatException e)
		{
			port = -1;
		}
		// A port of "0" or "70000" or an empty host sends nothing. An empty row list returns
		// quietly, without the log line.
		if (rows.isEmpty() || host.isEmpty() || port <= 0 || port > 65535)
		{
			if (!rows.isEmpty())
				Logger.e(Tag, type + " server address or port not set, nothing sent", true);
			return accepted;
		}

		int protocol = params.getProtocol(type);
		// Protocol codes map 0 to Wialon, 1 to MT60, 2 to TK102 and 3 to GL200. Any other code
		// sends nothing.
		if (protocol < 0 || protocol > 3)
			return accepted;
		ProtocolClient client = protocol == 0 ? new Wialon(this, host, port) : protocol == 1 ? new Mt60(this, host, port)
				: protocol == 2 ? new Tk102(this, host, port) : new Gl200(this, host, port);
		// With no connection nothing is accepted, so every row stays queued.
		if (client.openConnection() == null)
			return accepted;
		if (client instanceof Wialon)
		{
			Wialon wialon = (Wialon) client;
			// A login result of 1 means accepted. Any other value sends no data.
			if (wialon.getLoginResult(wialon.sendLoginPacket(imei, params.getWialonPassword())) != 1)
				Logger.e(Tag, type + " Wialon login refused", true);
			else if (rows.size() == 1)
			{
				if (wialon.getDataResult(wialon.sendDataPacket(rows.get(0).data)) == 1)
					accepted.add(rows.get(0));
			}
			else
			{
				// Rows are joined with "|": "a", "b", "c" become "a|b|c", and protocol version 1
				// adds a trailing "|" to give "a|b|c|".
				StringBuilder box = new StringBuilder();
				for (ProtocolCache.Cache row : rows)
					box.append(box.length() > 0 ? "|" : "").append(row.data);
				if (params.getWialonProtocolVersion() == 1)
					box.append("|");
				int n = wialon.getBoxResult(wialon.sendBoxPacket(box.toString()));
				// The count is clamped to the number of rows. An answer of n = 2 for three rows
				// accepts the first two, while n = 5 accepts all three.
				if (n > 0)
					accepted.addAll(rows.subList(0, Math.min(n, rows.size())));
			}
		}
		else
		{
			for (ProtocolCache.Cache row : rows)
			{
				String answer = client.sendDataPacket(row.data);
				// GL200 accepts any non-empty answer, and the others need exactly "DATA ACCEPT".
				// The break keeps the refused row and every later one queued, in order.
				if (protocol == 3 ? answer.isEmpty() : !answer.equals("DATA ACCEPT"))
					break;
				accepted.add(row);
			}
		}
		// Every path after a successful open reaches this close.
		client.closeConnection();
		Logger.i(Tag, type + " server accepted " + accepted.size() + " of " + rows.size(), true);
		return accepted;
	}
}
