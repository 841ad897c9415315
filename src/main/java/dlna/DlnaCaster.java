/*
 * Finds UPnP media renderers in the background and lets the user pick one in a dialog to play the
 * current media URL. The constructor creates the control point, keeps only renderers in a shared
 * list and starts the search on its own thread. showDeviceDialog fills the list, then a
 * low-priority thread refreshes it on the UI thread every 1.5 seconds until the dialog is
 * dismissed or release is called. Tapping a row sends SetAVTransportURI and then Play to that
 * renderer as a background task and shows the outcome as a toast.
 */
package dlna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import res.LayoutIds;
import res.ViewIds;

import app.server.MediaSourceBase;
import app.util.ActivityUtils;
import app.util.BackgroundTaskDialog;
import app.util.DialogUtils;
import app.util.StringUtils;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JListView;

import java.util.Vector;
import java.util.function.Supplier;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * Casts media URLs to DLNA media renderers discovered over UPnP.
 */
public class DlnaCaster extends MediaSourceBase {

    private static final String TAG = DlnaCaster.class.getSimpleName();
    /**
     * Volatile because it is started on the search thread but stopped and cleared by release on
     * the caller's thread.
     */
    private volatile ControlPoint controlPoint;
    /**
     * Vector because deviceAdded appends from listener callbacks while populateList copies it on
     * the UI thread.
     */
    private Vector<Device> devices = new Vector<>();
    private Dialog dialog;
    /**
     * Read by the refresh loop on each pass; clearing it ends the loop after at most one more
     * refresh.
     */
    private volatile boolean refreshing = true;

    public DlnaCaster(Context context, Supplier<String> mediaUrlProvider) {
        super(context, mediaUrlProvider);
        init();
    }

    /**
     * The background task returns null for success and otherwise a string, which becomes the toast
     * text.
     */
    private void startCast(final String mediaUrl, final Device castDevice) {
        Log.d(TAG, "DLNA投屏 mediaUrl=" + mediaUrl);
        BackgroundTaskDialog.DialogConfig dialogConfig = new BackgroundTaskDialog.DialogConfig();
        dialogConfig.title = "casting...";
        BackgroundTaskDialog.runInBackground((Activity) context, dialogConfig, new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
                try {
                    // A device without AVTransport gives null here, so the next call throws and
                    // the catch reports it as a failure.
                    Service avTransport = castDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                    Action setUriAction = avTransport.getAction("SetAVTransportURI");
                    if (setUriAction == null) {
                        return "cast fail: transportAction not found";
                    }
                    // InstanceID 0 addresses the renderer's default transport instance.
                    setUriAction.setArgumentValue("InstanceID", 0);
                    setUriAction.setArgumentValue("CurrentURI", mediaUrl);
                    // Play is sent only after the renderer accepts the URI.
                    if (setUriAction.postControlAction()) {
                        Action playAction = avTransport.getAction("Play");
                        if (playAction == null) {
                            return "cast fail: play action not found";
                        }
                        playAction.setArgumentValue("InstanceID", 0);
                        // Speed 1 asks for normal playback rate.
                        playAction.setArgumentValue("Speed", 1);
                        if (!playAction.postControlAction()) {
                            return "cast fail to play: " + playAction.getStatus().getDescription();
                        }
                        return null;
                    } else {
                        return "cast fail to transport: " + setUriAction.getStatus().getDescription();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "cast fail: " + e.getMessage();
                }
            }

            @Override
            public void onPostExecute(Object result) {
                Toast t = result == null ? Toast.makeText(context, "cast success", Toast.LENGTH_SHORT)
                        : Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT);
                t.show();
            }
        });

    }

    /**
     * Runs for both the close button and the dismiss after a device tap, so the refresh thread
     * stops either way.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        refreshing = false;
    }

    private void onCloseClick(View v) {
        DialogUtils.dismissDialog(dialog);
    }

    private void refreshOnUi(JListView deviceList) {
        populateList(deviceList);
    }

    private void refreshLoop(JListView deviceList) {
        Log.d(TAG, "DLNA投屏刷新设备列表开始");
        // Sleeps before each refresh, so the first repaint comes 1.5 seconds after the
        // populateList call in showDeviceDialog; an interrupt ends the loop.
        while (refreshing) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            ActivityUtils.runOnUiThread((Activity) context, () -> refreshOnUi(deviceList));
        }
        Log.d(TAG, "DLNA投屏刷新设备列表结束");
    }

    private void searchDevices() {
        Log.d(TAG, "DLNA投屏:开始搜索dlna设备");
        try {
            controlPoint.start();
            controlPoint.search();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "DLNA投屏:搜索dlna启动完成");
    }

    /**
     * Rebuilds the rows from a copy of the current devices, so a renderer found meanwhile waits for
     * the next refresh, and notifies the adapter once at the end. Empty manufacturer or name shows
     * as "unknown".
     */
    private synchronized void populateList(JListView deviceList) {
        deviceList.getAdapter().clear(false);
        for (Device device : new Vector<>(devices)) {
            String deviceManufacture = device.getManufacture();
            String deviceFriendlyName = device.getFriendlyName();
            if (StringUtils.isEmpty(deviceManufacture)) {
                deviceManufacture = "unknown";
            }
            if (StringUtils.isEmpty(deviceFriendlyName)) {
                deviceFriendlyName = "unknown";
            }
            JSONObject item = new JSONObject();
            // Manufacturer becomes the title and friendly name the subtitle; the Device object
            // travels with the row so a tap can cast to it.
            item.put("title", deviceManufacture);
            item.put("subtitle", deviceFriendlyName);
            item.put("device", device);
            deviceList.addItem(item, LayoutIds.deviceItem, false);
        }
        deviceList.getAdapter().notifyDataSetChanged();
    }

    private void init() {
        controlPoint = new ControlPoint();
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device dev) {
                //filter devices
                String devType = dev.getDeviceType();
                // Only MediaRenderer:1 devices are kept; every other device type is ignored.
                if (!"urn:schemas-upnp-org:device:MediaRenderer:1".equals(devType)) {
                    return;
                }
                boolean exist = false;
                // Duplicates are detected by location URL, so repeated announcements of the same
                // renderer add one row.
                //filter devices with same location url
                for (Device device : devices) {
                    if (device.getLocation().equals(dev.getLocation())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    devices.add(dev);
                }
                Log.d(TAG, "DLNA投屏: Device was added, device name:" + dev.getFriendlyName());
            }

            @Override
            public void deviceRemoved(Device dev) {
            }

        });
        // The search runs on its own thread, so construction returns without waiting on the
        // network.
        new Thread(this::searchDevices).start();
    }

    /**
     * Stops discovery and ends the refresh loop; because controlPoint is cleared, a second call
     * only resets the flag.
     */
    public void release() {
        if (controlPoint != null) {
            controlPoint.stop();
            controlPoint = null;
        }
        refreshing = false;
        Log.d(TAG, "DLNA投屏销毁");
    }

    public void showDeviceDialog() {
        dialog = DialogUtils.createCenterDialog((Activity) context, LayoutIds.castDialog);
        // Not cancelable, so it closes only through the close button or a device tap, and both run
        // onDialogDismiss.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this::onDialogDismiss);
        // Views are looked up from the root view of the dialog's window.
        View dialogCustomView = dialog.getWindow().getDecorView().getRootView();
        //设备列表
        JListView deviceList = dialogCustomView.findViewById(ViewIds.deviceList);
        deviceList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View v, JSONObject itemRef, int position) {
                Device device = (Device) itemRef.get("device");
                // resolveUrl is called at tap time, so the cast uses the media URL current at that
                // moment.
                startCast(resolveUrl(), device);
                //关闭对话框
                DialogUtils.dismissDialog(dialog);
            }
        });
        //关闭
        dialogCustomView.findViewById(ViewIds.closeButton)
                .setOnClickListener(this::onCloseClick);
        // Filled once before showing, so renderers already found appear immediately.
        populateList(deviceList);
        DialogUtils.showDialog(dialog);
        // Set again each time, since dismissing an earlier dialog left it false; it is set before
        // the thread starts so the loop actually runs.
        refreshing = true;
        Thread refreshThread = new Thread(() -> refreshLoop(deviceList));
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }
}
