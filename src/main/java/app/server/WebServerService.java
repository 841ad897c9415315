/*
 * Serves local media over HTTP on port 58080 so that it can be played by URL. registerVideo reads
 * the content's size and display name, puts them and the URI into an Intent, starts this service
 * and returns the playback URL built from the device's local IP, the port and the encoded name.
 * onCreate creates and starts the server for the service's lifetime, each onStartCommand turns the
 * Intent extras into a VideoInfo added to that server, and onDestroy stops it. The port in
 * buildPlaybackUrl must match the one in onCreate.
 */
package app.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.util.ContentQueryUtils;
import app.util.FileUtils2;
import app.util.NetUtils;

import httpserver.LocalHttpServer;
import httpserver.VideoInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebServerService extends Service {
	private static final String TAG = WebServerService.class.getSimpleName();
	private LocalHttpServer server;

	public static String registerVideo(Context context, Uri path){
		Intent intent = new Intent(context, WebServerService.class);
		intent.putExtra("videoUri", path.toString());

		String columns[] = ContentQueryUtils.queryColumns(context, path, new String[]{
				MediaStore.MediaColumns.SIZE,
				MediaStore.MediaColumns.DISPLAY_NAME,
		});
		// After a toast the method returns null, so a caller gets either a full URL or null.
		if (columns == null || columns.length != 2) {
			Toast.makeText(context, "fail to read file info", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Column values come back in the requested order: index 0 is the size, parsed here to a
		// long, and index 1 is the display name, which also picks the MIME type.
		intent.putExtra("fileLength", Long.valueOf(columns[0]));
		intent.putExtra("fileName", columns[1]);
		intent.putExtra("mimeType", FileUtils2.getMimeType(columns[1]));

		context.startService(intent);
		return buildPlaybackUrl(context, columns[1]);
	}

	private static String buildPlaybackUrl(Context context, String name) {
		try {
			// URLEncoder keeps spaces and non-ASCII names usable in the path, for example "my
			// clip.mp4" becomes "my+clip.mp4".
			return "http://" + NetUtils.getLocalIpAddress(context) +
				":58080/" + URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		// The service is only started, never bound, so binding gets null.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Web服务创建");

		try {
			this.server = new LocalHttpServer(getApplicationContext(), NetUtils.getLocalIpAddress(this), 58080);
			this.server.start(5 * 1000, false);
		} catch (Exception e) {
			e.printStackTrace();
			// If the server fails to start, the service stops itself; the server field keeps the
			// unstarted server, so onStartCommand and onDestroy still find one.
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "web服务死亡");

		if (this.server != null) {
			this.server.stop();
			this.server = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.uri = Uri.parse(intent.getStringExtra("videoUri"));
		videoInfo.fileName = intent.getStringExtra("fileName");
		// A missing length extra becomes 0.
		videoInfo.fileLength = intent.getLongExtra("fileLength", 0);
		videoInfo.mimeType = intent.getStringExtra("mimeType");
		this.server.addVideo(videoInfo);

		Log.d(TAG, "添加视频: " + buildPlaybackUrl(this, videoInfo.fileName));
		// START_NOT_STICKY means that if the process is killed, the service is not recreated until
		// registerVideo starts it again.
		return START_NOT_STICKY;
	}
}
