/*
 * Lists discovered cast devices in a dialog anchored to the bottom of the screen, and passes the
 * tapped device to a listener. The constructor builds the dialog and adapter, puts a placeholder
 * device (named with a no-device message) in the list, and registers with the DiscoveryManager
 * singleton. destroy must be called later to unregister. Each discovery callback is posted to the
 * UI thread. There, added devices replace the placeholder and are inserted in name order, with
 * duplicates matched by IP address; removing the last device brings the placeholder back.
 */
package com.garlavo.divxmobile2016.connect;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Util;

public class DeviceActionSheet implements DiscoveryManagerListener
{
    private final Dialog mDialog;
    private final DeviceActionSheetAdapter mAdapter;

    public DeviceActionSheet(Context context)
    {
        mDialog = new Dialog(context, R.style.AppTheme_ActionSheet);
        mDialog.setContentView(R.layout.actionsheet_media);

        mAdapter = new DeviceActionSheetAdapter(context);
        final ListView listView = (ListView) mDialog.findViewById(R.id.bottom_sheet_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The dialog is dismissed before the listener check, so a tap always closes the
                // sheet. When only the placeholder is shown, the listener receives that
                // placeholder device.
                mDialog.dismiss();
                if (mOnItemClickListener == null) return;
                mOnItemClickListener.onItemClicked(mAdapter.getItem(position));
            }
        });

        // Tapping the container area around the list closes the sheet without calling the
        // listener.
        final View container = mDialog.findViewById(R.id.actionsheet_container);
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        // The placeholder stays in the list while no real device is listed. onDeviceAdded removes
        // it, and onDeviceRemoved adds it back once the adapter is empty.
        mDummyDevice = new ConnectableDevice();
        mDummyDevice.setFriendlyName(context.getString(R.string.dialog_message_no_wifi_no_device));
        mDummyDevice.setIpAddress("0.0.0.0");
        mDummyDevice.setId("zomgwtfbbq"); // the id ConnectManager ignores
        mAdapter.add(mDummyDevice);

        // The sheet stays registered with the shared manager until destroy removes it.
        DiscoveryManager.getInstance().addListener(this);
    }

    public void destroy()
    {
        DiscoveryManager.getInstance().removeListener(this);
    }

    public void show()
    {
        // The window is set to full width and content height and gravity BOTTOM on every show,
        // which gives the action-sheet shape.
        mDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.show();
    }

    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }


    private final ConnectableDevice mDummyDevice;
    /**
     * Returns true, which hides the device, when it has no services or its only service is the one
     * found under the name "DIAL". Any exception while reading the services returns false, so the
     * device is listed.
     */
    private boolean skipDeviceHack(ConnectableDevice device)
    {
        try
        {
            final int size = device.getServices().size();
            if (size == 0)
            {
                return true;
            }
            else if (size == 1 && device.getServiceByName("DIAL") != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A filtered device never reaches the list, and the placeholder is left in place.
                if (skipDeviceHack(device)) return;

                // The placeholder is removed before the scan so it never takes part in the name
                // comparison. Removing it when it is already gone changes nothing.
                mAdapter.remove(mDummyDevice);

                // The scan stops at the first row with the same IP address or the first row whose
                // name sorts after the new one, ignoring case. A null friendly name falls back to
                // the model name. Example: with rows "Bedroom" and "Kitchen", a new device "Den"
                // is not below "Bedroom" but is below "Kitchen", so addIndex becomes 1.
                int duplicateIndex = -1;
                int addIndex = -1;
                for (int i = 0; i < mAdapter.getCount(); i++)
                {
                    final ConnectableDevice d = mAdapter.getItem(i);
                    String newDeviceName = device.getFriendlyName();
                    final String dName = d.getFriendlyName();

                    if (newDeviceName == null) newDeviceName = device.getModelName();
                    final String rhsName = dName != null ? dName : d.getModelName();

                    if (d.getIpAddress().equals(device.getIpAddress()))
                    {
                        duplicateIndex = i;
                        break;
                    }
                    else if (newDeviceName.compareToIgnoreCase(rhsName) < 0)
                    {
                        addIndex = i;
                        break;
                    }
                }

                // With no duplicate and no later-sorting name, the device is appended. A duplicate
                // is swapped for the new object at the same index, so it keeps its position even
                // if its name changed.
                if (duplicateIndex == -1)
                {
                    if (addIndex == -1)
                    {
                        mAdapter.add(device);
                    }
                    else
                    {
                        mAdapter.insert(device, addIndex);
                    }
                }
                else
                {
                    mAdapter.remove(mAdapter.getItem(duplicateIndex));
                    mAdapter.insert(device, duplicateIndex);
                }
            }
        });
    }

    @Override
    public void onDeviceUpdated(final DiscoveryManager manager, final ConnectableDevice device)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A device not yet listed goes through the add path; otherwise this only redraws
                // the rows and the order is not recomputed when a device's name changes.
                if (mAdapter.getPosition(device) < 0) onDeviceAdded(manager, device);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Removal matches by object equality. When the last real row goes, the placeholder
                // is added back so the list shows the no-device message instead of nothing.
                mAdapter.remove(device);
                if (mAdapter.isEmpty())
                {
                    mAdapter.add(mDummyDevice);
                }
            }
        });
    }

    //  Called whenever discovery of new devices has failed.
    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing also removes the placeholder, so the list stays empty until a device is
                // added.
                mAdapter.clear();
            }
        });
    }

    /**
     * The listener may receive the placeholder device as well as real discovered devices.
     */
    public interface OnItemClickListener
    {
        void onItemClicked(ConnectableDevice item);
    }
}
