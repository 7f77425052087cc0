// Stand-in for audioswitch's audio devices, which no registry here serves.
package com.twilio.audioswitch

sealed class AudioDevice(val name: String) {
    class Earpiece : AudioDevice("Earpiece")
    class Speakerphone : AudioDevice("Speakerphone")
    class WiredHeadset : AudioDevice("Wired Headset")
    class BluetoothHeadset : AudioDevice("Bluetooth")

    override fun toString() = name
}
