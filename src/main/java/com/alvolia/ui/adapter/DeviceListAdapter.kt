/*
 * Shows a list of items of one type as rows inflated from device_item_view, and passes the item
 * behind a tapped row to the listener given to the constructor. setData and clear replace the
 * adapter's own copy of the list and redraw every row. onBindViewHolder hands the item at a
 * position to a holder. The holder picks a display by the item's runtime type: a BluetoothDevice
 * shows its name and a Bluetooth icon, and a WifiDevice shows its SSID, its security type and a
 * signal-strength icon.
 */
package com.alvolia.ui.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.raltetec.R
import com.alvolia.core.extensions.setVisible
import com.alvolia.provisioning.model.WifiDevice

class DeviceListAdapter<T>(
    private val onItemClickedListener: (T) -> Unit
) :
    RecyclerView.Adapter<DeviceListAdapter<T>.DeviceViewHolder>() {

    /**
     * The adapter owns this list; setData copies into it, so later changes to the caller's list
     * don't show until setData is called again.
     */
    private val data = ArrayList<T>()

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.device_item_view, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.setDevice(this.data[position])
    }

    fun setData(data: List<T>) {
        this.data.clear()
        this.data.addAll(data)
        // This is a full-data notification, so every visible row is rebound, not only the rows
        // that changed.
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Holds the item last bound to this holder; the click listener reads it at tap time, so a
         * recycled row reports its current item.
         */
        private var device: T? = null

        private val deviceTypeImage = view.findViewById<ImageView>(R.id.image_device_type)
        private val deviceNameTextView = view.findViewById<TextView>(R.id.text_device_name)
        private val deviceDescriptionTextView =
            view.findViewById<TextView>(R.id.text_device_description)

        init {
            view.setOnClickListener {
                @Suppress("UNCHECKED_CAST")
                onItemClickedListener(this.device as T)
            }
        }

        fun setDevice(device: T) {
            this.device = device
            // An item of neither type leaves the views as the previous binding set them.
            when (device) {
                is BluetoothDevice -> {
                    this.showBluetoothDevice(device)
                }
                is WifiDevice -> {
                    this.showWifiDevice(device)
                }
            }
        }

        private fun showBluetoothDevice(bluetoothDevice: BluetoothDevice) {
            deviceNameTextView.text = bluetoothDevice.name
            // A Bluetooth row has no description line.
            deviceDescriptionTextView.setVisible(show = false)
            deviceTypeImage.setImageResource(R.drawable.ic_bluetooth)
        }

        private fun showWifiDevice(wifiDevice: WifiDevice) {
            deviceNameTextView.text = wifiDevice.SSID
            // An open network hides the description; any other network shows the security type's
            // toString text.
            when (wifiDevice.securityType) {
                WifiDevice.SecurityType.NONE -> {
                    deviceDescriptionTextView.text = ""
                    deviceDescriptionTextView.visibility = View.GONE
                }
                else -> {
                    deviceDescriptionTextView.text = wifiDevice.securityType.toString()
                    deviceDescriptionTextView.visibility = View.VISIBLE
                }
            }
            // The ranges share their ends and the first match wins, so 20 gives 0 bars and 40
            // gives 1 bar; a level outside 0..100 leaves the image unchanged.
            when (wifiDevice.signalLevel) {
                in 0..20 -> deviceTypeImage.setImageResource(R.drawable.signal_wifi_0_bar)
                in 20..40 -> deviceTypeImage.setImageResource(R.drawable.signal_wifi_1_bar)
                in 40..60 -> deviceTypeImage.setImageResource(R.drawable.signal_wifi_2_bar)
                in 60..80 -> deviceTypeImage.setImageResource(R.drawable.signal_wifi_3_bar)
                in 80..100 -> deviceTypeImage.setImageResource(R.drawable.signal_wifi_4_bar)
            }
        }
    }
}
