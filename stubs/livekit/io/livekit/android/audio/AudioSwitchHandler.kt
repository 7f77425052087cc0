// Stand-in for the LiveKit Android SDK's audio routing: the phone's speaker and earpiece.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice

interface AudioHandler

class AudioSwitchHandler(context: Context) : AudioHandler {
    /**
     * The device list is fixed to speaker and earpiece, unlike the SDK, which lists the devices
     * audioswitch finds.
     */
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Speakerphone(), AudioDevice.Earpiece())
    @Volatile var selectedAudioDevice: AudioDevice? = null
        private set
    @Volatile var forceHandleAudioRouting = false
        private set
    @Volatile var audioMode = 0
        private set
    @Volatile var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
        private set

    fun setForceHandleAudioRouting(force: Boolean) { forceHandleAudioRouting = force }
    fun setAudioMode(mode: Int) { audioMode = mode }
    fun setPreferredDeviceList(devices: List<Class<out AudioDevice>>) { preferredDeviceList = devices }
    fun selectDevice(device: AudioDevice?) { selectedAudioDevice = device }
}
